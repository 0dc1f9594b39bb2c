package unnamed;

public abstract class DataRecord extends Widget {

    public Widget listener;
    public int id;
    // 0-3 current sample, 4-7 base taken from the listener, 8-11 last sample applied
    public int[] samples = new int[12];
    // non-zero: the listener adds the base to the sample
    public int scale;
    // 0: the next render takes the base from the listener again
    public int pending;
    // 0: the next render applies the sample even if it is unchanged
    public int primed;

    /**
     * id is read as a single byte, and scale becomes 1 or 0 from a boolean.
     */
    public void load(StateDecoder decoder) {
        listener = (Widget) decoder.readRef((short) -1, true, false);
        id = decoder.readByte();
        scale = decoder.readBool() ? 1 : 0;
    }

    /**
     * Clearing pending and primed makes the next render take the base from the new target and
     * apply the sample.
     */
    public final void attach(Widget target, int property) {
        listener = target;
        id = property;
        pending = 0;
        primed = 0;
    }

    public final void setPair(short first, short second) {
        // The pair is stored in 16.16 fixed point. For example, setPair(3, -2) stores 196608 and
        // -131072.
        samples[4] = first << 16;
        samples[5] = second << 16;
    }

    // true: absolute samples; false: samples are added to the base
    public final void setEnabled(boolean absolute) {
        int value = absolute ? 0 : 1;
        if (scale != value) {
            scale = value;
            pending = 0;
            primed = 0;
        }
    }

    public void onEvent(int time, int delta) {
        render(time, delta);
    }

    public abstract void render(int time, int delta);
}
