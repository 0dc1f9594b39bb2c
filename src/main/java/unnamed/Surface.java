/*
 * Gathers rectangles into at most three merged bounding regions, and draws image frames clipped to
 * a rectangle, either once or tiled across an area. placeRect keeps the region arrays and their
 * stored areas in step, and merges a new rectangle into an existing region when little area is
 * wasted. setBounds and moveTo set the clip rectangle that drawClipped and drawTiled intersect
 * with, while offsetX and offsetY shift every draw. drawTiled splits its area into tile-sized
 * pieces and uses the shared clipping flag to let drawClipped skip the intersection for whole
 * interior tiles.
 */
package unnamed;

import javax.microedition.lcdui.Image;

abstract public class Surface {
    abstract public void drawLine(short x, short y, short width, short height, short[] clip);

    /**
     * size holds three values, which are copied so later changes to the caller's array are not
     * seen; its first value also becomes the merge tolerance.
     */
    public Surface(int[] size) {
        slotY = new short[3];
        slotW = new short[3];
        slotH = new short[3];
        focusSlot = -1;
        tiled = true;
        int[] copy = new int[3];
        copy[0] = size[0];
        copy[1] = size[1];
        copy[2] = size[2];
        dims = copy;
        layout = TileMatchGame.quad((short) 0, (short) 0, (short) size[0], (short) size[1]);
        slotArea = new int[3];
        slotX = new short[3];
        tolerance = size[0];
    }

    /**
     * 把矩形并入最多三个区域；面积浪费不超过容差时直接扩展已有区域。
     */
    final public void placeRect(short x, short y, short width, short height) {
        // Empty or negative rectangles are ignored.
        if (width <= 0 || height <= 0) {
            return;
        }
        int rectArea = width * height;
        int[] usage = slotArea;
        short mergeA = 0;
        short mergeB = 0;
        short mergeW = 0;
        short mergeH = 0;
        int bestLoss = 2000000;
        int target = 0;
        boolean split = false;
        int path = 1;

        // The first pass grows the first region whose merged box wastes no more than tolerance
        // beyond the two areas. For example, region 0,0,10,10 (area 100) and rectangle 10,0,10,10
        // give a 20 by 10 box of 200 and waste 0, so they merge. Otherwise the smallest merged box
        // is remembered.
        for (int i = 0; i < usedSlots; i++) {
            short sx = slotX[i];
            short sy = slotY[i];
            short sw = slotW[i];
            short sh = slotH[i];
            short _nx = sx < x ? sx : x;
            short _ny = sy < y ? sy : y;
            short _xe = (short) (sx + sw);
            short _ye = (short) (sy + sh);
            short xe = (short) (x + width);
            short ye = (short) (y + height);
            short newW = (short) ((_xe > xe ? _xe : xe) - _nx);
            short newH = (short) ((_ye > ye ? _ye : ye) - _ny);
            int mergedArea = newW * newH;
            int deficit = mergedArea - (usage[i] + rectArea);
            if (deficit <= tolerance) {
                slotX[i] = _nx;
                slotY[i] = _ny;
                slotW[i] = newW;
                slotH[i] = newH;
                usage[i] = mergedArea;
                return;
            }
            if (mergedArea < bestLoss) {
                bestLoss = mergedArea;
                target = i;
                mergeA = _nx;
                mergeB = _ny;
                mergeW = newW;
                mergeH = newH;
            }
        }

        // A free slot takes the rectangle unchanged.
        if (usedSlots < 3) {
            slotX[usedSlots] = x;
            slotY[usedSlots] = y;
            slotW[usedSlots] = width;
            slotH[usedSlots] = height;
            usage[usedSlots] = width * height;
            usedSlots++;
            return;
        }

        // With all three slots full, the code also tries joining each pair of regions. If a pair's
        // box is smaller than the best merge with the new rectangle, region i absorbs region j and
        // the rectangle takes slot j.
        for (int i = 0; i < 2; i++) {
            for (int j = i + 1; j < 3; j++) {
                short x1 = slotX[i];
                short y1 = slotY[i];
                short w1 = slotW[i];
                short h1 = slotH[i];
                short x2 = slotX[j];
                short y2 = slotY[j];
                short w2 = slotW[j];
                short h2 = slotH[j];
                short nx = x1 < x2 ? x1 : x2;
                short ny = y1 < y2 ? y1 : y2;
                short ex = (short) (x1 + w1);
                short ey = (short) (y1 + h1);
                short ex2 = (short) (x2 + w2);
                short ey2 = (short) (y2 + h2);

                short mw = (short) ((ex > ex2 ? ex : ex2) - nx);
                short mh = (short) ((ey > ey2 ? ey : ey2) - ny);
                int area = mw * mh;

                if (area < bestLoss) {
                    bestLoss = area;
                    target = i;
                    path = j;
                    mergeA = nx;
                    mergeB = ny;
                    mergeW = mw;
                    mergeH = mh;
                    split = true;
                }
            }
        }

        // Without a better pair, the best-fitting region grows around the rectangle; usage stores
        // the box area, not the sum of the areas covered.
        slotX[target] = mergeA;
        slotY[target] = mergeB;
        slotW[target] = mergeW;
        slotH[target] = mergeH;
        usage[target] = bestLoss;

        if (split) {
            slotX[path] = x;
            slotY[path] = y;
            slotW[path] = width;
            slotH[path] = height;
            usage[path] = width * height;
        }
    }

    // 剪切
    public final void drawClipped(Frame frame, short x, short y, short tx, short ty, short w, short h) {
        // Coordinates are shifted by the surface offset before clipping.
        x += offsetX;
        y += offsetY;

        short sx = x;
        short sy = y;
        short sw = w;
        short sh = h;
        // The clipping flag, which drawTiled sets for whole interior tiles, skips the intersection
        // with the clip rectangle.
        if (!clipping) {
            int clipRight = clipLeft + clipWidth;
            int drawRight = x + w;
            int clipBottom = clipTop + clipHeight;
            int drawBottom = y + h;

            if (clipLeft > x) {
                sx = clipLeft;
            }
            if (clipTop > y) {
                sy = clipTop;
            }
            if (clipRight < drawRight) {
                drawRight = clipRight;
            }
            if (clipBottom < drawBottom) {
                drawBottom = clipBottom;
            }
            sw = (short) (drawRight - sx);
            sh = (short) (drawBottom - sy);
        }

        // The graphics clip limits drawing to the visible part. The image is placed at x - tx, y -
        // ty, so source point (tx, ty) lands on (x, y); anchor 20 is TOP | LEFT.
        if (sw > 0 && sh > 0) {
            Image image = ((ImageAsset) frame).image;
            ((LineRenderer) this).graphics.setClip(sx, sy, sw, sh);
            ((LineRenderer) this).graphics.drawImage(image, sx - (tx + sx - x), sy - (ty + sy - y), 20);
        }
    }

    // 平铺
    public final void drawTiled(Frame frame, short tw, short th, short fx, short fy, short otx, short oty, short fw, short fh, short x, short y, short sw, short sh) {
        // Intersects the offset area with the clip rectangle, and returns when nothing is visible.
        short ox = offsetX;
        short oy = offsetY;
        short l = (short) (x + ox);
        short t = (short) (y + oy);
        int r = clipLeft + clipWidth;
        int r1 = l + sw;
        int b = clipTop + clipHeight;
        int b1 = t + sh;
        if (clipLeft > l) {
            l = clipLeft;
        }
        if (clipTop > t) {
            t = clipTop;
        }
        if (r < r1) {
            r1 = r;
        }
        if (b < b1) {
            b1 = b;
        }
        short x1 = (short) (r1 - l);
        short y1 = (short) (b1 - t);

        if (x1 <= 0 || y1 <= 0) {
            return;
        }
        // 整个高度都可见时，完整的图块可以跳过裁剪
        boolean clip = y + oy == t && sh == y1;
        // Loop bounds are kept in coordinates without the offset, the same space as x and y.
        int startX = l - ox;
        int endX = (short) (l + x1 - 1) - ox;
        int bottom = (short) (t + y1 - 1) - oy;
        int carryY = 0;
        int i = t - oy;
        // Rows advance to the next tile boundary. With th = 16, y = 0 and the clip top at 5, the
        // first row starts 5 into the tile and covers 11, and later rows cover 16.
        while (i <= bottom) {
            int carryX = 0;
            int iy = (i - y) % th;
            short partH = (short) (th - iy);
            short stepY = (short) (y1 - carryY);
            if (partH < stepY) {
                stepY = partH;
            }
            // The frame is drawn fy below the top of its piece, and limited to the piece height
            // less fy and to fh; fx and fw do the same horizontally.
            short cutY = (short) (stepY - fy);
            short dy = cutY < fh ? cutY : fh;

            int tx = startX;
            while (tx <= endX) {
                int offX = (tx - x) % tw;
                short partW = (short) (tw - offX);
                short stepX = (short) (x1 - carryX);
                if (partW < stepX) {
                    stepX = partW;
                }
                short cutX = (short) (stepX - fx);
                short dx = cutX < fw ? cutX : fw;
                // Each piece is clipped by default. Only a tile that starts on a boundary and ends
                // before endX, in a fully visible row, skips the intersection.
                clipping = false;
                if (clip && (tx >= startX && tx + tw < endX && offX == 0)) {
                    clipping = true;
                }

                drawClipped(frame, (short) (tx + fx), (short) (i + fy),
                        (short) (otx + offX),
                        (short) (oty + iy),
                        dx, dy);

                tx += stepX;
                carryX += stepX;
            }
            i += stepY;
            carryY += stepY;
        }
        // Cleared so that later direct calls to drawClipped clip normally.
        clipping = false;
    }

    /**
     * moveTo takes coordinates relative to the offset; setBounds takes absolute ones.
     */
    public final void moveTo(short left, short top, short width, short height) {
        setBounds((short) (left + offsetX), (short) (top + offsetY), width, height);
    }

    public final void setBounds(short left, short top, short width, short height) {
        clipLeft = left;
        clipTop = top;
        clipWidth = width;
        clipHeight = height;
    }
    public short[] slotX;
    public short[] slotY;
    public short[] slotW;
    public short[] slotH;
    public int[] slotArea;
    /**
     * Number of regions in use, at most 3.
     */
    public int usedSlots;
    public int tolerance;
    public short[] layout;
    public int[] dims;
    public short offsetX;
    public short offsetY;
    public int focusSlot;
    public boolean tiled;
    public short clipLeft;
    public short clipTop;
    public short clipWidth;
    public short clipHeight;
    public boolean clipping;
}
