/*
 * Serializes bytes and big-endian shorts and ints into a growing array, or reads them back in the
 * same order, with position as the single cursor. close stores the written prefix in mode 1 and
 * drops the array in either mode, so an instance serves one pass only.
 */
package unnamed;

/**
 * A save file kept as one record store record: written in memory and stored
 * on {@link #close()} (mode 1), or read from the stored record (mode 0).
 */
public final class SaveFile {
    public byte[] buffer = new byte[4];
    public ByteText name;
    public byte mode;
    public byte[] data;
    public int position;

    public SaveFile(ByteText name, byte mode) {
        // The name is copied, so later changes to the caller's ByteText do not move the record.
        this.name = new ByteText(name);
        this.mode = mode;
        this.position = 0;

        if (mode == 1) {
            this.data = new byte[128];
        } else {
            // A missing record becomes an empty array, so reads return zeros and callers can test
            // data.length.
            this.data = TileMatchGame.storeRecord(this.name, null, -1, false);

            if (this.data == null) {
                this.data = new byte[0];
            }
        }
    }

    public final void write(byte[] b, int len) {
        if (position + len > data.length) {
            byte[] old = data;
            // Growth doubles the needed size: at position 126, writing 4 bytes allocates 260.
            data = new byte[(position + len) * 2];
            System.arraycopy(old, 0, data, 0, position);
        }

        System.arraycopy(b, 0, data, position, len);
        position += len;
    }

    public final void writeInt(int value) {
        buffer[0] = (byte) (value >> 24);
        buffer[1] = (byte) (value >> 16);
        buffer[2] = (byte) (value >> 8);
        buffer[3] = (byte) value;
        write(buffer, 4);
    }

    public final void writeShort(short value) {
        buffer[0] = (byte) (value >> 8);
        buffer[1] = (byte) value;
        write(buffer, 2);
    }

    // reading past the end of the record gives 0
    public final byte readByte() {
        if (position >= data.length) {
            // Position still advances past the end, so a field read later in the sequence also
            // gets 0.
            position++;
            return 0;
        }

        return data[position++];
    }

    public final int readInt() {
        int b0 = readByte() & 0xff;
        int b1 = readByte() & 0xff;
        int b2 = readByte() & 0xff;
        int b3 = readByte() & 0xff;
        // Big-endian: the bytes 00 00 01 02 give 258.
        return (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
    }

    public final short readShort() {
        int hi = readByte() & 0xff;
        int lo = readByte() & 0xff;
        return (short) ((hi << 8) | lo);
    }

    public final void close() {
        if (mode == 1) {
            // Only the first position bytes are stored, not the spare capacity.
            TileMatchGame.storeRecord(name, data, position, true);
        }

        data = null;
        position = 0;
    }
}
