/*
 * Draws frames cut from one image, using a table of 8 shorts per frame: shorts 0-3 are source
 * values, 4-5 are an offset added to the destination, and 6-7 are passed only to tiled drawing.
 */
package unnamed;

public final class SpriteSheet extends Renderer {
    public Frame sheet;      // source image
    public short[] frameData;  // packed frame data (8 shorts per frame with position + region info)

    /**
     * Frame i's record starts at short i * 8, so frame 3 reads short 26.
     */
    public final short getFrameX(int i) {
        return frameData[(i << 3) + 2];
    }

    public final short getFrameY(int i) {
        return frameData[(i << 3) + 3];
    }

    public final void draw(int i, Surface canvas, short x, short y, short width, short height, boolean tileX, boolean tileY) {
        i <<= 3;
        short[] data = frameData;
        short fx = (short) (x + data[i + 4]);
        short fy = (short) (y + data[i + 5]);
        if (tileX || tileY) {
            canvas.drawTiled(sheet, data[i + 6], data[i + 7], (short) (fx - x), (short) (fy - y), data[i + 0], data[i + 1], data[i + 2], data[i + 3],
                    x, y, width, height);
        } else {
            canvas.drawClipped(sheet, fx, fy, data[i + 0], data[i + 1], data[i + 2], data[i + 3]);
        }
    }
}
