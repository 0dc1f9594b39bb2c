/*
 * Runs an 8x8 match-three board: the cells array is the model, the BoardAnimator shows it, and the
 * state field together with the animator's current animation number drives play. Input flows
 * through selectCell, swapToward and trySwap. update waits for each animation to end and then
 * calls resolveSwap, continueCascade, resume or nextLevel, so flagging (matchAt, collectRun,
 * clearCell), removeCleared and dropTiles repeat until findHint decides whether a move remains,
 * and onNoMoves handles a stuck board. The Board screen reached through the static game context
 * supplies the level controller, sounds, resources and the GameScene that receives events. save
 * and the restoring branch of init must keep the same field order, and static helpers cover
 * keyframe tracks, CRC-32, a shared random generator, zero-terminated byte strings, record
 * storage, key mapping and screen switching.
 */
package unnamed;

import ca.jamdat.flight.J2MEApp;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class TileMatchGame {
    /**
     * Depth of the current cascade. update sets it to 1 right after a successful swap,
     * continueCascade raises it for each further wave of matches and zeroes it when the board
     * settles. Values 2, 3, 4 and 8 pick sounds or events.
     */
    public int chainCount;
    /**
     * Counts the runs scored since the last swap; resolveSwap resets it and so does a settling
     * board. It selects the combo bonus in matchScore and goes to the level controller with each
     * score.
     */
    public int comboCount;
    /**
     * Longest run length seen so far; saved and restored as a single byte.
     */
    public int longestRun;
    public static boolean framePending;
    public static String[][] textTable = (String[][]) null;
    public int score;
    /**
     * Cell indices of the pending swap, with the picked cell first. Both are -1 when no swap is
     * pending, and update relies on that to tell a failed swap from a successful one.
     */
    public int[] selectedCells;
    public static int[] keyValues;
    /**
     * Set when the board runs out of moves while the level controller is in state 1. It blocks a
     * second onNoMoves and is cleared when a new board is dealt.
     */
    public boolean endPending;
    public static boolean debugMode;
    public BoardAnimator board;
    public static NavigableContainer engine;
    /**
     * minColumn, maxColumn and maxRow bound the region that findMatches, removeCleared and
     * dropTiles scan. clearCell widens it around every flagged cell. minColumn 8 with maxColumn 0
     * is the empty region, for which those loops run zero times.
     */
    public int maxColumn;
    /**
     * Sum of update's delta values while the two-step alert (hintStage 0 and 1) is running.
     */
    public int elapsedTicks;
    /**
     * True while a saved game is being loaded. init reads the save file only when it is set, and
     * resume clears it after its first full pass.
     */
    public boolean restoring;
    public static J2MEApp appInstance;
    /**
     * Picks the save file through saveFileName and changes the rules: mode 1 ends the game when
     * moves run out, mode 2 hands the finished flag back to the level controller, and mode 3 skips
     * level advance and the cutscene bonus.
     */
    public int mode;
    public int lastState;
    public int cursorCell;
    /**
     * Passed unchanged as the flag to every sound and event call. update also requires it before a
     * nonzero level-controller state can trigger onNoMoves.
     */
    public boolean sound;
    /**
     * Counts runs, not cells: collectRun adds one per run found; saved as an int.
     */
    public int totalCleared;
    public static AppContext game;
    /**
     * While true, playSound does nothing; resume clears it.
     */
    public boolean silent;
    /**
     * While true, dropTiles refills every empty cell with color 3 instead of a random color.
     */
    public boolean uniformFill;
    public int minColumn;
    /**
     * 0 before the first deal, 1 while an animation runs and update waits for it to end, 2 while
     * waiting for a tile to be picked, 3 while a picked tile waits for a direction. update,
     * continueCascade and resume set 5, 7 and 8, and selectCell ignores those states.
     */
    public int state;
    /**
     * -1 is normal play. In mode 2 dropTiles moves nothing, and in mode 3 tiles fall without a
     * refill. Both modes keep the scan region and suppress onNoMoves when no move is left.
     */
    public int refillMode;
    /**
     * Longest run formed since the last reset. resolveSwap and continueCascade use it to choose
     * sound 6 (under four) or 7 (four or more).
     */
    public int matchLength;
    public int stage;
    public static Surface spriteCanvas;
    /**
     * Board generator for colors, seeded in init. It is kept apart from randomRange's app-wide
     * seed.
     */
    public RandomSource random;
    public static Object lock = new Object();
    // 8x8 board, row-major; -1 is empty, bit 8 marks a cell that is being cleared
    public int[] cells;
    public int maxRow;
    public int cellSize;
    /**
     * Alert stage for update: 0 and 1 advance at 1500 and 3000 summed ticks, and 2 is idle.
     */
    public int hintStage;
    public boolean tutorial;
    public static J2MEApp midlet;
    public boolean locked;
    /**
     * Ranges from 1 to 99 (nextLevel caps it); matchScore treats anything above 9 as 9.
     */
    public int level;
    /**
     * Cell that findHint chose to move, or -1. Picking or clearing that cell clears the animator's
     * hint display.
     */
    public int hintIndex;
    /**
     * Counts every cascade wave after the first; saved as an int.
     */
    public int cascadeCount;
    /**
     * Per-column height handed to animateCell. dealBoard sets 3, 6 ... 24, clearCell sets the step
     * distance, cycleCell sets 0, and continueCascade resets all of them to -1.
     */
    public int[] columnHeights = new int[8];
    public static ResourceLoader resources;
    /**
     * Set when a restored game has points but an incomplete board, so nextLevel advances the level
     * once before dealing.
     */
    public boolean levelUpPending;
    public boolean gameOver;

    static {
        debugMode = false;
        framePending = true;
        keyValues = new int[8];
    }

    /**
     * Called when no swap can form a run, and from update while the level controller reports a
     * nonzero state. gameOver and endPending turn later calls into no-ops until a deal or update
     * clears them. The controller state picks the outcome: 1 sets endPending and raises event 4, 2
     * ends the game and restarts update's alert timer, and anything else raises event 3 and ends
     * the game only in mode 1.
     */
    public final void onNoMoves() {
        if (!gameOver && !this.endPending) {
            Board frame = (Board) game.screen;
            GameScene screen = (GameScene) frame.focusNode;
            int status = frame.levelController.state;
            screen.triggerEvent(19, sound, -1);
            // State 1 stops selectCell from taking input, since it only acts in states 2 and 3.
            state = 1;
            if (status == 1) {
                this.endPending = true;
                screen.triggerEvent(4, sound, 3);
                return;
            }
            if (status == 2) {
                gameOver = true;
                // Restarting at stage 0 makes update call setAlerts at 1500 summed ticks and raise
                // event 5 at 3000.
                hintStage = 0;
                playSound(18, true);
                return;
            }
            // Mode 1 is the only mode where this branch ends the game.
            if (mode == 2) {
                frame.levelController.finished = true;
            }
            boolean over;
            if (mode == 1) {
                over = true;
            } else {
                over = false;
            }
            gameOver = over;
            screen.triggerEvent(3, sound, 5);
            return;
        }
    }

    /**
     * Mode 3 never advances. Other modes go up one level when the controller is in state 1 or a
     * restore asked for it, capped at 99 (99 stays 99), and reconfigure the controller for the new
     * level. A new board is dealt in every case.
     */
    private void nextLevel() {
        if (mode != 3) {
            LevelController stats = ((Board) game.screen).levelController;
            if (stats.state == 1 || levelUpPending) {
                levelUpPending = false;
                level++;
                if (level > 99) {
                    level = 99;
                }
                ((GameScene) ((Board) game.screen).focusNode).triggerEvent(6, sound, -1);
                stats.configure(mode, level);
            }
        }
        dealBoard();
    }

    /**
     * Starts a board-wide animation: 3 is the cutscene with its bonus, and 5 animates the current
     * tiles with random delays. Any other value does nothing. Both cases set state 1, so update
     * finishes the animation and reacts to its number.
     */
    public final void startAnimation(int which) {
        switch (which) {
            case 3:
                {
                    playSound(22, sound);
                    this.board.clearAll();
                    this.board.finishState(10);
                    BoardAnimator board = this.board;
                    StateDecoder pack = ((Board) game.screen).loadResource((byte) 15, true);
                    short[] keys = (short[]) pack.getChild(47);
                    short[] values = (short[]) pack.getChild(48);
                    board.pendingEffect = (DataRecord) pack.getChild(49);
                    board.savedEffect = (DataRecord) pack.getChild(50);
                    // The delay grows by 235 at the start of each row, so row r starts at
                    // 235*(r+1): row 0 at 235 and row 7 at 1880, which gives an end of 625+1880 =
                    // 2505.
                    int delay = 0;
                    for (int index = 0; index < 64; index++) {
                        if (index % 8 == 0) {
                            delay += 235;
                        }
                        if (board.cells[index].activate(3, keys, values)) {
                            Slot tile = board.cells[index];
                            // A tile that already had an earlier delay keeps it.
                            if (delay < tile.delay) {
                                tile.delay = delay;
                            }
                            board.cells[index].attachTo(board.dialogLayer);
                        }
                    }
                    // The duration only grows, so a longer animation already running is not cut
                    // short.
                    int end = 625 + delay;
                    if (end > board.duration) {
                        board.duration = end;
                    }
                    Board frame = (Board) game.screen;
                    GameScene screen = (GameScene) frame.focusNode;
                    // The cutscene node goes first among its parent's children and stays hidden
                    // while the two effects are attached to it.
                    board.session = new CutsceneScene(frame.detailLevel);
                    board.session.setOwner(screen.layer2);
                    Sprite3 effect = board.session;
                    effect.parent.addChildFirst(effect);
                    effect.invalidate();
                    board.session.setVisible(false);
                    board.pendingEffect.attach(board.session, 1);
                    board.savedEffect.attach(board.session, 5);
                    board.dialogLayer.addSlot(board.pendingEffect, 0, 32767);
                    board.dialogLayer.addSlot(board.savedEffect, 0, 32767);
                    board.dialogLayer.shown = false;
                    board.shown = false;
                    board.animationState = 3;
                    // The bonus is ten times a plain three-run at combo 1. matchScore(3,1) is
                    // 10*factor/2, so level 1 gives 10*10 = 100 and level 5 gives 30*10 = 300.
                    if (mode != 3) {
                        addScore(matchScore(3, 1) * 10);
                    }
                    state = 1;
                    ((GameScene) ((Board) game.screen).focusNode).triggerEvent(19, sound, -1);
                    state = 1;
                    return;
                }
            case 5:
                {
                    BoardAnimator board = this.board;
                    board.clearAll();
                    board.position = 0;
                    board.shown = true;
                    for (int row = 0; row < 8; row++) {
                        for (int col = 0; col < 8; col++) {
                            int index = row * 8 + col;
                            if (board.cells[index].activate(5, board.scratch, board.moveBuffer)) {
                                Slot tile = board.cells[index];
                                // Each tile gets its own start between 0 and 400 from the shared
                                // app-wide generator, so the board's RandomSource is not advanced.
                                short delay = randomRange((short) 0, (short) 400);
                                if (delay < tile.delay) {
                                    tile.delay = delay;
                                }
                                board.cells[index].attachTo(board.dialogLayer);
                            }
                        }
                    }
                    // The animation lasts at least 2199.
                    if (2199 > board.duration) {
                        board.duration = 2199;
                    }
                    board.dialogLayer.shown = false;
                    board.shown = false;
                    board.animationState = 5;
                    if (!((Board) game.screen).inputLocked) {
                        playSound(21, sound);
                    }
                    state = 1;
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Edits one cell. With color -1 it steps through -1, 0 ... 6 and back to -1 (6+1 = 7 becomes
     * -1, and -1+1 = 0); otherwise it sets the given color. The scan region is widened to the
     * whole board and the column's height is zeroed, so the next findMatches and dropTiles pass
     * covers the edit.
     */
    public final void cycleCell(int index, int color) {
        if (color == -1) {
            cells[index] = (cells[index] + 1) % 8;
            if (cells[index] == 7) {
                cells[index] = -1;
            }
        } else {
            cells[index] = color;
        }
        board.cells[index].setColor(cells[index]);
        maxColumn = 7;
        minColumn = 0;
        maxRow = 7;
        short col = copyPair(indexToCoords(index))[1];
        columnHeights[col] = 0;
    }

    // returns {row, column}
    public static short[] indexToCoords(int index) {
        // For example, index 19 gives column 3 and row (19-3)/8 = 2.
        short col = (short) (index % 8);
        return pair((short) ((index - col) / 8), col);
    }

    /**
     * Writes the game to the file named for the current mode. The field order must match the
     * restoring branch of init exactly. Most fields are cast to one byte, so larger values do not
     * survive; the four counters use writeInt and the controller progress fields use writeShort.
     */
    public final void save() {
        // While the cutscene animation (3) runs, the cells are wiped before writing, so the save
        // holds an empty board and init deals a new one on restore.
        if (board != null && board.animationState == 3) {
            clearBoard();
        }
        Board frame = (Board) game.screen;
        SaveFile file = new SaveFile(saveFileName((byte) mode), (byte) 1);
        int overFlag;
        if (gameOver) {
            overFlag = 1;
        } else {
            overFlag = 0;
        }
        file.buffer[0] = (byte) overFlag;
        file.write(file.buffer, 1);
        int lockedFlag;
        if (locked) {
            lockedFlag = 1;
        } else {
            lockedFlag = 0;
        }
        file.buffer[0] = (byte) lockedFlag;
        file.write(file.buffer, 1);
        file.buffer[0] = (byte) mode;
        file.write(file.buffer, 1);
        file.buffer[0] = (byte) hintIndex;
        file.write(file.buffer, 1);
        file.buffer[0] = (byte) level;
        file.write(file.buffer, 1);
        file.buffer[0] = (byte) longestRun;
        file.write(file.buffer, 1);
        file.buffer[0] = (byte) selectedCells[0];
        file.write(file.buffer, 1);
        file.buffer[0] = (byte) selectedCells[1];
        file.write(file.buffer, 1);
        for (int i = 0; i < 64; i++) {
            file.buffer[0] = (byte) cells[i];
            file.write(file.buffer, 1);
        }
        file.writeInt(comboCount);
        file.writeInt(totalCleared);
        file.writeInt(cascadeCount);
        file.writeInt(score);
        LevelController stats = frame.levelController;
        file.buffer[0] = (byte) stats.state;
        file.write(file.buffer, 1);
        file.buffer[0] = (byte) stats.pendingStep;
        file.write(file.buffer, 1);
        file.writeShort((short) stats.progress);
        file.writeShort((short) stats.trailDistance);
        file.writeShort((short) stats.stepCount);
        file.close();
    }

    /**
     * Returns the Board's playSound result, or false when silent is set or the selection sound is
     * held back.
     */
    private boolean playSound(int id, boolean flag) {
        // the selection sound stays quiet while a dialog is open
        if (!silent && (((GameScene) ((Board) game.screen).focusNode).messageTimer <= 0 || id != 10)) {
            return ((Board) game.screen).playSound(id, flag);
        }
        return false;
    }

    /**
     * Maps a resource kind to an id for languages 3, 4, 5, 7 and 8. Each language owns five ids:
     * kinds 1, 2, 4 and 28 each get their own, and any other kind gets the remaining one. For
     * example, language 4 gives 38 for kind 2 and 39 for kind 9. Other languages return -1.
     */
    public static byte localizedResource(byte kind) {
        int id;
        switch (((Board) game.screen).language) {
            case 3:
                if (kind == 1) {
                    id = 32;
                    break;
                }
                if (kind == 2) {
                    id = 33;
                    break;
                }
                if (kind == 4) {
                    id = 35;
                    break;
                }
                if (kind == 28) {
                    id = 36;
                    break;
                }
                id = 34;
                break;
            case 4:
                if (kind == 1) {
                    id = 37;
                    break;
                }
                if (kind == 2) {
                    id = 38;
                    break;
                }
                if (kind == 4) {
                    id = 40;
                    break;
                }
                if (kind == 28) {
                    id = 41;
                    break;
                }
                id = 39;
                break;
            case 5:
                if (kind == 1) {
                    id = 42;
                    break;
                }
                if (kind == 2) {
                    id = 43;
                    break;
                }
                if (kind == 4) {
                    id = 45;
                    break;
                }
                if (kind == 28) {
                    id = 46;
                    break;
                }
                id = 44;
                break;
            case 7:
                if (kind == 1) {
                    id = 1;
                    break;
                }
                if (kind == 2) {
                    id = 2;
                    break;
                }
                if (kind == 4) {
                    id = 4;
                    break;
                }
                if (kind == 28) {
                    id = 29;
                    break;
                }
                id = 3;
                break;
            case 8:
                if (kind == 1) {
                    id = 47;
                    break;
                }
                if (kind == 2) {
                    id = 48;
                    break;
                }
                if (kind == 4) {
                    id = 50;
                    break;
                }
                if (kind == 28) {
                    id = 51;
                    break;
                }
                id = 49;
                break;
            default:
                return -1;
        }
        return (byte) id;
    }

    // track layout: [0] key count, [1] channels, [2] value width, [3] shift, [5] loop key,
    // then the key times, then the packed values
    public static final void writeTrackEntry(int index, short keyTime, int[] values, short[] track) {
        // Stores key number index: its time goes at 6+index and its channel values are packed in
        // the data area after the key times. Each value in the caller's array is shifted in place
        // by the negated track[3] before packing, so the caller sees the changed values.
        track[6 + index] = keyTime;
        for (int i = 0; i < track[1]; i++) {
            values[i] >>= -track[3];
        }
        int base = 6 + track[0];
        short width = track[2];
        // The position is counted in bytes: width (bytes per value) times channels per key. Widths
        // 2 and 4 halve it into a short index after base. For example, width 4 with two channels
        // at key 3 gives 24 bytes, which is short base+12, with two shorts per value.
        int pos = index * (width * track[1]);
        if (width > 1) {
            pos = (pos >> 1) + base;
        }
        for (int i = 0; i < track[1]; i++) {
            int value = values[i];
            if (width == 4) {
                track[pos++] = (short) (value >> 16);
                track[pos] = (short) value;
            } else if (width == 2) {
                track[pos] = (short) value;
            } else {
                // Width 1 packs two bytes per short. Even byte positions go in the high byte and
                // odd ones in the low byte, and the mask keeps the other half untouched.
                int slot = base + (pos >> 1);
                track[slot] = (short) (track[slot] & 255 << ((pos & 1) << 3) | (value & 0xff) << ((~pos & 1) << 3));
            }
            pos++;
        }
    }

    /**
     * Reads key number index into out from offset, using the layout writeTrackEntry writes. An
     * index before the first key gives the last key when track[5] is nonzero, else the first. An
     * index past the end gives the first key when track[5] is nonzero, else the last. Width 4
     * values are rebuilt from a high and a low short; width 2 and width 1 values are
     * sign-extended.
     */
    public static void readTrackEntry(int index, int[] out, int offset, short[] track) {
        short count = track[0];
        short width = track[2];
        short channels = track[1];
        int base = 6 + count;
        int key = index;
        short keyCount = track[0];
        if (index < 0) {
            if (track[5] != 0) {
                key = keyCount - 1;
            } else {
                key = 0;
            }
        } else if (index >= keyCount) {
            if (track[5] != 0) {
                key = 0;
            } else {
                key = keyCount - 1;
            }
        }
        int pos = key * width * channels;
        if (width > 1) {
            pos = (pos >> 1) + base;
        }
        for (int i = 0; i < channels; i++) {
            int value;
            if (width == 4) {
                value = track[pos++] << 16 | track[pos] & 0xffff;
            } else if (width == 2) {
                value = track[pos];
            } else {
                value = (byte) (track[base + (pos >> 1)] >> ((~pos & 1) << 3));
            }
            pos++;
            out[i + offset] = value;
        }
    }

    // binary search for the last key whose time is not after the given time
    public static int findKey(int time, short[] track) {
        // Take key times 0, 10, 20, 30 and time 25. Probing mid 2 (20 < 25) sets low 2 and mid 3;
        // then 30 > 25 sets high 2, so the loop ends and 2 is returned. A time equal to a probed
        // key returns that key at once, and with one key the loop is skipped.
        int mid = track[0] >> 1;
        int high = track[0] - 1;
        int low = 0;
        while (high != low) {
            short keyTime = track[6 + mid];
            if (keyTime < time) {
                low = mid;
                int step = high - mid >> 1;
                if (step <= 0) {
                    step = 1;
                }
                mid += step;
                continue;
            }
            if (keyTime <= time) {
                return mid;
            }
            high = mid - 1;
            mid = high - (high - low >> 1);
        }
        // A time before the first key returns -1 unless track[5] is nonzero. In that case the
        // search repeats with track[5] used as the time.
        if (low == 0 && track[6] > time) {
            if (track[5] != 0) {
                return findKey(track[5], track);
            }
            return -1;
        }
        return low;
    }

    /**
     * Reflected CRC-32 with polynomial 0xEDB88320 and 0xFFFFFFFF as both initial and final value,
     * computed over length bytes from offset. The 256-entry table is rebuilt on every call, and
     * the result sits in the low 32 bits of the long.
     */
    public static long crc32(byte[] data, int offset, int length) {
        long[] table = new long[256];
        for (int n = 0; n < 256; n++) {
            long c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1L) != 0L) {
                    c = 0xedb88320L ^ c >> 1;
                } else {
                    c >>= 1;
                }
            }
            table[n] = c;
        }
        long crc = 4294967295L;
        for (int i = offset; i < length + offset; i++) {
            // The signed byte is sign-extended in the xor, but & 0xff keeps only its low eight
            // bits for the table index.
            crc = table[(int) (crc ^ data[i]) & 0xff] ^ crc >> 8;
        }
        return crc ^ 0xffffffffL;
    }

    /**
     * Walks source and target up their parent chains until they are the same node. Each
     * source-side node on the way gets -128 with 0, and each target-side node gets -128 with 1.
     * distance is target depth minus source depth: positive climbs only the target, negative only
     * the source, and zero climbs both each step. Source events fire before the recursion, deepest
     * first; target events fire after it returns, so they arrive top-down ending at the original
     * target.
     */
    public static void propagate(Sprite3 source, Sprite3 target, int distance) {
        if (source == target) {
            return;
        }
        int remaining = distance;
        Sprite3 pending = null;
        if (distance <= 0) {
            source.dispatch(source, -128, 0);
            source = source.parent;
            remaining = distance + 1;
        }
        if (distance >= 0) {
            pending = target;
            target = target.parent;
            remaining--;
        }
        propagate(source, target, remaining);
        if (pending != null) {
            pending.dispatch(pending, -128, 1);
        }
    }

    public static short[] copyQuad(short[] values) {
        short[] copy = new short[4];
        copy[0] = values[0];
        copy[1] = values[1];
        copy[2] = values[2];
        copy[3] = values[3];
        return copy;
    }

    /**
     * Converts the bytes up to the first zero. Each byte is widened with its sign, so only values
     * 0..127 become the same character.
     */
    public static String toJavaString(ByteText text) {
        char[] chars = new char[strlen(text.bytes)];
        for (int i = 0; i < strlen(text.bytes); i++) {
            chars[i] = (char) text.bytes[i];
        }
        return new String(chars);
    }

    /**
     * Changes ASCII a..z in place up to the terminator; every other byte is left as it is.
     */
    public static void toUpperCase(ByteText text) {
        int length = strlen(text.bytes);
        for (int i = 0; i < length; i++) {
            byte ch = text.bytes[i];
            if (ch >= 97 && ch <= 122) {
                text.bytes[i] = (byte) (ch - 32);
            }
        }
    }

    /**
     * With event -2 the screen is pushed: the current focus becomes its previous, so closeScreen
     * can return to it. Other events keep the current focus. The transition goes into pressed
     * before the frame is made current, and then the screen receives event -118.
     */
    public static void showScreen(byte transition, FocusNode screen, int event) {
        NavigableContainer frame = game.screen;
        if (event == -2) {
            screen.previous = frame.focusNode;
            frame.focusNode = screen;
        }
        frame.pressed = transition;
        game.screen.setCurrent(frame);
        screen.dispatch(frame.focusNode, -118, event);
    }

    /**
     * Returns to the previous screen with transition 1. When there is none, it clears the focus
     * and detaches the current screen.
     */
    public static void closeScreen(int event) {
        NavigableContainer frame = game.screen;
        FocusNode current = frame.focusNode;
        FocusNode previous = current.previous;
        if (previous != null) {
            showScreen((byte) 1, previous, event);
            return;
        }
        game.screen.setCurrent(frame);
        frame.focusNode = null;
        current.setOwner(null);
    }

    // linear congruential generator shared through the app context
    public static short randomRange(short min, short max) {
        // Equal bounds return min without advancing the seed. Otherwise the seed becomes
        // seed*214013+2531011 (int overflow wraps), and bits 16..30 taken modulo the span give the
        // offset; bounds 0 and 1 yield 0 or 1.
        if (max == min) {
            return min;
        }
        AppContext context = game;
        int next = game.randomSeed * 214013 + 2531011;
        context.randomSeed = next;
        return (short) (min + (next >> 16 & 0x7fff) % (max - min + 1));
    }

    /**
     * The size is six header shorts, one time per key, and the packed values rounded up to whole
     * shorts. For example, 4 keys of width 2 with 3 channels need 24 bytes = 12 shorts, so the
     * size is 6+4+12 = 22. track[5] starts at 0, so the track does not loop.
     */
    public static short[] createTrack(short keys, byte width, byte shift, byte channels) {
        short[] track = new short[(keys * width * channels + 1 >> 1) + (6 + keys)];
        track[0] = keys;
        track[2] = (short) width;
        track[3] = (short) shift;
        track[1] = (short) channels;
        track[4] = 1;
        track[5] = 0;
        return track;
    }

    /**
     * Centers an item of the given width in areaWidth. The up arrow goes 13 left of the item's
     * start and the down arrow 4 past its end, both moved by offset; area 176, width 60 and offset
     * 0 give x 45 and 122. Both arrows keep their y. Returns width+26.
     */
    public static int layoutArrows(SelectionList menu, int width, int areaWidth, int offset) {
        Sprite3 left = menu.upArrow;
        int leftX = (areaWidth - width) / 2 - 9 - 4 + offset;
        int rightX = leftX + width + 9 + 8;
        left.setPosition((short) leftX, left.y);
        Sprite3 right = menu.downArrow;
        right.setPosition((short) rightX, right.y);
        return width + 26;
    }

    /**
     * A write deletes the store first, so the new record replaces earlier ones; a length of -1
     * stores all of data. A read returns the record whose id is one below the next id, the last
     * one added. Any RecordStoreException, including a missing store on read, is swallowed and the
     * passed-in data comes back unchanged. The store is closed whenever it was opened.
     */
    public static byte[] storeRecord(ByteText name, byte[] data, int length, boolean write) {
        String storeName = toJavaString(name);
        if (write) {
            try {
                RecordStore.deleteRecordStore(storeName);
            } catch (RecordStoreException e) {}
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, write);
            if (write) {
                if (length == -1) {
                    length = data.length;
                }
                store.addRecord(data, 0, length);
            } else {
                data = store.getRecord(store.getNextRecordID() - 1);
            }
        } catch (RecordStoreException e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {}
            }
        }
        return data;
    }

    /**
     * Digit codes 48..57 become 6..15 (53 gives 11), 42 gives 17, 35 gives 16 and -12 gives 2.
     * Codes 1, 2, 5, 6, 8, -9996 and -9997 give 18, 20, 21, 19, 22, 22 and 23. Anything else gives
     * 0.
     */
    public static int mapKey(int keyCode) {
        switch (keyCode) {
            case -9997:
                return 23;
            case -9996:
                return 22;
            case 1:
                return 18;
            case 2:
                return 20;
            case 5:
                return 21;
            case 6:
                return 19;
            case 8:
                return 22;
            default:
                if (keyCode == 42) {
                    return 17;
                }
                if (keyCode == 35) {
                    return 16;
                }
                if (keyCode >= 48 && keyCode <= 57) {
                    return keyCode - 48 + 6;
                }
                if (keyCode == -12) {
                    return 2;
                }
                return 0;
        }
    }

    // writes the digits right-aligned before index 15 and returns where they start
    public static int formatInt(byte[] digits, int value) {
        // Needs a buffer of at least 16 bytes; index 15 gets the terminator. For -42 it writes '2'
        // at 14, '4' at 13 and '-' at 12, then returns 12. Zero writes a single '0' at 14.
        int negative = 0;
        if (value < 0) {
            negative = 1;
            value = -value;
        }
        int pos = 15;
        digits[15] = 0;
        do {
            pos--;
            digits[pos] = (byte) (48 + value % 10);
            value /= 10;
        } while (value != 0);
        if (negative != 0) {
            pos--;
            digits[pos] = 45;
        }
        return pos;
    }

    /**
     * Pixel width of the widest first-child text among the menu items, or 0 for an empty menu.
     */
    public static int widestItem(SelectionList menu) {
        int widest = 0;
        for (int i = 0; i < menu.itemCount; i++) {
            TextBox item = (TextBox) menu.getItem2(i).getChildAt(0);
            int width = item.font.stringWidth(item.text);
            if (width > widest) {
                widest = width;
            }
        }
        return widest;
    }

    /**
     * Edges are inclusive, so rectangles that only touch count: x1 0 with width 10 meets x2 10.
     */
    public static boolean rectsIntersect(short x1, short y1, short w1, short h1, short x2, short y2, short w2, short h2) {
        if (x2 + w2 >= x1 && y2 + h2 >= y1 && x1 + w1 >= x2 && y1 + h1 >= y2) {
            return true;
        }
        return false;
    }

    /**
     * Copies at most max bytes and stops after copying a zero. If no zero appears within max, dest
     * gets no terminator.
     */
    public static void copyString(byte[] dest, byte[] src, int destOffset, int srcOffset, int max) {
        for (int i = 0; i < max; i++) {
            dest[destOffset + i] = src[srcOffset + i];
            if (src[srcOffset + i] == 0) {
                return;
            }
        }
    }

    /**
     * Each char goes out as two bytes, high byte first: "A" at offset 0 writes 0 and 65 and
     * returns 2, the offset just past the data.
     */
    public static int writeChars(String text, byte[] out, int offset) {
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char charAt = text.charAt(i);
            out[offset] = (byte) (charAt >>> 8);
            int next = offset + 1;
            offset = next + 1;
            out[next] = (byte) (charAt & 0xff);
        }
        return offset;
    }

    /**
     * Slots 0, 1 and 2 get their own names. save and init pass the mode here, so each mode keeps a
     * separate file. Any other slot gives an empty name.
     */
    public static ByteText saveFileName(byte slot) {
        ByteText name = new ByteText(new ByteText());
        switch (slot) {
            case 0:
                {
                    name.append(toByteString("app.bin"));
                    break;
                }
            case 1:
                {
                    name.append(toByteString("n.bin"));
                    break;
                }
            case 2:
                {
                    name.append(toByteString("t.bin"));
                    break;
                }
            default:
                break;
        }
        return name;
    }

    /**
     * Returns -1 or +1. Direction 2, directions 1 and 3 when horizontal, and directions 0 and 4
     * when not horizontal get a random sign from randomRange. Otherwise directions 0 and 1 give -1
     * and the rest +1; horizontal with 0 gives -1, and vertical with 3 gives +1.
     */
    public static int pickSign(int direction, boolean horizontal) {
        if (direction != 2 && (!horizontal || direction != 1 && direction != 3) && (horizontal || direction != 4 && direction != 0)) {
            if (direction != 0 && direction != 1) {
                return 1;
            }
            return -1;
        }
        if (randomRange((short) 0, (short) 1) == 0) {
            return -1;
        }
        return 1;
    }

    public static short[] quad(short first, short second, short third, short fourth) {
        short[] values = new short[4];
        values[0] = first;
        values[1] = second;
        values[2] = third;
        values[3] = fourth;
        return values;
    }

    /**
     * Values are narrowed to short without range checks.
     */
    public static short[] triple(int first, int second, int third) {
        short[] values = new short[3];
        values[0] = (short) first;
        values[1] = (short) second;
        values[2] = (short) third;
        return values;
    }

    /**
     * The code is searched in the dash-separated list, where each entry takes three characters, so
     * index/3 is the entry's position and the result is 3 plus that position. "fr" at 6 gives 5,
     * and "en" gives 3. A code that is not found gives 1, and a partial match such as "n" counts
     * as the entry it falls in.
     */
    public static byte languageCode(String code) {
        code = code.toLowerCase();
        int indexOf = new String("en-es-fr-da-de-it-pt-nl-zh-ja-no-sv-fi-sc-tc").indexOf(code);
        if (indexOf == -1) {
            return 1;
        }
        return (byte) (3 + indexOf / 3);
    }

    public static short[] copyPair(short[] values) {
        short[] copy = new short[2];
        copy[0] = values[0];
        copy[1] = values[1];
        return copy;
    }

    public static ByteText charString(byte ch) {
        byte[] bytes = new byte[2];
        bytes[0] = ch;
        bytes[1] = 0;
        return new ByteText(bytes);
    }

    /**
     * Alignment 0 gives 0, 1 centers using half the spare room, and any other value aligns to the
     * end. Size 100 with content 40 gives 30 for 1 and 60 for 2; the offset is negative when
     * content exceeds size.
     */
    public static short alignOffset(byte align, short size, short content) {
        short offset = 0;
        if (align != 0) {
            offset = (short) (size - content);
            if (align == 1) {
                offset >>= 1;
            }
        }
        return offset;
    }

    public static int[] newIntArray(int size) {
        int[] values = new int[size];
        for (int i = 0; i < size; i++) {
            values[i] = 0;
        }
        return values;
    }

    /**
     * When the app context has no store, each call returns a new one that is not kept there.
     */
    public static DataStore getDataStore() {
        DataStore store = game.dataStore;
        if (store == null) {
            return new DataStore();
        }
        return store;
    }

    public static short[] pair(short first, short second) {
        short[] values = new short[2];
        values[0] = first;
        values[1] = second;
        return values;
    }

    /**
     * The bytes come from String.getBytes in the platform's default encoding.
     */
    public static ByteText toByteString(String text) {
        byte[] bytes = text.getBytes();
        ByteText result = new ByteText();
        result.copyFrom(bytes, 0, bytes.length);
        return result;
    }

    /**
     * Counts bytes up to the first zero; an array with no zero throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int strlen(byte[] bytes) {
        int i;
        for (i = 0; bytes[i] != 0; i++) {}
        return i;
    }

    /**
     * Builds the animator's layers and then starts a new game or loads the save file. The board
     * field must be set before this call, because it is used immediately. The layers are added in
     * a fixed order: three 64-slot lists, a group holding dropSound and moveSound, a 42-slot list
     * and a 130-slot list.
     */
    public final void init() {
        LevelController stats = ((Board) game.screen).levelController;
        BoardAnimator board = this.board;
        ((Board) game.screen).show(board, true);
        board.position = 0;
        board.shown = true;
        board.tileLayer = new SlotList(64);
        board.addChild(board.tileLayer);
        ElementGroup dropGroup = board.tileLayer;
        dropGroup.position = 0;
        dropGroup.shown = true;
        board.hintLayer = new SlotList(64);
        board.addChild(board.hintLayer);
        ElementGroup clearGroup = board.hintLayer;
        clearGroup.position = 0;
        clearGroup.shown = true;
        board.selectLayer = new SlotList(64);
        board.addChild(board.selectLayer);
        ElementGroup effectGroup = board.selectLayer;
        effectGroup.position = 0;
        effectGroup.shown = true;
        board.backLayer = new ElementGroup();
        board.addChild(board.backLayer);
        board.backLayer.addChild(board.dropSound);
        board.backLayer.addChild(board.moveSound);
        ElementGroup layerGroup = board.backLayer;
        layerGroup.position = 0;
        layerGroup.shown = true;
        board.spriteLayer = new SlotList(42);
        board.addChild(board.spriteLayer);
        ElementGroup scoreGroup = board.spriteLayer;
        scoreGroup.position = 0;
        scoreGroup.shown = true;
        board.dialogLayer = new SlotList(130);
        board.addChild(board.dialogLayer);
        ElementGroup timeline = board.dialogLayer;
        timeline.position = 0;
        timeline.shown = true;
        // A new game seeds the board generator: the tutorial always uses 12345, and other games
        // draw a seed from the shared generator. The controller is configured for level 1 while
        // finished is briefly cleared.
        if (state == 0) {
            short seed;
            if (tutorial) {
                seed = 12345;
            } else {
                seed = randomRange((short) 0, (short) 32767);
            }
            random.seed = seed;
            stats.finished = false;
            stats.configure(mode, 1);
            stats.finished = true;
        }
        // Fields are read in exactly the order save writes them. The controller is configured for
        // the restored mode and level before its saved fields overwrite the defaults.
        if (restoring) {
            Board frame = (Board) game.screen;
            SaveFile file = new SaveFile(saveFileName((byte) mode), (byte) 0);
            boolean over;
            if (file.readByte() == 1) {
                over = true;
            } else {
                over = false;
            }
            gameOver = over;
            boolean lockedFlag;
            if (file.readByte() == 1) {
                lockedFlag = true;
            } else {
                lockedFlag = false;
            }
            locked = lockedFlag;
            mode = file.readByte();
            hintIndex = file.readByte();
            level = file.readByte();
            longestRun = file.readByte();
            selectedCells[0] = file.readByte();
            selectedCells[1] = file.readByte();
            for (int i = 0; i < 64; i++) {
                cells[i] = file.readByte();
            }
            comboCount = file.readInt();
            totalCleared = file.readInt();
            cascadeCount = file.readInt();
            score = file.readInt();
            frame.levelController.configure(mode, level);
            LevelController restored = frame.levelController;
            restored.state = file.readByte();
            restored.pendingStep = file.readByte();
            restored.progress = file.readShort();
            restored.trailDistance = file.readShort();
            restored.stepCount = file.readShort();
            // A controller restored in state 1 is marked as having already raised its alert.
            if (restored.state == 1) {
                restored.alertFired = true;
            }
            frame.levelController.finished = false;
            frame.levelController.applyScore(0, true, 0);
            frame.levelController.finished = true;
            file.close();
            // A board with any empty cell, such as one saved during the cutscene, is replaced by a
            // new deal. Points already scored also advance the level once.
            if (!isBoardFull()) {
                if (score > 0) {
                    levelUpPending = true;
                }
                nextLevel();
            }
        }
        // Copies the model colors onto the tile sprites, which a full restored board needs because
        // no deal ran.
        stats.refreshState();
        refreshTiles();
    }

    /**
     * If the cutscene was running, its cells are wiped and the frame's effects cleared before
     * disposal. board is null afterwards, so methods that use it must wait until a new animator is
     * assigned.
     */
    public final void destroy() {
        if (board != null) {
            if (board.animationState == 3) {
                clearBoard();
                Board frame = (Board) game.screen;
                frame.started = false;
                frame.pen.clear();
            }
            board.dispose();
        }
        board = null;
    }

    /**
     * Sets defaults only; the animator is assigned separately and init must follow. A new game
     * gets the tutorial when the Board says the mode needs one. Every cell starts empty, nothing
     * is selected, and minColumn 8 leaves the scan region empty.
     */
    public TileMatchGame(int mode, boolean sound, boolean restoring) {
        cells = new int[64];
        selectedCells = new int[2];
        hintIndex = -1;
        minColumn = 8;
        level = 1;
        this.mode = mode;
        cellSize = 19;
        stage = 3;
        this.restoring = restoring;
        boolean tutorialMode;
        if (((Board) game.screen).needsTutorial(mode) && !restoring) {
            tutorialMode = true;
        } else {
            tutorialMode = false;
        }
        tutorial = tutorialMode;
        state = 0;
        this.refillMode = -1;
        hintStage = 2;
        this.sound = sound;
        lastState = -1;
        cursorCell = -1;
        random = new RandomSource();
        selectedCells[0] = -1;
        selectedCells[1] = -1;
        for (int i = 0; i < 8; i++) {
            columnHeights[i] = -1;
        }
        for (int i = 0; i < 64; i++) {
            cells[i] = -1;
        }
    }

    /**
     * Called each frame with the elapsed delta. In state 1 it runs the alert timer and, once the
     * animator's position reaches its duration, finishes the current animation and acts on its
     * number. Outside state 1, a nonzero controller state leads to onNoMoves when sound is set and
     * no tutorial runs.
     */
    public final void update(int delta) {
        Board frame = (Board) game.screen;
        LevelController stats = frame.levelController;
        GameScene screen = (GameScene) frame.focusNode;
        if (state == 1) {
            if (hintStage != 2) {
                elapsedTicks += delta;
                if (elapsedTicks >= 1500 && hintStage == 0) {
                    stats.setAlerts(false, true, false);
                    hintStage = 1;
                } else if (elapsedTicks >= 3000 && hintStage == 1) {
                    screen.triggerEvent(5, sound, 5);
                    elapsedTicks = 0;
                    hintStage = 2;
                }
            }
            BoardAnimator board = this.board;
            if (board.position >= board.duration) {
                int finished = this.board.animationState;
                this.board.finishState(finished);
                // After a swap animation (12 horizontal, 11 vertical), differing indices mean
                // trySwap found a match, since swapToward resets both to -1 on failure. So the
                // runs are cleared and the chain starts at 1, while a bounced swap just returns to
                // waiting for input.
                if (finished == 12 || finished == 11) {
                    if (selectedCells[0] != selectedCells[1]) {
                        resolveSwap();
                        chainCount = 1;
                    } else {
                        state = 2;
                    }
                    selectedCells[0] = -1;
                    selectedCells[1] = -1;
                    return;
                }
                // A finished fall checks for runs made by the falling tiles.
                if (finished == 9) {
                    continueCascade(true);
                    return;
                }
                if (finished == 10) {
                    this.board.finishState(9);
                    continueCascade(false);
                    return;
                }
                // The deal has ended. Speed returns to 1 from dealBoard's 2, event 0 fires only
                // while the score is still 0, and resume checks the new board for moves.
                if (finished == 4) {
                    this.board.finishState(9);
                    this.board.setSpeed(1);
                    if (score == 0) {
                        screen.triggerEvent(0, sound, -1);
                    }
                    screen.triggerEvent(18, sound, -1);
                    state = 2;
                    resume();
                    if (mode == 2 && !tutorial) {
                        stats.finished = false;
                        return;
                    }
                } else {
                    if (finished == 7) {
                        clearBoard();
                        state = 5;
                        return;
                    }
                    // Animation 3 is the cutscene and leads to the next level. After animation 5
                    // the game ends if gameOver is set; otherwise a new board is dealt.
                    if (finished == 5 || finished == 3) {
                        if (finished == 3) {
                            this.endPending = false;
                            nextLevel();
                            return;
                        }
                        if (gameOver) {
                            clearBoard();
                            screen.triggerEvent(16, sound, -1);
                            return;
                        }
                        dealBoard();
                        return;
                    }
                }
            }
        } else if (stats.state != 0 && sound && !tutorial) {
            onNoMoves();
        }
    }

    /**
     * Decides what the board needs next. Before the first deal (state 0 or 4, not restoring), it
     * shows the tutorial layout or deals. Otherwise, on an idle board with no end pending, it
     * replaces an incomplete board, looks for a move and resumes any pending swap or runs. On a
     * full board with an end pending, it raises the end events.
     */
    public final void resume() {
        silent = false;
        GameScene screen = (GameScene) ((Board) game.screen).focusNode;
        if (state != 0 && state != 4 || restoring) {
            // Taken when the board is not animating (state other than 1) and either mode 3 has
            // sound set or another mode has no end pending. It is also taken when state is 1 but
            // the animator holds no animation (-1) and no end is pending.
            if (state != 1 && (mode == 3 && sound || mode != 3 && !endPending) || state == 1 && board.animationState == -1 && !endPending) {
                if (!tutorial && !isBoardFull()) {
                    nextLevel();
                    return;
                }
                if (!tutorial) {
                    screen.triggerEvent(18, sound, -1);
                } else {
                    screen.startDemo();
                }
                // The whole board is scanned, because a restored or tutorial board has no recorded
                // changed region.
                minColumn = 0;
                maxColumn = 7;
                maxRow = 7;
                // Without a move, onNoMoves runs unless refillMode is 2 or 3.
                if (!findHint()) {
                    if (refillMode != 2) {
                        if (refillMode == 3) {
                            return;
                        }
                        onNoMoves();
                    }
                    return;
                }
                // A swap still pending from a restore is resolved now. Otherwise existing runs are
                // cleared and dropped, or play waits for input.
                if (selectedCells[0] != selectedCells[1]) {
                    resolveSwap();
                } else if (findMatches()) {
                    dropTiles(true);
                } else {
                    state = 2;
                }
                if (!tutorial) {
                    ((Board) game.screen).levelController.finished = false;
                }
                ((Board) game.screen).levelController.applyScore(0, true, 0);
                restoring = false;
                return;
            }
            // Reached when an end is pending or an animation is running; an incomplete board is
            // replaced at once.
            if (!isBoardFull()) {
                state = 1;
                nextLevel();
                endPending = false;
                return;
            }
            // A full board with an end pending raises events 19 and 4 again unless a deal is still
            // animating. State 8 keeps selectCell from taking input.
            if (endPending && board.animationState != 4) {
                ((Board) game.screen).levelController.finished = false;
                ((Board) game.screen).levelController.refreshState();
                screen.triggerEvent(19, sound, -1);
                screen.triggerEvent(4, sound, 3);
                state = 8;
            }
            return;
        }
        // The fixed tutorial layout appears at once. Animation number 4 makes update treat it like
        // a finished deal, which sets state 2 and calls resume again.
        if (tutorial) {
            fillBoard();
            board.animationState = 4;
            state = 1;
            return;
        }
        dealBoard();
    }

    private void fillBoard() {
        if (tutorial) {
            // fixed layout for the tutorial board
            int variant;
            // Variant 1 applies once the mode-1 tutorial is no longer needed and the mode is not
            // 1. It changes only cells 42 and 50, to 0 and 2 instead of 2 and 3.
            if (mode != 1 && !((Board) game.screen).needsTutorial(1)) {
                variant = 1;
            } else {
                variant = 0;
            }
            int sameVariant = variant;
            cells[0] = 0;
            cells[1] = 5;
            cells[2] = 2;
            cells[3] = 6;
            cells[4] = 1;
            cells[5] = 4;
            cells[6] = 4;
            cells[7] = 0;
            cells[8] = 0;
            cells[9] = 5;
            cells[10] = 2;
            cells[11] = 6;
            cells[12] = 0;
            cells[13] = 6;
            cells[14] = 4;
            cells[15] = 0;
            cells[16] = 1;
            cells[17] = 6;
            cells[18] = 4;
            cells[19] = 0;
            cells[20] = 0;
            cells[21] = 5;
            cells[22] = 2;
            cells[23] = 6;
            cells[24] = 0;
            cells[25] = 1;
            cells[26] = 4;
            cells[27] = 3;
            cells[28] = 1;
            cells[29] = 5;
            cells[30] = 2;
            cells[31] = 4;
            cells[32] = 1;
            cells[33] = 5;
            cells[34] = 0;
            cells[35] = 4;
            cells[36] = 0;
            cells[37] = 1;
            cells[38] = 4;
            cells[39] = 1;
            cells[40] = 0;
            cells[41] = 3;
            int[] layout = cells;
            int color42;
            if (variant != 0) {
                color42 = 0;
            } else {
                color42 = 2;
            }
            layout[42] = color42;
            cells[43] = 3;
            cells[44] = 1;
            cells[45] = 6;
            cells[46] = 4;
            cells[47] = 0;
            cells[48] = 1;
            cells[49] = 0;
            int[] layout2 = cells;
            int color50;
            if (sameVariant != 0) {
                color50 = 2;
            } else {
                color50 = 3;
            }
            layout2[50] = color50;
            cells[51] = 0;
            cells[52] = 2;
            cells[53] = 5;
            cells[54] = 2;
            cells[55] = 6;
            cells[56] = 2;
            cells[57] = 6;
            cells[58] = 4;
            cells[59] = 1;
            cells[60] = 6;
            cells[61] = 5;
            cells[62] = 2;
            cells[63] = 3;
            refreshTiles();
            return;
        }
        // random board without ready-made runs of three, repeated until a move exists
        do {
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++) {
                    int color;
                    // Starting from a random color, the color steps by one modulo 7 until it no
                    // longer completes three with the two cells above or the two to the left,
                    // which this pass has already filled. At most two colors are excluded, so the
                    // loop ends within three tries, and off-board cells read -1 and never block a
                    // color.
                    for (color = random.nextInRange((short) 0, (short) 6); color == cellAt(row - 2, col) && color == cellAt(row - 1, col)
                            || color == cellAt(row, col - 2) && color == cellAt(row, col - 1); color = (color + 1) % 7) {}
                    cells[row * 8 + col] = color;
                }
            }
        } while (!findHint());
        refreshTiles();
    }

    /**
     * Copies every model color, -1 included, onto its tile sprite.
     */
    private void refreshTiles() {
        for (int i = 0; i < 64; i++) {
            board.cells[i].setColor(cells[i]);
        }
    }

    // looks for a swap that makes a run of three and stores the cell to move in hintIndex
    public final boolean findHint() {
        // Each cell except the four corners is tried as the middle of a possible run. hintIndex is
        // reset for each tried cell, so it is -1 when nothing is found.
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                int found;
                check: {
                    if (row != 0 && row != 7 || col != 0 && col != 7) {
                        int index = row * 8 + col;
                        int color = cells[index];
                        if (color == -1) {
                            hintIndex = -1;
                            found = 0;
                        } else {
                            hintIndex = -1;
                            // Row-below pattern: one same-colored partner is needed on the left
                            // and one on the right, each in this row or the row below. A right
                            // partner in this row means the lower-left cell moves up; a left
                            // partner in this row means the lower-right cell moves up. Two lower
                            // partners mean this cell moves down. The cell swapped out must not be
                            // empty.
                            if (row != 7 && col != 0 && col != 7 && (cells[index - 1] == color || cells[index + 8 - 1] == color)
                                    && (cells[index + 1] == color || cells[index + 8 + 1] == color)) {
                                if (cells[index + 1] == color) {
                                    if (cells[index - 1] != -1) {
                                        hintIndex = index + 8 - 1;
                                        found = 1;
                                        break check;
                                    }
                                } else if (cells[index - 1] == color) {
                                    if (cells[index + 1] != -1) {
                                        hintIndex = index + 8 + 1;
                                        found = 1;
                                        break check;
                                    }
                                } else if (cells[index + 8] != -1) {
                                    hintIndex = index;
                                    found = 1;
                                    break check;
                                }
                            }
                            // The same pattern with the partners in the row above.
                            if (row != 0 && col != 0 && col != 7 && (cells[index - 1] == color || cells[index - 8 - 1] == color)
                                    && (cells[index + 1] == color || cells[index - 8 + 1] == color)) {
                                if (cells[index + 1] == color) {
                                    if (cells[index - 1] != -1) {
                                        hintIndex = index - 8 - 1;
                                        found = 1;
                                        break check;
                                    }
                                } else if (cells[index - 1] == color) {
                                    if (cells[index + 1] != -1) {
                                        hintIndex = index - 8 + 1;
                                        found = 1;
                                        break check;
                                    }
                                } else if (cells[index - 8] != -1) {
                                    hintIndex = index;
                                    found = 1;
                                    break check;
                                }
                            }
                            // Column version with partners above and below, in this column or the
                            // one to the right. Either a right-hand cell moves across, or this
                            // cell moves right.
                            if (col != 7 && row != 0 && row != 7 && (cells[index - 8] == color || cells[index - 8 + 1] == color)
                                    && (cells[index + 8] == color || cells[index + 8 + 1] == color)) {
                                if (cells[index + 8] == color) {
                                    if (cells[index - 8] != -1) {
                                        hintIndex = index - 8 + 1;
                                        found = 1;
                                        break check;
                                    }
                                } else if (cells[index - 8] == color) {
                                    if (cells[index + 8] != -1) {
                                        hintIndex = index + 8 + 1;
                                        found = 1;
                                        break check;
                                    }
                                } else if (cells[index + 1] != -1) {
                                    hintIndex = index;
                                    found = 1;
                                    break check;
                                }
                            }
                            // The same column pattern using the column to the left.
                            if (col != 0 && row != 0 && row != 7 && (cells[index - 8 - 1] == color || cells[index - 8] == color)
                                    && (cells[index + 8 - 1] == color || cells[index + 8] == color)) {
                                if (cells[index + 8] == color) {
                                    if (cells[index - 8] != -1) {
                                        hintIndex = index - 8 - 1;
                                        found = 1;
                                        break check;
                                    }
                                } else if (cells[index - 8] == color) {
                                    if (cells[index + 8] != -1) {
                                        hintIndex = index + 8 - 1;
                                        found = 1;
                                        break check;
                                    }
                                } else if (cells[index - 1] != -1) {
                                    hintIndex = index;
                                    found = 1;
                                    break check;
                                }
                            }
                            // Gap patterns: a same-colored cell two steps away, with this cell and
                            // its other neighbor matching, moves one step to close the gap. With
                            // colors c, x, c, c and this cell third, cell index-2 moves into
                            // index-1 and forms three.
                            if (col > 1 && col < 7 && cells[index - 2] == color && cells[index + 1] == color && cells[index - 1] != -1) {
                                hintIndex = index - 2;
                                found = 1;
                            } else if (col > 0 && col < 6 && cells[index - 1] == color && cells[index + 2] == color && cells[index + 1] != -1) {
                                hintIndex = index + 2;
                                found = 1;
                            } else if (row > 1 && row < 7 && cells[index - 16] == color && cells[index + 8] == color && cells[index - 8] != -1) {
                                hintIndex = index - 16;
                                found = 1;
                            } else if (row > 0 && row < 6 && cells[index - 8] == color && cells[index + 16] == color && cells[index + 8] != -1) {
                                hintIndex = index + 16;
                                found = 1;
                            } else {
                                found = 0;
                            }
                        }
                    } else {
                        found = 0;
                    }
                }
                if (found != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only states 2 and 3 react. In state 3 the press cancels the selection; in state 2 a
     * non-empty cell is picked, its selection animation starts and sound 10 plays. State 3 then
     * waits for swapToward.
     */
    public final void selectCell(int row, int col) {
        int index = row * 8 + col;
        if (state == 3) {
            this.board.cancelPending();
            state = 2;
            return;
        }
        if (state == 2) {
            if (cells[index] == -1) {
                return;
            }
            if (index == hintIndex) {
                this.board.deselect();
            }
            BoardAnimator board = this.board;
            board.cells[index].reset();
            board.cells[index].activate(2, null, board.boardState);
            board.cells[index].attachTo(board);
            board.animationState = 2;
            board.selectedCell = index;
            board.shown = false;
            playSound(10, sound);
            state = 3;
        }
    }

    /**
     * In state 3, tries to swap the picked cell with its neighbor in the key's direction: -20
     * right, -18 down, 18 up, 20 left. An off-board or empty neighbor, or any other key, starts
     * nothing and keeps state 3. The result tells whether a run formed. A bounced swap still
     * animates but returns false and clears the selection, which tells update to go back to
     * waiting.
     */
    public final boolean swapToward(int key, int row, int col) {
        boolean swapped = false;
        if (state == 3) {
            selectedCells[0] = row * 8 + col;
            switch (key) {
                case -20:
                    if (col < 7) {
                        selectedCells[1] = selectedCells[0] + 1;
                        if (cells[selectedCells[1]] == -1) {
                            swapped = false;
                            break;
                        }
                        swapped = trySwap();
                    }
                    break;
                case -18:
                    if (row < 7) {
                        selectedCells[1] = selectedCells[0] + 8;
                        if (cells[selectedCells[1]] == -1) {
                            swapped = false;
                            break;
                        }
                        swapped = trySwap();
                    }
                    break;
                case 18:
                    if (row > 0) {
                        selectedCells[1] = selectedCells[0] - 8;
                        if (cells[selectedCells[1]] == -1) {
                            swapped = false;
                            break;
                        }
                        swapped = trySwap();
                    }
                    break;
                case 20:
                    if (col > 0) {
                        selectedCells[1] = selectedCells[0] - 1;
                        if (cells[selectedCells[1]] == -1) {
                            swapped = false;
                            break;
                        }
                        swapped = trySwap();
                    }
                    break;
                default:
                    break;
            }
            if (!swapped) {
                selectedCells[0] = -1;
                selectedCells[1] = -1;
            }
        }
        return swapped;
    }

    /**
     * Swaps the model colors and keeps them only when either cell then forms a run; otherwise they
     * are swapped back and only the bounce animation plays. An index difference of 1 uses
     * horizontal animation 12, and a difference of 8 uses vertical 11. first and second are
     * ordered by index, so each animation pair starts from the left or upper cell.
     */
    private boolean trySwap() {
        // Zeroed so the sound resolveSwap picks reflects only this move's runs.
        matchLength = 0;
        int focus = selectedCells[0];
        int diff = selectedCells[0] - selectedCells[1];
        int distance = diff;
        if (diff < 0) {
            distance = -diff;
        }
        int animation;
        if (distance == 1) {
            animation = 12;
        } else {
            animation = 11;
        }
        int first;
        int second;
        if (selectedCells[0] < selectedCells[1]) {
            first = selectedCells[0];
            second = selectedCells[1];
        } else {
            first = selectedCells[1];
            second = selectedCells[0];
        }
        this.board.cancelPending();
        if (hintIndex == selectedCells[1]) {
            this.board.deselect();
        }
        int swap = cells[first];
        cells[first] = cells[second];
        cells[second] = swap;
        boolean matched;
        if (!formsMatch(first) && !formsMatch(second)) {
            matched = false;
        } else {
            matched = true;
        }
        if (matched) {
            this.board.cells[first].setColor(cells[first]);
            this.board.cells[second].setColor(cells[second]);
            focus = selectedCells[1];
            playSound(11, sound);
        } else {
            int restore = cells[first];
            cells[first] = cells[second];
            cells[second] = restore;
            playSound(12, sound);
        }
        // The moving tile's node goes last in its parent so it draws above its partner. After a
        // match that is the target cell, which now shows the picked color; after a bounce it is
        // the picked cell.
        Sprite3 node = this.board.cells[focus].owner;
        node.parent.addChildLast(node);
        node.invalidate();
        BoardAnimator board = this.board;
        int firstIndex = first;
        int secondIndex = second;
        int swapState = animation;
        if (matched) {
            if (animation == 12) {
                board.cells[first].activate(12, board.swapAnimations[1], null);
                board.cells[second].activate(12, board.swapAnimations[0], null);
            } else {
                board.cells[first].activate(11, board.swapAnimations[3], null);
                board.cells[second].activate(11, board.swapAnimations[2], null);
            }
            // A match lasts at least 200 and a bounce at least 400.
            if (200 > board.duration) {
                board.duration = 200;
            }
        } else {
            if (animation == 12) {
                board.cells[first].activate(12, board.swapAnimations[4], null);
                board.cells[second].activate(12, board.swapAnimations[5], null);
            } else {
                board.cells[first].activate(11, board.swapAnimations[6], null);
                board.cells[second].activate(11, board.swapAnimations[7], null);
            }
            if (400 > board.duration) {
                board.duration = 400;
            }
        }
        board.cells[firstIndex].attachTo(board);
        board.cells[secondIndex].attachTo(board);
        board.shown = false;
        board.animationState = swapState;
        state = 1;
        return matched;
    }

    /**
     * Empties both the model and every tile sprite.
     */
    private void clearBoard() {
        for (int i = 0; i < 64; i++) {
            cells[i] = -1;
            board.cells[i].setColor(-1);
        }
    }

    /**
     * Replaces the whole board with a new fill and a falling-in animation. Column i gets height
     * 3*(i+1): 3 for the first column and 24 for the last.
     */
    public final void dealBoard() {
        this.board.clearAll();
        columnHeights[0] = 3;
        for (int i = 1; i < 8; i++) {
            columnHeights[i] = columnHeights[i - 1] + 3;
        }
        fillBoard();
        // Index 0 is the top-left cell but gets 7 as its row argument. The argument drops by one
        // per row, so the bottom row gets 0, and every cell gets a distance of 8.
        int col = 0;
        int row = 7;
        for (int index = 0; index < 64; index++) {
            if (col == 8) {
                row--;
                col = 0;
            }
            this.board.animateCell(index, row, 8, columnHeights[col], true);
            col++;
        }
        BoardAnimator board = this.board;
        // The animation number ends as 4, so update handles a finished deal. The fall runs at
        // speed 2 until update resets it.
        board.animationState = 9;
        board.shown = false;
        board.tileLayer.shown = false;
        this.board.animationState = 9;
        this.board.setSpeed(2);
        this.board.animationState = 4;
        state = 1;
        playSound(4, sound);
        this.endPending = false;
    }

    /**
     * Scans the changed region, widened by one column on each side and one row below and clamped
     * to the board, from the bottom row up. minColumn 3, maxColumn 3 and maxRow 4 scan columns
     * 2..4 and rows 5..0. The bounds are fixed before matchAt widens the region, and removeCleared
     * then uses the widened one.
     */
    private boolean findMatches() {
        boolean found = false;
        int lastRowValue;
        if (maxRow + 1 >= 8) {
            lastRowValue = 7;
        } else {
            lastRowValue = maxRow + 1;
        }
        int lastRow = lastRowValue;
        int lastColValue;
        if (maxColumn + 1 >= 8) {
            lastColValue = 7;
        } else {
            lastColValue = maxColumn + 1;
        }
        int lastCol = lastColValue;
        int firstCol;
        if (minColumn - 1 < 0) {
            firstCol = 0;
        } else {
            firstCol = minColumn - 1;
        }
        for (int col = firstCol; col <= lastCol; col++) {
            for (int row = lastRow; row >= 0; row--) {
                if (matchAt(row, col)) {
                    found = true;
                }
            }
        }
        if (found) {
            removeCleared();
        }
        return found;
    }

    /**
     * Empties every flagged cell in the region. An empty cell (-1) also has that bit set and is
     * simply written as -1 again.
     */
    private void removeCleared() {
        for (int col = this.minColumn; col <= maxColumn; col++) {
            for (int row = maxRow; row >= 0; row--) {
                int index = row * 8 + col;
                if ((cells[index] & 8) != 0) {
                    cells[index] = -1;
                }
            }
        }
    }

    private boolean isBoardFull() {
        for (int i = 0; i < 64; i++) {
            if (cells[i] == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears runs after a successful swap. The combo count restarts and both cells are closed on
     * the animator. Runs through the target cell, then the picked cell, are flagged and scored,
     * and the longest run picks sound 6 or 7. Flagged cells are then emptied and dropTiles starts
     * the fall.
     */
    private void resolveSwap() {
        comboCount = 0;
        board.closeCell(selectedCells[0]);
        board.closeCell(selectedCells[1]);
        for (int i = 1; i >= 0; i--) {
            short[] coords = copyPair(indexToCoords(selectedCells[i]));
            short col = coords[1];
            matchAt(coords[0], col);
        }
        if (matchLength < 4) {
            playSound(6, this.sound);
        } else {
            playSound(7, this.sound);
        }
        matchLength = 0;
        removeCleared();
        dropTiles(true);
        if (((Board) game.screen).detailLevel != 3) {
            board.showDirections();
        }
    }

    /**
     * Flags and scores both the horizontal and the vertical run through the cell, so a crossing
     * scores twice. Empty and already flagged cells are skipped. When either run matched, the cell
     * itself is flagged through clearCell with step 0 and the clear animation (10) is set.
     */
    private boolean matchAt(int row, int col) {
        int color = cells[row * 8 + col];
        if (color != -1 && (color & 8) == 0) {
            boolean matched = false;
            if (collectRun(row, col, color, 2)) {
                matched = true;
            }
            if (collectRun(row, col, color, 3)) {
                matched = true;
            }
            if (matched) {
                clearCell(row, col, color, 0, 0, 0);
                BoardAnimator board = this.board;
                board.hintLayer.shown = false;
                board.shown = false;
                board.animationState = 10;
            }
            return matched;
        }
        return false;
    }

    // axis 2 is horizontal, 3 is vertical
    private boolean collectRun(int row, int col, int color, int axis) {
        // Walks outward one step at a time in both directions until each side meets another color.
        // clearCell flags the cells and also counts cells already flagged, so a cell shared with
        // the other axis still lengthens this run. A run of 3 found from its left end has before 0
        // and after 2, so its points label moves (2-0)/2 = 1 cell to the middle.
        if (axis == 2 && horizontalMatch(row, col, color) || axis == 3 && verticalMatch(row, col, color)) {
            comboCount++;
            totalCleared++;
            int after = 0;
            int before = 0;
            int step = 0;
            int searchBefore = 1;
            int searchAfter = 1;
            while (searchBefore != 0 || searchAfter != 0) {
                step++;
                if (searchBefore != 0 && clearCell(row, col, color, step, axis, -1)) {
                    before++;
                } else {
                    searchBefore = 0;
                }
                if (searchAfter != 0 && clearCell(row, col, color, step, axis, 1)) {
                    after++;
                    continue;
                }
                searchAfter = 0;
            }
            int runLength = after + before + 1;
            if (matchLength < runLength) {
                matchLength = runLength;
            }
            if (runLength > longestRun) {
                longestRun = runLength;
            }
            int points = matchScore(runLength, comboCount);
            addScore(points);
            if (((Board) game.screen).detailLevel != 3) {
                int shift = (after - before) / 2;
                if (axis == 3) {
                    board.showPoints(col, row + shift, points);
                } else {
                    board.showPoints(col + shift, row, points);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Checks the cell step places away along the axis, with sign -1 looking backwards; axis 0
     * checks the origin itself. A match returns true and widens the region, but the effects run
     * only the first time a cell is flagged. At step 2 the delay is 134, so bursts spread outward
     * from the origin; the duration becomes at least 534 and neighbors shake at 365.
     */
    private boolean clearCell(int row, int col, int color, int step, int axis, int sign) {
        if (axis == 2) {
            col += step * sign;
        } else if (axis == 3) {
            row += step * sign;
        }
        // -1 stays negative when masked, so empty and off-board cells never match.
        if ((cellAt(row, col) & ~8) == color) {
            int index = row * 8 + col;
            if (col < this.minColumn) {
                this.minColumn = col;
            }
            if (col > maxColumn) {
                maxColumn = col;
            }
            if (row > maxRow) {
                maxRow = row;
            }
            if (index == hintIndex) {
                this.board.deselect();
            }
            if ((cells[index] & 8) == 0) {
                int delay = 67 * step;
                columnHeights[col] = step;
                BoardAnimator board = this.board;
                int tileColor = cells[index];
                int x = board.cells[index].owner.getX() + 8;
                int y = board.cells[index].owner.getY() + 8;
                // Four particles per effect level, up to 12.
                int particles = 0 + ((Board) game.screen).effectLevel * 4;
                if (particles > 12) {
                    particles = 12;
                }
                ((Board) game.screen).pen.spawn(x, y, delay, particles);
                int end = delay + 67 + 333;
                if (end > board.duration) {
                    board.duration = end;
                }
                Renderer image = (Renderer) ((Board) game.screen).loadResource((byte) 15, true).getChild(10 + (tileColor & ~8));
                Animatable burst = board.emitters[index];
                burst.renderer = image;
                burst.setFrame(burst.frame);
                board.emitters[index].setFrame(0);
                board.emitters[index].setVisible(true);
                board.cellSounds[index].pending = 0;
                board.hintLayer.addSlot(board.cellSounds[index], delay, 231);
                // The flag keeps the color readable for the match checks while the sprite already
                // shows empty.
                cells[index] = cells[index] | 8;
                this.board.cells[index].setColor(-1);
                BoardAnimator scene = this.board;
                int shakeDelay = delay + 231;
                // neighbouring tiles shake once the burst has played
                if (row - 1 >= 0) {
                    scene.cells[index - 8].accumulate(0, -1, shakeDelay);
                    if (col - 1 >= 0) {
                        scene.cells[index - 8 - 1].accumulate(-1, -1, shakeDelay);
                    }
                    if (col + 1 < 8) {
                        scene.cells[index - 8 + 1].accumulate(1, -1, shakeDelay);
                    }
                }
                if (row + 1 < 8) {
                    scene.cells[index + 8].accumulate(0, 1, shakeDelay);
                    if (col - 1 >= 0) {
                        scene.cells[index + 8 - 1].accumulate(-1, 1, shakeDelay);
                    }
                    if (col + 1 < 8) {
                        scene.cells[index + 8 + 1].accumulate(1, 1, shakeDelay);
                    }
                }
                if (col - 1 >= 0) {
                    scene.cells[index - 1].accumulate(-1, 0, shakeDelay);
                }
                if (col + 1 < 8) {
                    scene.cells[index + 1].accumulate(1, 0, shakeDelay);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * True when the cell's current color completes a run of three through it in a row or a column.
     */
    private boolean formsMatch(int index) {
        int color = cells[index];
        short[] coords = copyPair(indexToCoords(index));
        short col = coords[1];
        short row = coords[0];
        if (!horizontalMatch(row, col, color) && !verticalMatch(row, col, color)) {
            return false;
        }
        return true;
    }

    /**
     * Checks the three windows of three that contain the cell: two to its left, one on each side,
     * and two to its right. Flags are masked off, so cells already being cleared still count.
     */
    private boolean horizontalMatch(int row, int col, int color) {
        if ((cellAt(row, col - 2) & ~8) == color && (cellAt(row, col - 1) & ~8) == color
                || (cellAt(row, col - 1) & ~8) == color && (cellAt(row, col + 1) & ~8) == color
                || (cellAt(row, col + 1) & ~8) == color && (cellAt(row, col + 2) & ~8) == color) {
            return true;
        }
        return false;
    }

    /**
     * The column version of horizontalMatch: two above, one on each side, and two below.
     */
    private boolean verticalMatch(int row, int col, int color) {
        if ((cellAt(row - 2, col) & ~8) == color && (cellAt(row - 1, col) & ~8) == color
                || (cellAt(row - 1, col) & ~8) == color && (cellAt(row + 1, col) & ~8) == color
                || (cellAt(row + 1, col) & ~8) == color && (cellAt(row + 2, col) & ~8) == color) {
            return true;
        }
        return false;
    }

    // lets the tiles above empty cells fall and refills the columns from the top
    private void dropTiles(boolean animate) {
        // With refillMode 2 nothing moves, but state 1 and animation 9 still make update call
        // continueCascade. In each column, going up from maxRow, gap counts the empty cells seen
        // and each tile falls by gap. order restarts at every empty cell and numbers the tiles
        // that fall and then the new ones. Empties at rows 5 and 6 move rows 4..0 down two and
        // refill rows 1 and 0. Rows below maxRow are never scanned, so clearCell must raise
        // maxRow.
        if (this.refillMode != 2) {
            ElementGroup group = this.board;
            group.position = 0;
            group.shown = true;
            for (int col = this.minColumn; col <= maxColumn; col++) {
                int gap = 0;
                int order = 0;
                for (int row = maxRow; row >= 0; row--) {
                    int index = row * 8 + col;
                    if (cells[index] == -1) {
                        gap++;
                        order = 0;
                    } else if (gap > 0) {
                        int target = (row + gap) * 8 + col;
                        cells[target] = cells[index];
                        this.board.closeCell(target);
                        this.board.cells[target].setColor(cells[target]);
                        this.board.animateCell(target, order, gap, columnHeights[col], animate);
                        order++;
                        this.board.closeCell(index);
                        cells[index] = -1;
                        this.board.cells[index].setColor(cells[index]);
                    }
                }
                if (this.refillMode != 3 && gap > 0) {
                    for (int row = gap - 1; row >= 0; row--) {
                        short color;
                        if (uniformFill) {
                            color = 3;
                        } else {
                            color = random.nextInRange((short) 0, (short) 6);
                        }
                        int index = row * 8 + col;
                        this.board.closeCell(index);
                        cells[index] = color;
                        this.board.cells[index].setColor(cells[index]);
                        this.board.animateCell(index, order, gap, columnHeights[col], animate);
                        order++;
                    }
                }
            }
            BoardAnimator scene = this.board;
            scene.animationState = 9;
            scene.shown = false;
            scene.tileLayer.shown = false;
        }
        state = 1;
        this.board.animationState = 9;
    }

    /**
     * Runs after each fall. New runs extend the chain: the counter reaches 1 only when runs appear
     * without a swap, while 2 and 3 play sounds 8 and 9 and 4 and 8 raise events 1 and 2. With no
     * runs the board settles: state becomes 2, or 7 while the controller is in state 1, the region
     * and combo reset, and a board without moves goes to onNoMoves.
     */
    private void continueCascade(boolean animate) {
        for (int i = 0; i < 8; i++) {
            columnHeights[i] = -1;
        }
        if (findMatches()) {
            cascadeCount++;
            chainCount++;
            Board frame = (Board) game.screen;
            if (chainCount == 1) {
                if (matchLength < 4) {
                    playSound(6, sound);
                } else {
                    playSound(7, sound);
                }
                matchLength = 0;
            }
            if (chainCount == 2) {
                playSound(8, sound);
            } else if (chainCount == 3) {
                playSound(9, sound);
            } else if (chainCount == 4) {
                ((GameScene) frame.focusNode).triggerEvent(1, sound, -1);
            } else if (chainCount == 8) {
                ((GameScene) frame.focusNode).triggerEvent(2, sound, -1);
            }
            dropTiles(animate);
            if (frame.detailLevel != 3) {
                board.showDirections();
                return;
            }
        } else {
            if (((Board) game.screen).levelController.state != 1) {
                state = 2;
            } else {
                state = 7;
            }
            chainCount = 0;
            if (this.refillMode != 2 && this.refillMode != 3) {
                minColumn = 8;
                maxColumn = 0;
                maxRow = 0;
                comboCount = 0;
            }
            if (!findHint() && this.refillMode != 2) {
                if (this.refillMode == 3) {
                    return;
                }
                onNoMoves();
            }
        }
    }

    /**
     * Points = (run bonus + combo bonus) * level factor / 2, capped at 999. Callers pass runs of
     * at least 3 and combos of at least 1, and runs of 3..8 map to 10..110. For run 4, combo 2,
     * level 3: (20+10)*4/2 = 60. The largest raw value, (110+200)*10/2 = 1550, is capped.
     */
    private int matchScore(int runLength, int combo) {
        int[] runPoints = new int[6];
        runPoints[0] = 10;
        runPoints[1] = 20;
        runPoints[2] = 30;
        runPoints[3] = 50;
        runPoints[4] = 80;
        runPoints[5] = 110;
        int[] comboPoints = new int[9];
        comboPoints[0] = 0;
        comboPoints[1] = 10;
        comboPoints[2] = 20;
        comboPoints[3] = 30;
        comboPoints[4] = 50;
        comboPoints[5] = 70;
        comboPoints[6] = 100;
        comboPoints[7] = 150;
        comboPoints[8] = 200;
        int[] levelFactors = new int[10];
        levelFactors[0] = 0;
        levelFactors[1] = 2;
        levelFactors[2] = 3;
        levelFactors[3] = 4;
        levelFactors[4] = 5;
        levelFactors[5] = 6;
        levelFactors[6] = 7;
        levelFactors[7] = 8;
        levelFactors[8] = 9;
        levelFactors[9] = 10;
        int currentLevel = level;
        if (combo > 9) {
            combo = 9;
        }
        if (currentLevel > 9) {
            currentLevel = 9;
        }
        int points = (runPoints[runLength - 3] + comboPoints[combo - 1]) * levelFactors[currentLevel] / 2;
        if (points > 999) {
            points = 999;
        }
        return points;
    }

    /**
     * -1 resets the score to 0 without telling the controller. Other values are added, capped at
     * 999999, and passed to the controller with the combo count. Event 15 is raised in both cases.
     */
    public final void addScore(int points) {
        if (points == -1) {
            score = 0;
        } else {
            score += points;
            if (score > 999999) {
                score = 999999;
            }
            ((Board) game.screen).levelController.applyScore(points, sound, comboCount);
        }
        ((GameScene) ((Board) game.screen).focusNode).triggerEvent(15, sound, -1);
    }

    /**
     * Off-board coordinates read as empty, which lets the match checks look two cells past an edge
     * without their own bounds tests.
     */
    public final int cellAt(int row, int col) {
        if (row >= 0 && row < 8 && col >= 0 && col < 8) {
            return cells[row * 8 + col];
        }
        return -1;
    }
}
