/*
 * Per-sprite animation and motion settings. configure zeroes the motion counters, sets target to
 * -1 and then applies presets for states -1, 0, 1 and 3. Any other state keeps speed, baseSpeed,
 * cooldown, frames, type and lastState from before.
 */
package unnamed;

public final class Sprite {

    public int state;
    public short type;
    public int limit;
    public short frame;
    public int frames;
    public int speed;
    public int baseSpeed;
    public int cooldown;
    public int target;
    public int lastState;
    public int timer;
    public int vx;
    public short step;
    public int delay;
    public int dir;
    public int phase;
    public int accum;
    public SpriteSheet owner;

    public Sprite() {
        state = -1;
        limit = 0x7fff;
        lastState = -1;
        cooldown = -1;
        target = -1;
        type = -1;
    }

    public final void configure(int newState, int newLimit, SpriteSheet sheet) {
        state = newState;
        dir = 0;
        timer = 0;
        step = 0;
        frame = 0;
        limit = newLimit;
        accum = 0;
        phase = 0;
        vx = 0;
        delay = 0;
        target = -1;
        // A sprite keeps its sheet only while its state is not -1.
        owner = (newState != -1) ? sheet : null;

        switch (newState) {
            case -1:
                type = -1;
                baseSpeed = 0;
                speed = 0;
                lastState = -1;
                break;

            case 0:
                speed = 2;
                lastState = 0;
                cooldown = 100;
                target = 300;
                baseSpeed = 700;
                frames = 4;
                type = 3;
                break;

            case 1:
                speed = 2;
                lastState = 0;
                cooldown = 17;
                target = 100;
                // States 1 and 3 share one preset with a random baseSpeed drawn by
                // randomRange(400, 800). phase is baseSpeed / 30 / 3 in integer steps, so 600
                // gives 20, then 6.
                baseSpeed = TileMatchGame.randomRange((short) 400, (short) 800);
                phase = baseSpeed / 30 / 3;
                frames = 6;
                type = 7;
                break;

            case 3:
                speed = 2;
                lastState = 0;
                cooldown = 17;
                target = 100;
                baseSpeed = TileMatchGame.randomRange((short) 400, (short) 800);
                phase = baseSpeed / 30 / 3;
                frames = 6;
                type = 7;
                break;

            default:
                break;
        }
    }
}
