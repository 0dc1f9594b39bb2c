/*
 * Decodes one ReferenceTable entry into an array of objects. initialize advances a phase state
 * machine: phase 1 seeks to the entry's offset and reads a flag choosing phase 2 or 3, phase 3
 * skips a packed list and allocates the arrays, phase 4 fills values through readRef, and phase 6
 * marks the result ready for getChild. readRef reads a packed tag and either builds a typed
 * object, which reads its own state back through this decoder, or resolves a back-reference first
 * against the parents' values and then against objects built earlier. initialize borrows the
 * table's shared stream and clears the field when done.
 */
package unnamed;

/**
 * Decodes the typed objects of one {@link ReferenceTable} entry from a
 * resource stream.
 *
 * <p>Encoded references point either to values of the parent decoders or to
 * objects decoded earlier by this decoder.
 */
public final class StateDecoder {
    public ChunkedResourceReader stream;

    /**
     * initialize reads only in phases 1, 3 and 4; phase 2 is set but not handled here, and 6 means
     * values is complete.
     */
    public byte phase = 0;
    public int valueIndex;
    /**
     * Objects built in place by readRef, in the order their decoding began; released at the end of
     * phase 4.
     */
    public Object[] temps;
    public Object[] values;
    public int tempIndex;

    /**
     * Back-reference numbers index the parents' values in order, followed by this decoder's temps.
     */
    public StateDecoder[] parents;
    public int parentCount;
    public int nextIndex;
    public int slotCount;
    public int valueCount;
    public ReferenceTable table;
    public short tableIndex;

    /**
     * Returns a decoded value.
     * Index -1 takes the next value in sequence from the {@link #nextIndex} counter.
     */
    public final Object getChild(int index) {
        // After initialize nextIndex is 0, so successive getChild(-1) calls return values[0],
        // values[1] and so on.
        if (index == -1) {
            index = nextIndex++;
        }
        return values[index];
    }

    /**
     * Reads one object.
     * A leading 0 introduces an object decoded in place, whose type tag is read
     * from the stream when {@code globalRef} is set and is {@code index} otherwise;
     * 1 stands for null; larger values refer to values of the parents or to
     * objects decoded earlier.
     */
    public final Object readRef(short index, boolean globalRef, boolean checkGlobal) {
        // Example: decoded 5 with one parent holding 2 values gives resolvedIdx 3, which is past
        // that parent, so 1 remains and temps[1] is returned.
        int decoded = readPackedShort();
        Object result = null;

        if (decoded == 0) {
            short typeTag = globalRef ? readPackedShort() : index;
            // The slot is reserved before the object reads its own state, so objects nested inside
            // it take later slots.
            int popIdx = tempIndex++;
            Object obj = null;

            switch (typeTag) {
                default:
                    break;

                case -6:
                    obj = new Integer(readInt());
                    break;

                case -4:
                    obj = new Short(readPackedShort());
                    break;

                case -3:
                    obj = new Byte(stream.readByte());
                    break;

                case -2:
                    obj = new Boolean(readBool());
                    break;

                case 1:
                    ByteText bt = new ByteText();
                    obj = bt;
                    int btLen = readShort();
                    bt.bytes = null;
                    bt.bytes = (byte[]) readBlob(btLen);
                    break;

                case 2:
                    ImageSprite iSprite = new ImageSprite();
                    obj = iSprite;
                    iSprite.readState(this);
                    break;

                case 3:
                    ImageAsset ia = new ImageAsset();
                    obj = ia;
                    ia.readImage(this);
                    break;

                case 4:
                    // Length is 4 bytes plus 3 per counted entry.
                    obj = readBlob(4 + readShort() * 3);
                    break;

                case 5:
                    ElementGroup eg = new ElementGroup();
                    obj = eg;
                    eg.readState(this);
                    break;

                case 6:
                    Waveform wf = new Waveform();
                    obj = wf;
                    wf.load(this);
                    break;

                case 7:
                    obj = readLinear(readShort());
                    break;

                case 8:
                    Font fnt = new Font();
                    obj = fnt;
                    // The sheet's frame data is replaced by the layout's advances; each frame
                    // spans 8 shorts and the low byte of its eighth holds a glyph code. A
                    // glyphMap[2] of 0 means the map is not built yet.
                    fnt.layout = (TextLayout) readRef((short) 9, false, false);
                    fnt.sheet = (SpriteSheet) readRef((short) 11, true, false);
                    fnt.leading = readByte();
                    fnt.sheet.frameData = fnt.layout.advances;
                    short[] fl = fnt.sheet.frameData;
                    int frameCount = fnt.sheet.frameData.length >> 3;
                    TextLayout layout = fnt.layout;

                    if (layout.glyphMap[2] == 0) {
                        int startGlyph = fl[0x7] & 255;
                        int endGlyph = fl[(frameCount - 1 << 3) + 0x7] & 255;
                        short[] gm = layout.glyphMap;

                        // Example: frames with codes 65, 66 and 68 give start 65 and end 68, so
                        // gm[3..6] becomes 0, 1, -1, 2, gm[1] is 65 and gm[2] is 4.
                        for (int g = startGlyph; g <= endGlyph; g++) {
                            gm[3 + g - startGlyph] = -1;
                        }

                        for (int j = 0; j < frameCount; j++) {
                            gm[3 + (fl[(j << 3) + 0x7] & 255) - startGlyph] = (short) j;
                        }

                        gm[1] = (short) startGlyph;
                        gm[2] = (short) (endGlyph - startGlyph + 1);
                    }
                    break;

                case 9:
                    TextLayout tl = new TextLayout();
                    obj = tl;
                    tl.advances = (short[]) readRef((short) 10, false, false);
                    // The map length comes from the stream; only element 0 is read, so element 2
                    // stays 0 until a Font fills the map.
                    tl.glyphMap = new short[readInt()];
                    tl.glyphMap[0] = readShort();
                    break;

                case 10:
                    // Eight shorts per counted frame, matching the shift by 3 used for fonts.
                    obj = readLinear(readShort() << 3);
                    break;

                case 11:
                    SpriteSheet ss = new SpriteSheet();
                    obj = ss;
                    ss.frameData = (short[]) readRef((short) 10, false, false);
                    // With globalRef true the -22 is not used; the type tag is read from the
                    // stream.
                    ss.sheet = (Frame) readRef((short) -22, true, false);
                    break;

                case 12:
                    BitmapLoader bl = new BitmapLoader();
                    obj = bl;
                    bl.readImage(this);
                    break;

                case 13:
                    WidgetContainer wc = new WidgetContainer();
                    obj = wc;
                    wc.readState(this);
                    break;

                case 14:
                    TextBox tb = new TextBox();
                    obj = tb;
                    tb.readState(this);
                    break;

                case 15:
                    ListMenu lm = new ListMenu();
                    obj = lm;
                    lm.readState(this);
                    break;

                case 16:
                    ToggleControl tc = new ToggleControl();
                    obj = tc;
                    tc.readState(this);
                    break;

                case 17:
                    Animatable anim = new Animatable();
                    obj = anim;
                    anim.readState(this);
                    break;

                case 18:
                    ColorBlock cb = new ColorBlock();
                    obj = cb;
                    cb.readState(this);
                    break;

                case 19:
                    SelectionList sl = new SelectionList();
                    obj = sl;
                    sl.readState(this);
                    break;

                case 20:
                    T9TextField t9 = new T9TextField();
                    obj = t9;
                    t9.readState(this);
                    break;

                case 21:
                    AmrFormat amr = new AmrFormat();
                    obj = amr;
                    amr.data = (byte[]) readBlob(readInt());
                    break;

                case 22:
                    MidiFormat mf = new MidiFormat();
                    obj = mf;
                    mf.data = (byte[]) readBlob(readInt());
                    break;
            }

            // Stored only after the object finishes, so a reference to this slot made during its
            // own decoding sees null.
            temps[popIdx] = obj;
            result = obj;
        } else if (decoded != 1) {
            short resolvedIdx = (short) (decoded - 2);

            // Null parents are skipped and contribute no indices.
            for (int i = parentCount, p = 0; p < i; ++p) {
                StateDecoder parent = parents[p];

                if (parent != null) {
                    if (resolvedIdx < parent.valueCount) {
                        return parent.values[resolvedIdx];
                    }
                    resolvedIdx -= parent.valueCount;
                }
            }

            // Numbers past all parents and slotCount yield null.
            if (resolvedIdx < slotCount) {
                result = temps[resolvedIdx];
            }
        }

        return result;
    }

    public final boolean readBool() {
        return stream.readByte() != 0;
    }

    /**
     * Reads a value of one to three bytes; the low bit of the first two bytes
     * tells whether another byte follows.
     */
    private short readPackedShort() {
        // Seven value bits per byte above a continuation bit, sign-extended from the last byte
        // read. Example: 0x0A gives 5; 0x03 then 0x04 gives 1 + 2 * 128 = 257. A third byte's low
        // bit is dropped.
        byte b = stream.readByte();
        int r = b >> 1;

        if ((b & 1) != 0) {
            byte b2 = stream.readByte();
            r = b2 << 6 & ~0x7F | r & 0x7F;

            if ((b2 & 1) != 0) {
                r = stream.readByte() << 13 & ~0x3FFF | r & 0x3FFF;
            }
        }

        return (short) r;
    }

    public final byte readByte() {
        return stream.readByte();
    }

    public final short readShort() {
        return readPackedShort();
    }

    public final int readInt() {
        return stream.readInt();
    }

    private byte[] readBlob(int len) {
        ChunkedResourceReader r = stream;
        byte[] data = new byte[len];
        r.read(data, 0, len);
        return data;
    }

    public final short[] readLinear(int count) {
        short[] result = new short[count];

        for (int i = 0; i < count; ++i) {
            result[i] = readPackedShort();
        }

        return result;
    }

    public final void initialize() {
        ReferenceTable tbl = table;
        tbl.load();
        int[] offsets = tbl.offsets;
        ChunkedResourceReader r = tbl.stream;

        // Only phase 1 seeks, so a call in a later phase continues from wherever the shared stream
        // currently is.
        if (phase == 1) {
            r.seek(offsets[tableIndex]);
        }

        stream = r;

        if (phase == 1) {
            // A nonzero flag selects phase 2, which none of the blocks below handle.
            phase = (byte) (stream.readByte() != 0 ? 2 : 3);
        }

        int phase3End = 0;

        if (phase == 3) {
            // An int count of packed values that are read and discarded.
            int rlen = stream.readInt();

            for (int i = 0; i < rlen; i++) {
                readPackedShort();
            }

            // phase3End carries the value count into phase 4 within the same call.
            phase3End = valueCount = stream.readInt();
            values = new Object[valueCount];
            slotCount = stream.readInt();
            temps = new Object[slotCount];
            tempIndex = 0;
            valueIndex = 0;
            phase = 4;
        }

        if (phase == 4) {
            int end = phase3End;

            while (valueIndex < end) {
                // Each value's type tag is read from the stream.
                values[valueIndex] = readRef((short) 0, true, true);
                ++valueIndex;
            }

            nextIndex = 0;
            // Only temps is released; values stays for getChild and for decoders that hold this
            // one in parents.
            temps = null;
            phase = 6;
        }

        // The decoder keeps no hold on the table's reader once this call ends.
        stream = null;
    }
}
