/*
 * Runs timed screen transitions as a child of its own ElementGroup, receiving each step that group
 * broadcasts, with the elapsed time in txt. startTransition picks a mode, and onEvent then moves
 * through phases: 1 is idle and out of the group, 0 waits to release the layer, 2 runs, and 3
 * starts the queued follow-up mode. Modes 0 and 1 step the side view through four page frames.
 * Modes 2 to 5 and 9 play one of two ElementGroup layers forward or backward until elapsed exceeds
 * duration.
 */
package unnamed;

public final class PageFlipper extends Widget {
    public boolean animating;       // panel and side view are moved along with the layer

    public ElementGroup root;
    public ElementGroup primaryLayer;   // layer used by modes 2-5
    public ElementGroup secondaryLayer;  // layer used by mode 9
    public ElementGroup activeLayer;   // the currently-animating layer
    public WidgetContainer pageView;
    public ColumnLayout panel;
    public WidgetContainer titleView;
    public WidgetContainer sideView;
    public ColumnLayout bottomGroup;
    public ImageSprite backdrop;
    public boolean enabled = true;
    public boolean reverse;         // true = layer runs backwards
    public int mode = -1;           // transition mode
    public int keyCode = -1;        // queued mode for deferred start
    public int phase = 1;           // state machine phase
    public int elapsed;             // elapsed animation time
    public int duration;            // total animation duration
    public int scrollAccum;         // accumulated time for page stepping
    public int pageIndex;           // current page index (0-3)
    public boolean pageLoaded;      // whether the page frames are being stepped through
    public boolean pendingStop;     // skips stopping the layer on the first frame

    /**
     * Ends a transition: with a queued mode it stays in root and enters phase 3, so the next step
     * starts that mode; otherwise it leaves root and goes idle.
     */
    private void updatePhase() {
        if (keyCode != -1) {
            if (phase == 1)
                root.addChild(this);
            phase = 3;
        } else {
            root.removeChild(this);
            phase = 1;
        }
    }

    public PageFlipper() {
        Board board = (Board) TileMatchGame.game.screen;

        StateDecoder media = board.loadResource((byte) 0x0a, true);

        titleView = (WidgetContainer) media.getChild(16);

        SpriteSheet pageSprite = (SpriteSheet) media.getChild(9);
        pageView = (WidgetContainer) media.getChild(8);
        panel = new ColumnLayout(pageView, pageSprite);
        Sprite3 panelSprite = panel;
        panelSprite.parent.addChildFirst(panelSprite);
        panelSprite.invalidate();

        root = new ElementGroup();
        root.start();

        sideView = (WidgetContainer) media.getChild(10);
        SpriteSheet buttonSprite = (SpriteSheet) media.getChild(11);
        bottomGroup = new ColumnLayout(sideView, buttonSprite);

        // Start hidden until first transition activates them
        sideView.setVisible(false);

        // Both layers start at position 0 with shown set, which keeps them frozen until a
        // transition clears it.
        primaryLayer = (ElementGroup) media.getChild(17);
        root.addChild(primaryLayer);
        primaryLayer.position = 0;
        primaryLayer.shown = true;

        secondaryLayer = (ElementGroup) media.getChild(20);
        root.addChild(secondaryLayer);
        secondaryLayer.position = 0;
        secondaryLayer.shown = true;
    }

    // ---- Start a page flip transition ----
    // m: transition mode, txt: mode to start once this one has finished (-1 for none)
    public final void startTransition(int m, int txt) {
        mode = m;
        keyCode = txt;
        animating = false;
        reverse = false;
        // Mode 0 sets reverse and falls into mode 1, and modes 3 and 5 fall into 2 and 4 the same
        // way; only mode 1 resets the pen and plays the sound.
        switch (mode) {
            case 0:
                reverse = true;
            case 1:
                if (mode == 1) {
                    Pen g = ((Board) TileMatchGame.game.screen).pen;
                    g.reset();
                    g.enabled = true;
                    ((Board) TileMatchGame.game.screen).playSound(3, true);
                }
                duration = 200;
                break;
            case 9:
                activeLayer = secondaryLayer;
                duration = 800;
                enabled = false;
                break;
            case 3:
            case 5:
                reverse = true;
            case 2:
            case 4:
                activeLayer = primaryLayer;
                duration = 300;
                animating = true;
                break;
        }
        // Modes 0 and 1 leave activeLayer null, since it is cleared when a layer transition ends,
        // so they take this page path: mode 1 starts at page 0 and mode 0 at page 3, and the side
        // view shows resource child 12 + pageIndex.
        if (activeLayer == null) {
            if (phase == 1)
                root.addChild(this);
            if (mode == 1) {
                pageIndex = 0;
            } else if (mode == 0) {
                pageIndex = 3;
            }
            sideView.setVisible(true);
            StateDecoder g = ((Board) TileMatchGame.game.screen).loadResource((byte) 0x0a, true);
            Frame e = (Frame) g.getChild(12 + pageIndex);
            bottomGroup.rowItems.sheet = e;
            bottomGroup.invalidate();
            elapsed = 0;
            scrollAccum = 0;
            phase = 2;
            pageLoaded = true;
            return;
        }
        if (phase == 1) root.addChild(this);
        if (animating) {
            root.addChild(panel);
            root.addChild(bottomGroup);
        }
        // Running backward means a scale of -1x starting at position duration, so each step lowers
        // the layer's position toward 0.
        if (reverse) {
            activeLayer.setScale(-65536);  // -1x: reverses the animation timeline
            activeLayer.position = duration;
        } else {
            activeLayer.setScale(65536);  // 1x
        }
        elapsed = 0;
        // Mode 9 releases the layer at once; other modes enter phase 0 with pendingStop set, so
        // the first step is skipped and the second releases the layer.
        if (mode == 9) {
            pendingStop = false;
            activeLayer.shown = false;
            phase = 2;
            return;
        } else {
            pendingStop = true;
            phase = 0;
        }
    }

    public final void onEvent(int m, int txt) {
        switch (phase) {
            case 0:
                if (pendingStop) {
                    pendingStop = false;
                    return;
                }
                activeLayer.shown = false;
                phase = 2;
                return;
            case 1:
                return;
            case 3:
                // Before the queued mode starts, a focus screen with id 0x10 refreshes its HUD,
                // passing true when that mode is 0, 2 or 4; -1 is then queued, so nothing follows
                // it.
                GameScreen focusWi = (GameScreen) ((Board) TileMatchGame.game.screen).focusNode;
                if (focusWi != null && focusWi.screenId == 0x10)
                    ((GameScene) focusWi).refreshHud(keyCode == 2 || keyCode == 4 || keyCode == 0);
                startTransition(keyCode, -1);
                return;
            case 2:
                if (pageLoaded) {
                    scrollAccum += txt;
                    // Every full 50 units of scrollAccum move one page in the mode's direction,
                    // clamped to 0..3. E.g. from page 0 with scrollAccum 120, page 1 leaves 70 and
                    // page 2 leaves 20, so frame child 14 is shown.
                    if (scrollAccum >= 50) {
                        while (scrollAccum > 50) {
                            scrollAccum -= 50;
                            pageIndex += (mode == 0) ? -1 : 1;
                            if (pageIndex < 0) {
                                pageIndex = 0;
                                break;
                            }
                            if (pageIndex >= 4) {
                                pageIndex = 3;
                                break;
                            }
                        }
                        StateDecoder g = ((Board) TileMatchGame.game.screen).loadResource((byte) 0x0a, true);
                        Frame e = (Frame) g.getChild(12 + pageIndex);
                        bottomGroup.rowItems.sheet = e;
                        bottomGroup.invalidate();
                    }
                }
                if (animating) {
                    // Sets a[3] so that a[1] + a[3] + 14 equals 208 (a[1] = 40 gives a[3] = 154),
                    // and gives the side view the same quad.
                    short[] a = TileMatchGame.copyQuad(pageView.getBounds());
                    a[3] = (short) (208 - (a[1] + 2 + 12));
                    pageView.setBoundsArray(a);
                    a[0] = (short) (a[0] + 0);
                    a[1] = (short) (a[1] + 0);
                    a[2] += 0;
                    a[3] += 0;
                    sideView.setBoundsArray(a);
                }
                // The test runs before elapsed grows, so with duration 200 and steps of 50 the end
                // comes on the step that sees elapsed 250.
                if (elapsed > duration) {
                    if (pageLoaded) {
                        if (mode == 0) {
                            sideView.setVisible(false);
                            ((Board) TileMatchGame.game.screen).pen.enabled = false;
                        }
                        duration = 0;
                        mode = -1;
                        pageLoaded = false;
                        updatePhase();
                        return;
                    }
                    // The panel and bottom group are in root only for animating modes; the layer
                    // is rewound, frozen and dropped, so the next mode 0 or 1 takes the page path.
                    if (animating) {
                        root.removeChild(panel);
                        root.removeChild(bottomGroup);
                    }
                    if (mode == 0) {
                        ((Board) TileMatchGame.game.screen).pen.enabled = false;
                    }
                    activeLayer.position = 0;
                    activeLayer.shown = true;
                    activeLayer = null;
                    duration = 0;
                    mode = -1;
                    updatePhase();
                    return;
                }
                elapsed += txt;
                return;
        }
    }
}
