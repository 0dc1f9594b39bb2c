/*
 * Measures and draws byte text by pairing a text layout with the sprite sheet that holds its
 * glyphs. The text height is the first entry of the layout's glyph map, and the line height adds
 * leading to it.
 */
package unnamed;

public final class Font {

    public TextLayout layout;
    public SpriteSheet sheet;
    public byte leading;

    public final int getHeight() {
        return layout.glyphMap[0];
    }

    public final int getLineHeight() {
        return getHeight() + leading;
    }

    public final int measureChar(byte c, boolean first, boolean last) {
        return layout.charWidth(sheet, c, first, last, true);
    }

    public final int measureText(ByteText text, int start, int len, boolean fit) {
        return layout.measureText(sheet, text, start, len, fit);
    }

    public final int stringWidth(ByteText text) {
        return measureText(text, 0, -1, true);
    }

    public final void drawLine(Surface canvas, ByteText text, short x, short y, int start, int len) {
        layout.drawText(sheet, canvas, text, x, y, start, len);
    }
}
