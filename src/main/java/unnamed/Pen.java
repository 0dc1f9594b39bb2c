package unnamed;

/**
 * Screen-wide sparkle layer, drawn above all screens by the root container.
 * It keeps a few twinkling marks (placed with {@link #moveTo}) and a pool of
 * short-lived sparks (emitted with {@link #lineTo} and {@link #spawn}).
 * Positions are screen coordinates.  While {@link #enabled} is set (during a
 * screen change) the layer is held: nothing is drawn or advanced and new
 * sparks are ignored.
 */
public final class Pen extends Widget {

    public static final int MAX_SPARKS = 48;
    public static final int MAX_MARKS = 4;

    // directions on a circle of radius 256, 16 steps
    public static final short[] s_sin = { 0, 98, 181, 237, 256, 237, 181, 98, 0, -98, -181, -237, -256, -237, -181, -98 };

    /**
     * Three colour triples, one for each stage of a spark. setColor picks triple 0, 1 or 2.
     */
    public static final short[] s_colors = { 255, 255, 255, 255, 240, 150, 255, 190, 80 };

    public boolean enabled;

    /**
     * x << 12 converts pixels to this unit, and >> 12 converts back.
     */
    public int[] sparkX = new int[MAX_SPARKS];      // 1/4096 px
    public int[] sparkY = new int[MAX_SPARKS];
    public int[] speedX = new int[MAX_SPARKS];      // 1/4096 px per ms
    public int[] speedY = new int[MAX_SPARKS];
    public int[] wait = new int[MAX_SPARKS];        // ms before the spark shows
    public int[] age = new int[MAX_SPARKS];
    public int[] life = new int[MAX_SPARKS];        // 0 = free
    public short[] drawnX = new short[MAX_SPARKS];
    public short[] drawnY = new short[MAX_SPARKS];
    public boolean[] drawn = new boolean[MAX_SPARKS];
    public int sparkCount;

    public short[] markX = new short[MAX_MARKS];
    public short[] markY = new short[MAX_MARKS];
    public int[] markSize = new int[MAX_MARKS];
    public int markCount;
    public int clock;
    public int seed = 0x2f6b;
    public boolean held;
    public short[] color = new short[3];

    public Pen() {
        start();
    }

    /** Drops every mark and spark. */
    public final void reset() {
        clear();
        for (int i = 0; i < MAX_SPARKS; i++) {
            if (life[i] != 0) {
                dropSpark(i);
            }
        }
        sparkCount = 0;
        clock = 0;
    }

    /** Drops the marks; sparks already flying finish their course. */
    public final void clear() {
        for (int i = 0; i < markCount; i++) {
            if (!held) {
                // The 9x9 area is the most a mark draws: arms of size 3 plus 1 on each side.
                // Nothing is drawn while held, so nothing is placed.
                TileMatchGame.spriteCanvas.placeRect((short) (markX[i] - 4), (short) (markY[i] - 4), (short) 9, (short) 9);
            }
        }
        markCount = 0;
    }

    /** Puts a twinkling mark at (x, y). */
    public final void moveTo(int x, int y) {
        // Marks beyond the fourth are ignored.
        if (markCount >= MAX_MARKS) {
            return;
        }
        markX[markCount] = (short) x;
        markY[markCount] = (short) y;
        markSize[markCount] = -1;
        markCount++;
    }

    /** Emits a small flash of sparks at (x, y). */
    public final void lineTo(int x, int y) {
        emit(x, y, 0, 8, 300, 70);
    }

    /** Emits {@code count} sparks at (x, y) after {@code delay} ms. */
    public final void spawn(int x, int y, int delay, int count) {
        emit(x, y, delay, count, 400, 55);
    }

    private void emit(int x, int y, int delay, int count, int duration, int speed) {
        // No sparks start while the layer is held, or when the count is zero or negative.
        if (enabled || count <= 0) {
            return;
        }
        int dir = nextRandom() & 15;
        // Spreads the sparks evenly over the 16 directions. For example, 8 sparks go 2 steps
        // apart. Above 16 sparks the step is 1 and the directions repeat.
        int step = 16 / count;
        if (step == 0) {
            step = 1;
        }
        int slot = 0;
        for (int n = 0; n < count; n++) {
            // The scan continues from the last slot used. When the pool is full, the sparks not
            // yet placed are dropped.
            while (slot < MAX_SPARKS && life[slot] != 0) {
                slot++;
            }
            if (slot >= MAX_SPARKS) {
                return;
            }
            int v = speed + (nextRandom() % 30);
            int d = (dir + n * step + (nextRandom() & 1)) & 15;
            sparkX[slot] = x << 12;
            sparkY[slot] = y << 12;
            // The radius of 256 times 16 is 4096, one pixel in this unit, so a speed of v is about
            // v pixels per second. For example, 256 * 70 * 16 / 1000 gives 286.
            speedX[slot] = s_sin[(d + 4) & 15] * v * 16 / 1000;
            speedY[slot] = s_sin[d] * v * 16 / 1000;
            // Each spark gets a random extra 0 to 39 ms of delay and 0 to 99 ms of life.
            wait[slot] = delay + (nextRandom() % 40);
            age[slot] = 0;
            life[slot] = duration + (nextRandom() % 100);
            drawn[slot] = false;
            sparkCount++;
        }
    }

    private int nextRandom() {
        // The multiply wraps on overflow. Keeping 15 bits makes the result 0 to 32767, so the %
        // above is never negative.
        seed = seed * 1103515245 + 12345;
        return (seed >>> 16) & 0x7fff;
    }

    private void dropSpark(int i) {
        // The area the spark last drew in is placed again before the spark is freed.
        if (drawn[i]) {
            TileMatchGame.spriteCanvas.placeRect((short) (drawnX[i] - 2), (short) (drawnY[i] - 2), (short) 5, (short) 5);
            drawn[i] = false;
        }
        life[i] = 0;
    }

    /** Advances the sparks and the twinkle of the marks by {@code delta} ms. */
    public final void onEvent(int time, int delta) {
        if (enabled) {
            held = true;
            return;
        }
        Surface canvas = TileMatchGame.spriteCanvas;
        if (held) {
            // back from a screen change: draw the marks again
            held = false;
            for (int i = 0; i < markCount; i++) {
                // -1 never matches a computed size of 0 to 3, so every mark is placed again.
                markSize[i] = -1;
            }
        }
        clock += delta;
        for (int i = 0; i < markCount; i++) {
            // Twinkles with an 800 ms period, and consecutive marks are 400 ms apart. For example,
            // t = 250 gives size 2, t = 650 gives size 1, and t = 400 gives 4, which is capped to
            // 3.
            int t = (clock + i * 400) % 800;
            int size = (t < 400 ? t : 800 - t) / 100;
            if (size > 3) {
                size = 3;
            }
            if (size != markSize[i]) {
                markSize[i] = size;
                canvas.placeRect((short) (markX[i] - 4), (short) (markY[i] - 4), (short) 9, (short) 9);
            }
        }
        if (sparkCount == 0) {
            return;
        }
        // Movement uses at most 100 ms per call, so a long gap does not fling sparks away. Age
        // still advances by the whole delta.
        int step = delta > 100 ? 100 : delta;
        int alive = 0;
        for (int i = 0; i < MAX_SPARKS; i++) {
            if (life[i] == 0) {
                continue;
            }
            if (wait[i] > 0) {
                wait[i] -= delta;
                alive++;
                continue;
            }
            age[i] += delta;
            if (age[i] >= life[i]) {
                dropSpark(i);
                continue;
            }
            sparkX[i] += speedX[i] * step;
            sparkY[i] += speedY[i] * step;
            // Drag takes step/800 of the speed. At 40 ms that is 5% per call.
            speedX[i] -= speedX[i] * step / 800;
            speedY[i] -= speedY[i] * step / 800;
            short nx = (short) (sparkX[i] >> 12);
            short ny = (short) (sparkY[i] >> 12);
            // The old 5x5 area is placed before the new one: arms of 2 around the point.
            if (drawn[i]) {
                canvas.placeRect((short) (drawnX[i] - 2), (short) (drawnY[i] - 2), (short) 5, (short) 5);
            }
            drawnX[i] = nx;
            drawnY[i] = ny;
            drawn[i] = true;
            canvas.placeRect((short) (nx - 2), (short) (ny - 2), (short) 5, (short) 5);
            alive++;
        }
        // sparkCount is recounted from the live sparks, and waiting sparks count as live.
        sparkCount = alive;
    }

    /** Draws the marks and the sparks; called after the screens are drawn. */
    public final void render(Surface canvas) {
        if (enabled || held) {
            return;
        }
        for (int i = 0; i < markCount; i++) {
            int size = markSize[i];
            // A mark that has not been advanced since it was placed has no size yet and is not
            // drawn.
            if (size < 0) {
                continue;
            }
            short x = markX[i];
            short y = markY[i];
            setColor(0);
            canvas.drawLine((short) (x - size - 1), y, (short) (x + size + 1), y, color);
            canvas.drawLine(x, (short) (y - size - 1), x, (short) (y + size + 1), color);
            if (size >= 2) {
                setColor(1);
                canvas.drawLine((short) (x - 1), (short) (y - 1), (short) (x + 1), (short) (y + 1), color);
                canvas.drawLine((short) (x - 1), (short) (y + 1), (short) (x + 1), (short) (y - 1), color);
            }
        }
        for (int i = 0; i < MAX_SPARKS; i++) {
            if (life[i] == 0 || !drawn[i]) {
                continue;
            }
            short x = drawnX[i];
            short y = drawnY[i];
            // age is always below life here, because expired sparks are freed in onEvent, so stage
            // is 0 to 2. The arm shrinks from 2 to 1 to a single point.
            int stage = age[i] * 3 / life[i];
            setColor(stage);
            if (stage == 2) {
                canvas.drawLine(x, y, x, y, color);
            } else {
                int arm = 2 - stage;
                canvas.drawLine((short) (x - arm), y, (short) (x + arm), y, color);
                canvas.drawLine(x, (short) (y - arm), x, (short) (y + arm), color);
            }
        }
    }

    private void setColor(int index) {
        color[0] = s_colors[index * 3];
        color[1] = s_colors[index * 3 + 1];
        color[2] = s_colors[index * 3 + 2];
    }
}
