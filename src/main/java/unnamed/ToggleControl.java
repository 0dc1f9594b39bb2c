/*
 * A button widget with checked, pressed and highlighted states. Each setter acts only on a real
 * change and dispatches its own command with 1 or 0, and self() returns the target widget in its
 * place while pressed.
 */
package unnamed;

public final class ToggleControl extends WidgetContainer {
    public byte frameStart;       // starting frame index for button animation
    public byte frameEnd;       // ending frame index for button animation
    public boolean checked;   // toggle checked state
    public boolean pressed;   // pressed state flag
    public boolean highlighted; // highlighted flag
    // Widget returned by self() while pressed
    public Sprite3 target;

    public final void setChecked(boolean v) {
        if (v != checked) {
            checked = v;
            dispatch(this, -0x7f, (v) ? 1 : 0);
        }
    }

    public final void setPressed(boolean b) {
        if (b != pressed) {
            pressed = b;
            dispatch(this, -126, (b) ? 1 : 0);
            // On release, if the screen's current widget is within this control, focus moves to
            // the control itself.
            if (!pressed && contains(TileMatchGame.game.screen.currentWidget))
                TileMatchGame.game.screen.setCurrent(this);
        }
    }

    public final void setHighlighted(boolean b) {
        if (b != highlighted) {
            highlighted = b;
            dispatch(this, -0x7d, (b) ? 1 : 0);
        }
    }

    /**
     * Reads the target reference and three flags, then frameEnd before frameStart.
     */
    public final void readState(StateDecoder u1) {
        super.readState(u1);

        Object obj = u1.readRef((short) -59, true, false);
        target = (Sprite3) obj;
        pressed = u1.readBool();
        checked = u1.readBool();
        highlighted = u1.readBool();
        frameEnd = u1.readByte();
        frameStart = u1.readByte();
    }

    public final boolean handleKey(Sprite3 m1, int cmd, int key) {
        // Key 0x16 with command -122 clears the highlight; with -121 or -120 it sets it.
        if (cmd >= -0x7a && cmd <= -0x78 && key == 0x16) {
            setHighlighted(cmd != -0x7a);
            return true;
        }
        return super.handleKey(m1, cmd, key);
    }

    public final Sprite3 self() {
        if (pressed && target != null) {
            return target;
        } else {
            return this;
        }
    }
}
