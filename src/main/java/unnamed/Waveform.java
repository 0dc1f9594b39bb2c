/*
 * Evaluates a keyframed track at a step and passes the result to a listener. load reads the track
 * table into shape. render wraps the step into the loop and reads one or two keyframes into
 * TileMatchGame's shared keyValues buffer. It then interpolates or copies them into the inherited
 * samples, and calls applyState only when the first four values differ from the last ones sent.
 */
package unnamed;

public final class Waveform extends DataRecord {

    public short[] shape;

    public final void load(StateDecoder decoder) {
        super.load(decoder);
        shape = (short[]) decoder.readRef((short) 7, false, false);
    }

    public final void render(int tempo, int ticks) {
        // Without a listener no work is done.
        if (listener == null) {
            return;
        }

        short[] beat = shape;
        int step = tempo;

        // shape layout used here: [0] key count, [1] values per key, [3] shift base (values are
        // shifted left by 16 - [3]), [4] 1 for interpolation, [5] loop length or 0, and [6 + k]
        // the step of key k.
        int width = beat[1];
        int maxStep = beat[5];
        int[] buf = TileMatchGame.keyValues;
        
        // Wraps the step into 0 to loop - 1; for example, loop 100 and tempo -30 give 70.
        if (maxStep != 0) {
            step %= maxStep;
            if (step < 0) {
                step += maxStep;
            }
        }

        int idx = TileMatchGame.findKey(step, beat);

        TileMatchGame.readTrackEntry(idx, buf, 0, beat);

        if (beat[4] == 1) {
            // 在相邻两个关键帧之间线性插值
            TileMatchGame.readTrackEntry(idx + 1, buf, 4, beat);

            int baseValue = beat[6 + idx];

            int stepDelta;
            // After the last key the span wraps to the first key. For example, loop 100, last key
            // 80 and first key 10 give a span of 30, and step 5 is lifted to 105, a ratio of
            // 25/30.
            int nextIdx = idx + 1;
            if (nextIdx < beat[0]) {
                stepDelta = beat[6 + nextIdx] - baseValue;
            } else {
                stepDelta = 0;
                if (beat[5] != 0) {
                    stepDelta = beat[5] - baseValue + beat[6];
                    if (step < baseValue) {
                        step += beat[5];
                    }
                }
            }

            // ratio is 16.16 fixed point; a zero span uses the later key in full.
            int ratio = stepDelta == 0
                    ? 0x10000
                    : ((step - baseValue) << 16) / stepDelta;

            int bias = 16 - beat[3];

            for (int i = 0; i < width; i++) {
                int v0 = (int) ((long) (buf[i] << bias) * (0x10000 - ratio) >> 16);
                int v1 = (int) ((long) (buf[4 + i] << bias) * ratio >> 16);
                samples[i] = v0 + v1;
            }

        } else {
            for (int i = 0; i < width; i++) {
                samples[i] = buf[i] << (16 - shape[3]);
            }
        }
        if (listener == null) {
            return;
        } else {
            // The first applyState call, with false, happens once per record and is tracked by
            // pending.
            if (pending == 0) {
                listener.applyState(id, false, this);
                pending = 1;
            }

            // 只有数值与上次提交的不同时才再次提交
            boolean found = false;
            // samples[8..11] hold the last values sent, and only the first four values are
            // compared.
            if (primed != 0) {
                for (int i = 0; i < 4; i++) {
                    if ((samples[8 + i] == samples[0 + i]) == false) {
                        found = true;
                        break;
                    }
                }
            } else {
                found = true;
            }

            if (found) {
                listener.applyState(id, true, this);
                for (int i = 0; i < 4; i++) {
                    samples[8 + i] = samples[0 + i];
                }
                primed = 1;
            }
        }
    }
}
