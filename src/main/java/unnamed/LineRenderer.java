package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * {@link Surface} specialisation that draws line segments.
 *
 * <p>A {@code LineRenderer} draws into the {@link Graphics} context set in
 * {@link #graphics} through {@link #drawLine}.
 */
public final class LineRenderer extends Surface {

    /** The graphics context to draw into; set before each render call. */
    public Graphics graphics;

    public LineRenderer(int[] src) {
        super(src);
    }

    /**
     * Draws a solid line from {@code (xStart, yStart)} to {@code (xEnd, yEnd)}
     * in the given colour {@code rgb}, relative to the renderer's offset.
     */
    public final void drawLine(short xStart, short yStart, short xEnd, short yEnd, short[] rgb) {
        // Adding a short to an int widens it to int first, so an offset endpoint does not wrap at
        // 32767.
        int x = xStart + this.offsetX;
        int y = yStart + this.offsetY;
        int x2 = xEnd + this.offsetX;
        int y2 = yEnd + this.offsetY;
        Graphics g = this.graphics;
        // setClip replaces any clip already on the shared context, so every line is cut to this
        // renderer's clip rectangle.
        g.setClip(this.clipLeft, this.clipTop, this.clipWidth, this.clipHeight);
        // The colour is red, green and blue in indexes 0 to 2; Graphics.setColor takes each as 0
        // to 255.
        g.setColor(rgb[0], rgb[1], rgb[2]);
        g.drawLine(x, y, x2, y2);
    }
}
