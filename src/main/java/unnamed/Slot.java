package unnamed;

/**
 * Slot holding two {@link Waveform} objects ({@link #primaryTrack} /
 * {@link #secondary}) that are added to an {@link ElementGroup} according to
 * {@link #mode}.  Values gathered through {@link #accumulate} while the slot
 * is inactive are used when it is attached; {@link #activate} moves the slot
 * to a higher mode.
 */
public final class Slot {
    public Waveform primaryTrack;
    public ElementGroup target;

    public int rangeStart;
    public int rangeEnd;
    /**
     * 32767 means "no value" for pendingLimit and delay. accumulate lowers pendingLimit to the
     * smallest spawn index seen.
     */
    public int pendingLimit = 32767;
    public Waveform secondary;

    public int mode;

    public int count;
    public int pending;
    public int delay;
    public Animatable owner;

    /** Creates an inactive slot with the given range values. */
    public Slot(int start, int end) {
        this.rangeStart = start;
        this.rangeEnd = end;
        // Mode -1 is inactive. Only then does accumulate collect values, and any mode of 0 or more
        // can activate the slot.
        this.mode = -1;
        this.delay = 32767;
    }

    /**
     * Shows the owner for any index other than -1 and gives it the renderer
     * at {@code 10 + widgetIdx} of the board's layer 15.
     *
     * @param widgetIdx renderer index, or -1 to hide the owner
     */
    public final void setColor(int widgetIdx) {
        // This local shadows the target field; both name the owner here.
        Animatable target = owner;
        target.setVisible(widgetIdx != -1);

        if (widgetIdx != -1) {
            StateDecoder layer = ((Board) TileMatchGame.game.screen).loadResource((byte) 15, true);
            // Renderers are offset by 10: widgetIdx 0 takes child 10 of layer 15.
            target.renderer = (Renderer) layer.getChild(10 + widgetIdx);
            target.setFrame(target.frame);
            owner.setFrame(0);
        }
    }

    /**
     * Attaches the slot's visual objects to {@code target} and resets all
     * accumulation state.
     */
    public final void attachTo(ElementGroup target) {
        this.target = target;

        // Modes 1, 2, 11 and 12 add a waveform as a plain child. The other listed modes need
        // target to be a SlotList. Modes not listed, including -1, add nothing but still clear the
        // counters.
        switch (mode) {
            case 1:
            case 2:
                target.addChild(primaryTrack);
                break;

            case 3:
            case 5:
                ((SlotList) target).addSlot(primaryTrack, delay, 32767);
                //fall-through
            case 4:
            case 7:
            case 9:
                ((SlotList) target).addSlot(secondary, delay, 32767);
                break;

            case 0:
            case 6:
            case 10:
                ((SlotList) target).addSlot(primaryTrack, delay, 32767);
                break;

            case 8:
                ((SlotList) target).addSlot(secondary, pendingLimit, 32767);
                pendingLimit = 32767;
                break;

            case 11:
            case 12:
                target.addChild(secondary);
                break;
        }

        count = 0;
        pending = 0;
        delay = 32767;
    }

    /**
     * Removes the slot's visual objects from the current {@link #target},
     * then clears all state.
     */
    public final void reset() {
        if (target != null) {
            // This local shadows the delay field. Secondary is rendered at 32767 for modes 11, 12,
            // 9, 0 and 5 before removal, and at 0 for all others.
            int delay = (mode == 0x0B || mode == 0x0C || mode == 0x09 || mode == 0 || mode == 5) ? 32767 : 0;

            if (target.containsChild(secondary)) {
                secondary.render(delay, 0);
                target.removeChild(secondary);
            }

            // primaryTrack may be null, so it is tested before the containment check.
            if (primaryTrack != null && target.containsChild(primaryTrack)) {
                owner.setFrame(0);
                target.removeChild(primaryTrack);
            }
        }

        count = 0;
        pending = 0;
        pendingLimit = 32767;
        delay = 32767;
        target = null;
        // Back to inactive, so accumulate collects again and any mode of 0 or more can activate.
        mode = -1;
    }

    /** Accumulates pending value and count while the slot is inactive (mode -1). */
    public final void accumulate(int additionalValue, int additionalCount, int spawnIdx) {
        if (mode == -1) {
            pending += additionalValue;
            count += additionalCount;

            // Keeps the minimum: spawn indexes 40 then 12 leave pendingLimit at 12.
            if (spawnIdx < pendingLimit) {
                pendingLimit = spawnIdx;
            }
        }
    }

    /**
     * Moves the slot to {@code newMode} when it is higher than the current one
     * and the owner is visible.  Returns {@code true} if the slot was activated.
     *
     * @param newMode      the requested mode
     * @param secondaryShape optional shape override for {@link #secondary}
     * @param primaryShapeOverride  optional shape override for {@link #primaryTrack}
     */
    public final boolean activate(int newMode, short[] secondaryShape, short[] primaryShapeOverride) {
        boolean activated = false;

        // Only strictly higher modes are taken; equal or lower requests return false and change
        // nothing. owner must be non-null.
        if (newMode > mode && owner.visible) {
            // Leaving an active mode runs reset(), which detaches and clears the accumulated
            // values. Coming from -1 keeps them for attachTo.
            if (mode != -1) {
                reset();
            }

            mode = newMode;

            if (secondaryShape != null) {
                secondary.shape = secondaryShape;
                secondary.setEnabled(true);
                secondary.setEnabled(false);
                secondary.render(0, 0);
            }

            if (primaryShapeOverride != null) {
                primaryTrack.shape = primaryShapeOverride;
                primaryTrack.setEnabled(true);
                primaryTrack.setEnabled(false);
                primaryTrack.render(0, 0);
            }

            activated = true;
        }

        return activated;
    }
}
