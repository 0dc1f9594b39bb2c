/*
 * Measures and draws byte strings with a sprite-sheet font. mapChar turns a byte into a frame
 * index through glyphMap, and charWidth and drawText read that frame's eight-short record in
 * frameData. measureText sums charWidth over a range, and drawText places each glyph along x using
 * the same spacing offsets.
 */
package unnamed;

public final class TextLayout {

    public short[] glyphMap;
    public short[] advances;

    public TextLayout() {
        glyphMap = null;
    }

    private int mapChar(byte c) {
        // glyphMap[1] is the first mapped byte and glyphMap[2] the count, both read as unsigned.
        // For example, with 32 and 96, byte 65 maps through glyphMap[36]. A byte outside the range
        // returns 255, meaning no glyph.
        int shifted = (c & 255) - (glyphMap[1] & 255);

        if (shifted >= 0 && shifted < (glyphMap[2] & 255)) {
            return glyphMap[3 + shifted] & 255;
        }
        return 255;
    }

    public final int measureText(SpriteSheet sheet, ByteText str, int idx, int len, boolean fitWidth) {
        int total = 0;
        int i = idx;

        // A negative len means up to the string's end, as found by strlen.
        if (len < 0) {
            len = TileMatchGame.strlen(str.bytes) - idx;
        }

        if (len > 0) {
            boolean first = true;

            // Skip trailing characters that have no glyph
            byte ch;
            // Trailing -1, newline and unmapped bytes are dropped, so they never count as the last
            // character.
            do {
                ch = str.bytes[idx + len - 1];
                if (ch != -1 && ch != 10) {
                    int mapped = mapChar(ch);
                    if (mapped != 255) {
                        break;
                    }
                }
                len--;
            } while (len > 0);

            while (len-- > 0) {
                byte c = str.bytes[i++];
                boolean last = (len <= 0);
                total += charWidth(sheet, c, first, last, fitWidth);
                first = false;
            }
        }

        return total;
    }

    public final int charWidth(SpriteSheet sheet, byte c, boolean first, boolean last, boolean fitWidth) {
        int width = 0;
        short[] meta = sheet.frameData;
        int frameIdx = mapChar(c);

        if (c != -1 && c != 10 && frameIdx != 255) {
            int base = frameIdx << 3;
            // The last character uses the entry at offset 2 when fitWidth is set, and offset 6
            // otherwise. Each character but the first adds the spacing at offset 4.
            width = (last && fitWidth) ? meta[base + 2] : meta[base + 6];
            if (!first) {
                width += meta[base + 4];
            }
        }

        return width;
    }

    public final void drawText(SpriteSheet sheet, Surface pos, ByteText str, short x, short y, int idx, int len) {
        if (len < 0) {
            len = TileMatchGame.strlen(str.bytes) - idx;
        }

        if (len == 0) {
            return;
        }

        boolean first = true;
        short cursor = x;

        do {
            byte c = str.bytes[idx++];
            if (c != 10 && c != 13) {
                int glyph = mapChar(c);
                if (glyph != 255) {
                    short p = cursor;
                    short[] frameData = sheet.frameData;
                    int base = glyph << 3;

                    // The first glyph is shifted left by its spacing, so the text starts at x.
                    // Each glyph then advances the cursor by its offsets 6 and 4.
                    if (first) {
                        p -= frameData[base + 4];
                    }

                    sheet.draw(glyph, pos, p, y, frameData[base + 6], frameData[base + 7], false, false);
                    cursor = (short) (p + frameData[base + 6] + frameData[base + 4]);
                    first = false;
                }
            }

            len--;
        } while (len != 0);
    }
}
