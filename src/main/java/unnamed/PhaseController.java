/*
 * Runs a timed intro sequence driven by onEvent, which it drives only after the pending dialog's
 * decoder reaches phase 6; the first such event calls init and enters phase 1. Each later event
 * adds its intValue to elapsed, and the phase advances at fixed thresholds. setPhase hides and
 * detaches the current level, picks a new one, then attaches and shows it. Phase 3 releases
 * resource 26, takes children 0, 2 and 3 of resource 27 and starts two element groups. Phase 4
 * asks the board for an action on every event. A key press other than 23 sets interrupted, which
 * drops the next phase-1 event.
 */
package unnamed;

/**
 * Screen controller that steps through timed phases.
 *
 * <p>Phase sequence:
 * <ol>
 *   <li>Phase 1: waits until {@link #elapsed} reaches 3000 ms.</li>
 *   <li>Phase 2: waits another 3000 ms.</li>
 *   <li>Phase 3: runs until 3100 ms; {@link #lateTrack} starts at 1600 ms.</li>
 *   <li>Phase 4: switches the board to the next screen.</li>
 * </ol>
 */
public final class PhaseController extends GameScreen {
    /**
     * Zero means nothing is attached yet; onEvent's first branch can only run while phase stays 0.
     */
    public byte phase = 0;
    public ElementGroup lateTrack;
    public boolean skipNext;
    public ElementGroup primaryTrack;
    /**
     * Sum of onEvent's intValue; reset to 0 when entering phases 2 and 3 but not phase 4.
     */
    public int elapsed;
    public boolean interrupted;

    private void setPhase(byte newPhase) {
        Board board = (Board) TileMatchGame.game.screen;

        // On the first call (phase 0) there is no previous level to detach; phase 1 keeps the
        // level chosen by init, and phase 4 keeps and re-shows the phase-3 level.
        if (phase != 0) {
            level.setVisible(false);
            level.setOwner(null);
        }

        switch (newPhase) {
            case 2:
                level = (WidgetContainer) pendingDialog.getChild(1);
                break;

            case 3:
                // Resource 26 is released before resource 27 is fetched, and level is cleared
                // until child 0 of resource 27 replaces it.
                board.releaseResource((byte) 26);
                level = null;
                screenId = 27;
                pendingDialog = board.loadResource((byte) 27, false);
                level = (WidgetContainer) pendingDialog.getChild(0);
                primaryTrack = (ElementGroup) pendingDialog.getChild(2);
                lateTrack = (ElementGroup) pendingDialog.getChild(3);
                primaryTrack.start();
                lateTrack.start();
                // Shown here and hidden by onEvent once elapsed reaches 1600 in phase 3.
                lateTrack.shown = true;
                board.playSound(23, true);
                break;

            case 4:
                if (lateTrack != null) {
                    lateTrack.position = 0;
                    lateTrack.shown = true;
                }
                break;
        }

        level.setOwner(this);
        level.setVisible(true);
        this.phase = newPhase;
    }

    /** Creates a PhaseController for the given state key, pre-loading the board's layer 27. */
    public PhaseController(byte state) {
        // Resource 27 is requested here with true; setPhase(3) fetches it again with false.
        super(state);
        ((Board) TileMatchGame.game.screen).loadResource((byte) 27, true);
    }

    /** Shuts down the controller: removes both tracks from the screen timer. */
    public final void exit() {
        // Each track is compacted, removed from the screen timer and nulled, so a repeated exit
        // skips it.
        if (lateTrack != null) {
            lateTrack.compact();
            TileMatchGame.game.screen.timer.removeChild(lateTrack);
            lateTrack = null;
        }

        if (primaryTrack != null) {
            primaryTrack.compact();
            TileMatchGame.game.screen.timer.removeChild(primaryTrack);
            primaryTrack = null;
        }

        if (lateTrack != null) {
            lateTrack.compact();
            TileMatchGame.game.screen.timer.removeChild(lateTrack);
            lateTrack = null;
        }

        super.exit();
    }

    /** Marks the controller as interrupted for any key other than 23 while {@code isDown} is set. */
    public final boolean handleSoftKeys(int key, boolean isDown) {
        // Every key-down is consumed by returning true; key-up events return false.
        if (isDown) {
            if (key != 23) {
                interrupted = true;
            }
            return true;
        }
        return false;
    }

    /** Attaches the level once the pending decoder has reached phase 6. */
    public final void init() {
        // Does nothing until decoding is complete. skipNext makes the first phase-1 event add no
        // time.
        if (pendingDialog != null && pendingDialog.phase == 6) {
            level = (WidgetContainer) pendingDialog.getChild(0);
            removeFromFocus();
            level.setOwner(this);
            ((Board) TileMatchGame.game.screen).show(this, false);
            skipNext = true;
        }
    }

    /** Advances through the phases based on elapsed time. */
    public final void onEvent(int type, int intValue) {
        if (pendingDialog != null && pendingDialog.phase == 6 && phase == 0) {
            init();
            setPhase((byte) 1);
        } else {
            switch (phase) {
                case 1:
                    // Only checked in phase 1: an interrupt swallows one whole event, adding no
                    // time, then clears itself.
                    if (interrupted) {
                        interrupted = false;
                        return;
                    }

                    if (!skipNext) {
                        elapsed += intValue;
                    } else {
                        skipNext = false;
                    }

                    // Example: with 50 ms events after the skipped first one, elapsed reaches 3000
                    // on the 60th counted event.
                    if (elapsed >= 3000) {
                        setPhase((byte) 2);
                        elapsed = 0;
                        return;
                    }
                    break;

                case 2:
                    elapsed += intValue;

                    if (elapsed >= 3000) {
                        setPhase((byte) 3);
                        elapsed = 0;
                        return;
                    }
                    break;

                case 3:
                    // Tested before adding, so phase 4 begins on the event after elapsed first
                    // exceeds 3100.
                    if (elapsed > 3100) {
                        setPhase((byte) 4);
                        return;
                    }

                    elapsed += intValue;

                    // Example: with 100 ms events elapsed reaches 1600 on the 16th; the shown test
                    // makes the hide happen once.
                    if (elapsed >= 1600 && lateTrack.shown) {
                        lateTrack.shown = false;
                    }
                    break;

                case 4:
                    // Nothing here changes phase, so this block repeats on every event while phase
                    // is 4; action 20 is used until the board reports ready, then action 2.
                    Board board = (Board) TileMatchGame.game.screen;
                    board.playSound(1, true);
                    board.bindKey(4, 23);

                    if (!board.isReady()) {
                        board.handleAction(20);
                        break;
                    }

                    board.handleAction(2);
                default:
            }
        }
    }
}
