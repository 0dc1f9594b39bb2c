/*
 * Drives the timed effects of an 8 by 8 board whose 64 cells are Slot objects indexed row * 8 +
 * col. The effects are a staggered layout sweep, per-cell path animations, direction hints, a
 * selected cell with a cursor, and a ring of up to 21 floating labels. Starting an effect
 * activates cells into a layer and clears that layer's and the group's shown flag. Ending an
 * effect resets the layer, and restores the group's position and shown only when isBusy finds
 * nothing else running. onEvent counts down the idle, layout and label timers, and dispose tears
 * everything down.
 */
package unnamed;

final public class BoardAnimator extends ElementGroup {
    public CutsceneScene session;

    /**
     * 释放场景持有的全部资源。
     */
    public final void dispose() {
        // Ends the selection, the pending cell and the layout sweep first, because those calls
        // touch cells and layers that are nulled further down.
        deselect();
        cancelPending();
        stopLayout();
        ((Board) TileMatchGame.game.screen).hide(this, true);
        for (int i = 0; i < 64; i++) {
            if (cells[i] != null) {
                // Each cell is reset, unlinked from its owner in both directions and then emptied.
                cells[i].reset();
                Slot slot = cells[i];
                slot.owner.setOwner(null);
                slot.owner = null;
                slot.primaryTrack = null;
                slot.secondary = null;
                cells[i] = null;
            }
            if (emitters[i] != null) {
                emitters[i].setOwner(null);
                emitters[i] = null;
                // The emitter's sound has to leave hintLayer here, while hintLayer is still
                // referenced; it is removed and nulled further down.
                hintLayer.removeChild(cellSounds[i]);
                cellSounds[i] = null;
            }
        }
        if (rowMasks != null) {
            for (int i = 0; i < 8; i++) {
                rowMasks[i] = null;
            }
            rowMasks = null;
        }
        if (spriteLayer != null) {
            // spriteLayer is detached from the group, but it is still used to remove each label's
            // sound before the reference is dropped.
            removeChild(spriteLayer);
            for (int i = 0; i < 21; i++) {
                if (spriteActors[i] != null) {
                    spriteActors[i].setOwner(null);
                    spriteActors[i] = null;
                    spriteLayer.removeChild(sounds[i]);
                    sounds[i] = null;
                }
            }
            spriteLayer = null;
        }
        if (cellMasks != null) {
            for (int i = 0; i < 8; i++) {
                for (int k = 0; k < 8; k++) {
                    cellMasks[i][k] = null;
                }
            }
            for (int i = 0; i < 8; i++) {
                cellMasks[i] = null;
            }
            cellMasks = null;
        }
        for (int i = 0; i < 8; i++) {
            swapAnimations[i] = null;
        }
        boardState = null;
        if (backLayer != null) {
            removeChild(backLayer);
            backLayer = null;
        }
        pathBuf = null;
        dropSound = null;
        moveSound = null;
        cursor = null;
        if (tileLayer != null) {
            removeChild(tileLayer);
            tileLayer = null;
        }
        if (hintLayer != null) {
            removeChild(hintLayer);
            hintLayer = null;
        }
        if (dialogLayer != null) {
            removeChild(dialogLayer);
            dialogLayer = null;
        }
        if (selectLayer != null) {
            removeChild(selectLayer);
            selectLayer = null;
        }
        mask = null;
        scratch = null;
        moveBuffer = null;
        // An active session is reset before the reference to it is dropped.
        if (session != null) {
            session.reset();
            session = null;
        }
    }

    /**
     * 为格子启动路径动画，并记录最晚的结束时间。
     */
    public final void animateCell(int index, int column, int level, int order, boolean nested) {
        // Each level adds 150 ticks to the end time. level must be at least 1, because it indexes
        // the mask tables as level - 1.
        int base = 150 * level;
        int start;
        int end;
        short[] path;
        if (nested) {
            // Nested cells start after a fixed lead of 231 ticks and use the per-column path. For
            // example, order 1, column 2, level 1 gives start 298 and end 150 + 200 + 204 + 298 +
            // 60 = 912.
            start = order * 67 + 231;
            end = base + (200 + (column + 1) * 68 + start + 60);
            path = cellMasks[level - 1][column];
        } else {
            // Row cells are staggered by 68 per column and 67 per order. For example, column 2,
            // order 1, level 1 gives start 203 and end 353.
            start = column * 68 + order * 67 + 0;
            end = base + start;
            path = rowMasks[level - 1];
        }
        cells[index].activate(9, path, null);
        Slot slot = cells[index];
        // Keeps the earliest start a cell has been given, and the latest end across all cells, so
        // duration covers the whole batch until finishState or clearAll sets it to zero.
        if (start < slot.delay) {
            slot.delay = start;
        }
        if (end > duration) {
            duration = end;
        }
        cells[index].attachTo(tileLayer);
    }

    /**
     * 按每个格子的移动方向显示对应的方向提示。
     */
    public final void showDirections() {
        for (int i = 0; i < 64; i++) {
            // count serves as the vertical offset and pending as the horizontal one; a cell with
            // both at zero gets no hint.
            int dy = cells[i].count;
            int dx = cells[i].pending;
            if (dy != 0 || dx != 0) {
                int dir = -1;
                int absX = dx < 0 ? -dx : dx;
                int absY = dy < 0 ? -dy : dy;
                // Picks one of eight masks: 1 or 6 for mostly left or right, 0, 2, 5 or 7 for
                // exact diagonals, and otherwise 3 or 4 by the sign of dy. For example, dx = -2
                // and dy = -2 give 0, while dx = 1 and dy = 3 fall through to 4.
                if (dx < 0) {
                    if (absX > absY) {
                        dir = 1;
                    } else if (absX == absY) {
                        dir = dy < 0 ? 0 : 2;
                    }
                } else if (dx > 0) {
                    if (absX > absY) {
                        dir = 6;
                    } else if (absX == absY) {
                        dir = dy < 0 ? 5 : 7;
                    }
                }
                if (dir == -1) {
                    dir = dy < 0 ? 3 : 4;
                }
                // Hints run in mode 8 on selectLayer; finishState resets them for modes 9 and 10.
                if (cells[i].activate(8, colMasks[dir], null)) {
                    cells[i].attachTo(selectLayer);
                }
            }
        }
        selectLayer.shown = false;
    }

    /**
     * 逐格错开延迟，启动布局动画。
     */
    public final void startLayout() {
        int delay = 0;
        int rowDelay = 0;
        // A running sweep is ended first, so a restart does not stack onto it.
        if (dirty2) {
            stopLayout();
        }
        for (int row = 0; row < 8; row++) {
            // Cell (row, col) waits 25 * (row + col) ticks, so the sweep moves diagonally from the
            // top-left cell.
            delay = rowDelay;
            for (int col = 0; col < 8; col++) {
                int index = row * 8 + col;
                if (cells[index].activate(0, null, mask)) {
                    Slot slot = cells[index];
                    if (delay < slot.delay) {
                        slot.delay = delay;
                    }
                    cells[index].attachTo(dialogLayer);
                }
                delay += 25;
            }
            rowDelay += 25;
        }
        // After the loops delay is 375, which gives 600: the last cell's delay of 350 plus 250
        // ticks. onEvent counts this down and calls stopLayout when it reaches zero.
        remaining = delay + 250 - 25;
        dirty2 = true;
        dialogLayer.shown = false;
        shown = false;
    }

    public BoardAnimator() {
        sounds = new Waveform[21];
        spriteActors = new TextBox[21];
        colMasks = new short[8][];
        rowMasks = null;
        cellMasks = null;
        swapAnimations = new short[8][];
        cells = new Slot[64];
        // -1 marks that no origin, cell size, active or selected cell, or animation state has been
        // set yet.
        originY = -1;
        originX = -1;
        activeCell = -1;
        selectedCell = -1;
        cellSize = -1;
        pendingIndex = -1;
        animationState = -1;
        cellMasks = new short[8][8][];
        rowMasks = new short[8][];

    }

    /**
     * 结束布局动画。
     */
    private void stopLayout() {
        // Does nothing unless a sweep is running, so dispose, clearAll and startLayout can call it
        // unconditionally.
        if (dirty2) {
            dirty2 = false;
            dialogLayer.position = 0;
            dialogLayer.shown = true;
            // The group's own flags are restored only when no other effect is running.
            if (!isBusy()) {
                position = 0;
                shown = true;
            }
        }
    }

    /**
     * 激活一个格子。
     */
    final public void selectCell(int index) {
        // The cell becomes the active one only if activation succeeds. The cursor is placed 4
        // right of and 4 above the cell's owner, and onEvent deselects the cell after 3132 idle
        // ticks.
        if (cells[index].activate(1, null, pathBuf)) {
            cells[index].attachTo(backLayer);
            cursor.setPosition((short) (cells[index].owner.getX() + 4), (short) ((cells[index].owner.getY() - 4)));
            dropSound.setEnabled(true);
            dropSound.setEnabled(false);
            cursor.setVisible(true);
            backLayer.shown = false;
            activeCell = index;
            shown = false;
        }
    }

    /**
     * 反激活格子。
     */
    final public void deselect() {
        if (activeCell != -1) {
            // Resetting idleTicks gives the next selection a fresh timeout.
            idleTicks = 0;
            cursor.setVisible(false);
            cells[activeCell].reset();
            activeCell = -1;
            backLayer.position = 0;
            backLayer.shown = true;
            if (!isBusy()) {
                position = 0;
                shown = true;
            }
        }
    }

    /**
     * 在游戏场景中放置一个精灵。
     */
    final public void showPoints(int col, int row, int token) {
        // No label is shown once the game is over or silent.
        if (((Board) TileMatchGame.game.screen).game.gameOver || ((Board) TileMatchGame.game.screen).game.silent) {
            return;
        }
        // The 21 labels form a ring. The count wraps to 0 and the oldest entry is reused, with its
        // sound first removed from spriteLayer if it is still there.
        if (spriteCount >= 21) {
            spriteCount = 0;
        }
        if (spriteLayer.containsChild(sounds[spriteCount])) {
            spriteLayer.removeChild(sounds[spriteCount]);
        }
        spriteActors[spriteCount].setText(new ByteText(token));
        spriteActors[spriteCount].setPosition((short) (col * cellSize + originX), (short) (row * cellSize + originY));
        sounds[spriteCount].setEnabled(true);
        sounds[spriteCount].setEnabled(false);
        spriteLayer.addSlot(sounds[spriteCount], spriteLayer.position, 999);
        spriteLayer.shown = false;
        shown = false;
        spriteActors[spriteCount].setVisible(true);
        spriteCount++;
        // Each new label restarts the 999-tick timer, so all labels are cleared together 999 ticks
        // after the last one.
        spriteTimer = 999;
    }

    /**
     * 清除所有精灵。
     */
    final public void clearSprites() {
        // Resetting the count lets isBusy report idle again; only entries still in spriteLayer get
        // hidden.
        spriteCount = 0;
        for (int i = 0; i < 21; i++) {
            if (spriteLayer.containsChild(sounds[i])) {
                spriteLayer.removeChild(sounds[i]);
                spriteActors[i].setVisible(false);
            }
        }
        spriteLayer.position = 0;
        spriteLayer.shown = true;
        if (!isBusy()) {
            position = 0;
            shown = true;
        }
    }

    /**
     * 按模式重置格子。
     */
    final public void finishState(int index) {
        // Modes 0, 1 and 2 hand off to the matching stop method and return. Modes 9 and 10 restore
        // the three tile layers, and modes 3, 4, 5 and 7 restore dialogLayer and drop the session
        // with its two effects. Any other value goes straight to the shared cell reset.
        switch (index) {
        case 2:
            cancelPending();
            return;
        case 1:
            deselect();
            return;
        case 9:
        case 10:
            tileLayer.position = 0;
            tileLayer.shown = true;
            hintLayer.position = 0;
            hintLayer.shown = true;
            selectLayer.position = 0;
            selectLayer.shown = true;
            break;
        case 0:
            stopLayout();
            return;
        case 7:
        case 4:
        case 5:
        case 3:
            dialogLayer.position = 0;
            dialogLayer.shown = true;
            if (session != null) {
                dialogLayer.removeChild(pendingEffect);
                dialogLayer.removeChild(savedEffect);
                session.reset();
                session = null;
                pendingEffect = null;
                savedEffect = null;
            }
            break;
        }
        // These flags are set unconditionally here and cleared again below if isBusy still finds
        // work.
        position = 0;
        shown = true;
        int i = 0;
        while (i < 64) {
            if (cells[i].mode == index) {
                cells[i].reset();
            }
            // Modes 9 and 10 also clear every emitter sound and the mode-8 direction hints.
            if (index == 9 || index == 10) {
                hintLayer.removeChild(cellSounds[i]);
                emitters[i].setVisible(false);
                if (cells[i].mode == 8) {
                    cells[i].reset();
                }
            }
            i++;
        }
        animationState = -1;
        duration = 0;
        if (isBusy()) {
            shown = false;
        }
    }

    /**
     * 设置缩放倍数，负数表示缩小。
     */
    final public void setSpeed(int scale) {
        // The scale is 16.16 fixed point: 2 gives 2 << 16 = 131072, which is double, and -4 gives
        // 65536 / 4 = 16384, which is a quarter.
        if (scale > 0) {
            setScale(scale << 16);
        } else {
            setScale(65536 / -scale);
        }
    }

    /**
     * 取消待处理的操作。
     */
    public final void cancelPending() {
        // Acts only when a cell is pending, and also clears animationState, which isBusy checks.
        if (selectedCell != -1) {
            cells[selectedCell].reset();
            selectedCell = -1;
            animationState = -1;
            position = 0;
            shown = true;
            if (isBusy()) {
                shown = false;
            }
        }
    }

    /**
     * 重置给定索引处的单元格。
     */
    final public void closeCell(int index) {
        // Clears the active and selected indices first, so neither is left pointing at the cell
        // that is reset below.
        if (activeCell == index) {
            deselect();
        }
        if (selectedCell == index) {
            cancelPending();
        }
        cells[index].reset();
    }

    /**
     * 清除所有剩余的活动和选定的单元格。
     */
    final public void clearAll() {
        // Ends each tracked effect through its own method, then restores every layer and resets
        // all 64 cells whatever their mode.
        deselect();
        cancelPending();
        stopLayout();
        tileLayer.position = 0;
        tileLayer.shown = true;
        hintLayer.position = 0;
        hintLayer.shown = true;
        selectLayer.position = 0;
        selectLayer.shown = true;
        dialogLayer.position = 0;
        dialogLayer.shown = true;
        if (session != null) {
            dialogLayer.removeChild(pendingEffect);
            dialogLayer.removeChild(savedEffect);
            session.reset();
            session = null;
            pendingEffect = null;
            savedEffect = null;
        }
        for (int i = 0; i < 64; i++) {
            cells[i].reset();
        }
        animationState = -1;
        duration = 0;
        position = 0;
        shown = true;
    }

    private boolean isBusy() {
        // True while an animation state, an active cell, a layout sweep or a label is outstanding;
        // the methods that end effects check it before restoring the group's flags.
        return animationState != -1 || activeCell != -1 || dirty2 || spriteCount != 0;
    }

    final public void onEvent(int code, int deltaTicks) {
        super.onEvent(code, deltaTicks);
        if (activeCell != -1) {
            idleTicks += deltaTicks;
            // 261 * 12 = 3132 ticks without a new selection ends the current one.
            if (idleTicks >= 261*12) {
                deselect();
            }
        }
        // The layout and label timers each end their effect once they reach zero or below.
        if (dirty2) {
            remaining -= deltaTicks;
            if (remaining <= 0) {
                stopLayout();
            }
        }
        if (spriteCount > 0) {
            spriteTimer -= deltaTicks;
            if (spriteTimer <= 0) {
                clearSprites();
            }
        }
    }
    /**
     * Ticks counted since the active cell was selected.
     */
    public int idleTicks;
    public Animatable[] emitters = new Animatable[64];
    public SlotList tileLayer;
    public SlotList hintLayer;
    public ElementGroup backLayer;
    public SlotList spriteLayer;
    public SlotList dialogLayer;
    public ImageSprite cursor;
    public SlotList selectLayer;
    public int originX;
    public int originY;
    public int duration;
    /**
     * Ticks left in the layout sweep.
     */
    public int remaining;
    public int activeCell;
    public int selectedCell;
    public int cellSize;
    public short[] pathBuf;
    public Waveform dropSound;
    public Waveform moveSound;
    public Waveform[] sounds;
    public TextBox[] spriteActors;
    /**
     * Next ring index for showPoints; it stays nonzero from a label's display until clearSprites.
     */
    public int spriteCount;
    public int pendingIndex;
    public int spriteTimer;
    public int animationState;
    public DataRecord pendingEffect;
    public DataRecord savedEffect;
    public short[] mask;
    public short[] boardState;
    public short[] scratch;
    public short[] moveBuffer;
    public short[][] colMasks;
    public short[][] rowMasks;
    public short[][] swapAnimations;
    public short[][][] cellMasks;
    //Grid
    public Slot[] cells;
    public Waveform cellSounds[] = new Waveform[64];
    /**
     * True while the staggered layout sweep runs.
     */
    public boolean dirty2;
}
