/*
 * Reads one logical byte stream that is stored as numbered class-path resources, named "/" + path
 * + "." followed by a block index. The constructor opens block 0, reads two big-endian ints as the
 * block size and the total length, then seeks back to position 0. read, readByte and readInt move
 * through the blocks in order, closing the exhausted stream and opening the next index. seek
 * reopens a block only when it must go backwards or to another block. blockIndex, blockPos and
 * blockEnd are shared by all of these and describe the currently open resource.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ChunkedResourceReader {
    
    // State
    public InputStream stream;
    /**
     * Four bytes, enough for readInt and for the single byte of readByte.
     */
    public byte[] scratch;
    public ByteText path;
    public int blockEnd;
    public int totalLength;
    public int blockIndex;
    public int blockSize;
    public int blockPos;

    public ChunkedResourceReader(ByteText path) {
        scratch = new byte[4];
        this.path = new ByteText();
        // Resource base path: "/" + path + "."
        ByteText slash = TileMatchGame.charString((byte) '/');
        ByteText withPath = slash.concat(path);
        ByteText dot = TileMatchGame.charString((byte) '.');
        this.path.assign(withPath.concat(dot));
        // blockSize is still 0 here, so openBlock leaves blockEnd untouched and only resets
        // blockPos and opens the stream.
        openBlock(0);

        if (stream != null) {
            // A provisional 4096-byte block end keeps the two readInt calls inside block 0 instead
            // of triggering a block switch.
            totalLength = 0x1000;
            blockEnd = totalLength;
            int first = readInt();
            int second = readInt();
            blockPos += 8;
            int size;
            // A block size of zero, or one larger than the total, makes the whole stream one
            // block. For example, header 0, 2500 gives one 2500-byte block, while 1000, 2500 gives
            // blocks of 1000, 1000 and 500.
            if (first == 0 || second < first) {
                size = second;
            } else {
                size = first;
            }
            blockEnd = size;
            totalLength = second;
            blockSize = size;
            // blockPos is now above zero, so seek(0) closes and reopens block 0 with the real
            // blockEnd, and later reads start at byte 0 of the first resource.
            seek(0);
        }
    }

    public final int read(byte[] buf, int off, int len) {
        int remaining = len;
        // pos - remaining is the buffer index of the next byte to fill, starting at off.
        int pos = off + len;

        do {
            int toRead = blockEnd - blockPos;
            // At a block boundary the next resource is opened and its full blockEnd becomes
            // available.
            if (toRead <= 0) {
                closeStream();
                blockIndex++;
                openBlock(blockIndex);
                toRead = blockEnd;
            }

            if (remaining < toRead) {
                toRead = remaining;
            }

            int result = toRead;
            try {
                int n = 0;
                while (true) {
                    // Keeps reading until this chunk is complete; a total below zero after an
                    // end-of-stream result is turned into an IOException, which is caught below.
                    int nRead = stream.read(buf, pos - remaining + n, (toRead - n));
                    n += nRead;
                    if (n == toRead) {
                        break;
                    }
                    if (n < 0) {
                        throw new IOException();
                    }
                }
            } catch (IOException e) {
            }

            // The full chunk size is counted whether or not the inner loop completed, so blockPos
            // and the returned len always advance by the requested amount.
            blockPos += result;
            remaining -= result;
        } while (remaining > 0);

        return len;
    }

    public final void seek(int position) {
        int block;
        int offset;
        int total = totalLength;
        int size = blockSize;
        // Positions past the end clamp to the end of the last block. With total 2500 and size
        // 1000, position 3000 gives block 2, offset 500, while 1500 gives block 1, offset 500.
        if (position >= total) {
            int last = (total - 1) / size;
            block = last;
            offset = total - last * size;
        } else {
            block = position / size;
            offset = position % size;
        }

        // A forward move inside the open block skips only the distance from the current position;
        // any other move reopens the target block at its start.
        if (block == blockIndex && offset >= blockPos) {
            offset -= blockPos;
        } else {
            blockIndex = block;
            closeStream();
            openBlock(blockIndex);
        }

        int skipped = 0;
        int last = -1;
        try {
            while (skipped < offset) {
                // A skip result of 0 ends the loop, so a stream that cannot skip does not keep it
                // spinning.
                if (last == 0) {
                    break;
                }
                last = (int) stream.skip(offset - skipped);
                skipped += last;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        blockPos += skipped;
    }

    private void closeStream() {
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        stream = null;
    }

    public final byte readByte() {
        // Same block advance as in read, for a single byte.
        if (blockPos >= blockEnd) {
            closeStream();
            blockIndex++;
            openBlock(blockIndex);
        }

        try {
            int n;
            do {
                n = stream.read(scratch, 0, 1);
            } while (n == 0);
            if (n < 0) {
                throw new IOException();
            }
        } catch (IOException e) {
        }
        blockPos++;
        return scratch[0];
    }

    public final int readInt() {
        byte[] b = scratch;
        read(b, 0, 4);
        // Big-endian: bytes 00 00 10 00 give 4096.
        int result = ((b[0] & 0xff) << 24) |
                      ((b[1] & 0xff) << 16) |
                      ((b[2] & 0xff) << 8) |
                       (b[3] & 0xff);
        return result;
    }

    private void openBlock(int index) {
        int size = blockSize;
        // The last block holds the remainder. With total 2500 and size 1000, last is 2, so blocks
        // 0 and 1 end at 1000 and block 2 ends at 500.
        if (size > 0) {
            int last = totalLength / size;
            blockEnd = (index < last) ? size : (totalLength - last * size);
        }
        blockPos = 0;

        ByteText suffix = new ByteText(index);
        ByteText combined = path.concat(suffix);
        String javaPath = TileMatchGame.toJavaString(combined);
        // A missing resource leaves stream null.
        InputStream raw = System.out.getClass().getResourceAsStream(javaPath);
        if (raw == null) {
            stream = null;
        } else {
            stream = raw;
        }
    }
}
