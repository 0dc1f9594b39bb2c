/*
 * Runs the play screen of an 8×8 tile board. init builds the cells, their fall tracks and the HUD
 * widgets from loaded resources, loadScreen starts a session, and onEvent drives each frame. Each
 * frame updates the game, the level controller, the FPS meter, message timeouts and any pending
 * player move. Input comes through onKeyDown, which turns direction keys into signed moves stored
 * on the player sprite, and handleSoftKeys, which selects cells and, once debugMode is on, runs
 * extra key actions. While menuOpen is set the frame loop calls advance instead of the normal
 * controller update, stepping a scripted demo through levelTable that startDemo primes;
 * triggerEvent is the shared dispatcher for messages, sounds and player activation.
 */
package unnamed;

public final class GameScene extends GameScreen {

	public ElementGroup music;
	public ColumnLayout boardSprite;
	public ColumnLayout fpsCounter;
	public ColumnLayout frameLayout;
	/**
	 * Set once the FPS average has stayed at 5 or below for more than 2000 ms in total; after that
	 * onEvent stops updating the meter text with numbers.
	 */
	public boolean fpsTooLow;
	/**
	 * Milliseconds the FPS average has spent at or below 5; any higher average resets it to 0.
	 */
	public int idleMs;
	public ColumnLayout soundEffect;
	public ColumnLayout sideLayout;
	public ColumnLayout fallSprite;
	public ColumnLayout holdSprite;
	public ColumnLayout previewLayout;
	public ColumnLayout infoSprite;
	public PlayerSprite player;
	public ColumnLayout bannerSprite;
	/**
	 * Animation id handed to game.startAnimation when the message box times out; -1 means none is
	 * queued.
	 */
	public int pendingSound;
	public TextBox messagePanel;
	public ColumnLayout titleSprite;
	public ColumnLayout nextSprite;
	public TextBox statsPanel;
	public TextBox movesPanel;

	/**
	 * Highest rowCount advance lets the demo reach: 17 in mode 1, 25 in mode 2, and 0 for any
	 * other mode.
	 */
	public int speedLimit;
	/**
	 * When set, the next advance call only clears it and returns, so the frame after startDemo
	 * does not run another step at once.
	 */
	public boolean skipAdvance;
	/**
	 * Position in keyCodes of the next expected key release; -1 while no sequence is being read.
	 */
	public int keyIndex;
	public int[] keyCodes = new int[6];
	/**
	 * Current row of levelTable the demo is on; -1 before the first step.
	 */
	public int stepIndex;
	/**
	 * Number of demo steps taken, compared against speedLimit; it equals stepIndex until the
	 * mode-specific jumps in advance.
	 */
	public int rowCount;
	/**
	 * Milliseconds left in the current demo step; once it goes below zero, advance moves on to the
	 * next step.
	 */
	public int scoreTimer;
	/**
	 * Milliseconds the message box stays up, counted down in onEvent.
	 */
	public int messageTimer;
	/**
	 * Count of demo steps so far that carried a text id, shown as the first number in the step
	 * title.
	 */
	public int stageIndex;
	// per demo step: duration in ms and the id of its text, -1 for none
	public int[][] levelTable = new int[35][2];
	/**
	 * Used as the second argument of gridLayer.setPosition; init sets it to 17.
	 */
	public int cursorX;
	public int hintTimer;
	/**
	 * Used as the first argument of gridLayer.setPosition; init sets it to 12.
	 */
	public int cursorRow = -1;
	/**
	 * Milliseconds counted toward the idle layout animation, which fires at 60000.
	 */
	public int idleAnimTimer;
	/**
	 * Smallest FPS average seen while the meter is on; starting at 32767 makes the first average
	 * always count as the lowest.
	 */
	public int lowestFps;
	public FpsCounter fpsHistory;
	/**
	 * Set when key 6 is released outside debug mode; onEvent starts key-sequence capture after it
	 * has stayed set for more than 3000 ms.
	 */
	public boolean demoMode;
	public int demoTimer;
	public boolean suspended;
	/**
	 * Cleared by any key release that differs from keyCodes, so it is still true at the sixth
	 * release only if the whole sequence matched.
	 */
	public boolean keySequenceOk;
	/**
	 * True while the current demo step is waiting; advance returns early until scoreTimer goes
	 * negative.
	 */
	public boolean stepWaiting;
	public boolean fpsMeterOn;
	/**
	 * Releases of key 16 still needed during sequence capture before the FPS meter turns on.
	 */
	public int remainingHits;
	/**
	 * Milliseconds carried between calls by the demo steps that repeat an action at a fixed
	 * interval.
	 */
	public int stepAccum;
	/**
	 * Milliseconds since the last key press; the idle layout animation needs at least 3000.
	 */
	public int inputIdleMs;
	public ElementGroup soundTrack;
	public TextBox messageBox;
	public TextBox imagePanel;
	public WidgetContainer boardLayer;
	public WidgetContainer gridLayer;
	public WidgetContainer statsLayer;
	public WidgetContainer layer2;

	public boolean skipInput;
	public boolean menuOpen;
	/**
	 * Delay in ms, set by refresh, before onEvent restarts the inactive music group.
	 */
	public int pauseTimer;

	/**
	 * Detaches the sprite layouts init created, one group per null check, nulling each so that a
	 * repeated call skips it. It then clears the level controller's sprite links, removes the
	 * music group from the screen timer and hides the message box, all before super.exit.
	 */
	public final void exit() {
		Board board = (Board)TileMatchGame.game.screen;
		if (boardSprite != null) {
	        boardSprite.detach2();
	        boardSprite = null;
	        fpsCounter.detach2();
	        fpsCounter = null;
	    }
	    if (frameLayout != null) {
	        frameLayout.detach2();
	        frameLayout = null;
	        soundEffect.detach2();
	        soundEffect = null;
	        sideLayout.detach2();
	        sideLayout = null;
	        fallSprite.detach2();
	        fallSprite = null;
	        holdSprite.detach2();
	        holdSprite = null;
	        previewLayout.detach2();
	        previewLayout = null;
	        infoSprite.detach2();
	        infoSprite = null;
	    }
	    if (bannerSprite != null) {
	        bannerSprite.detach2();
	        bannerSprite = null;
	    }
	    // The game is destroyed and the controller marked finished before the player and the
	    // controller's sprite links are dropped below.
	    board.game.destroy();
	    board.levelController.finished = true;
	    if (player != null) {
	    	player.release();
	    	player = null;
	    }
	    LevelController controller = board.levelController;
	    controller.rightSprite = null;
	    controller.leftSprite = null;
	    controller.leftIcon = null;
	    controller.baseSprite = null;
	    controller.cursorSprite = null;
	    if (music != null) {
	        TileMatchGame.game.screen.timer.removeChild(music);
	        music = null;
	    }
	    if (soundTrack != null) {
	        // soundTrack is rewound and marked shown before being hidden, the same reset applied
	        // wherever soundTrack or music is stopped in this class.
	        ElementGroup track = soundTrack;
	        track.position = 0;
	        track.shown = true;
	        board.hide(soundTrack, true);
	        messageBox.setVisible(false);
	        messageBox.setOwner(null);
	        messageBox = null;
	        soundTrack = null;
	    }
	    if (nextSprite != null) {
	        nextSprite.detach2();
	        nextSprite = null;
	    }
	    if (titleSprite != null) {
	        titleSprite.detach2();
	        titleSprite = null;
	    }
	    super.exit();
	}

	public boolean demoDone;
	public int centerX, centerY;

	/**
	 * Puts gridLayer and layer2 back where init left them and zeroes the run counters. The full
	 * board reset below runs only when the board animation is not in state 4 and the game state is
	 * not 0.
	 */
	public final void restart() {
		Board board = (Board)TileMatchGame.game.screen;
		TileMatchGame game = board.game;
		board.setTutorial(game.mode - 1, false);
	    // Same size and position init gives gridLayer, which undoes the three-cell window that
	    // startDemo sets up.
	    gridLayer.setSize(gridLayer.width, layer2.height);
	    gridLayer.setPosition((short)cursorRow, (short)cursorX);
	    layer2.setPosition((short)0, (short)0);
	    game.elapsedTicks = 0;
	    game.longestRun = 0;
	    game.cascadeCount = 0;
	    boolean flag = game.board != null && game.board.animationState == 4;
	    if (!flag && game.state != 0) {
	    	game.board.clearAll();
	    	game.board.finishState(10);
	        menuOpen = false;
	        // A fresh seed is drawn from 0 to 32767 for the new deal.
	        game.random.seed = TileMatchGame.randomRange((short)0, (short)32767);
	        boardLayer.setOwner(null);
	        // controller.finished is cleared only around the configure call and set again right
	        // after; advance and startDemo use the same bracket around their controller calls.
	        board.levelController.finished = false;
	        board.levelController.configure(game.mode, 1);
	        board.levelController.finished = true;
	        game.score = 0;
	        writeStats(true);
	        player.setActive(false);
	        PlayerSprite sprite = player;
	        // The player goes back to row 4, column 3 and stays inactive until event 18 turns it
	        // on.
	        sprite.row = 4;
	        sprite.column = 3;
	        sprite.placeOnScreen();
	        game.tutorial = false;
	        game.lastState = -1;
	        game.dealBoard();
	        StateDecoder decoder = ((Board)TileMatchGame.game.screen).loadResource(
                (byte)11, true);
	        // Soft keys 4 and 5 get the labels from children 18 and 17 of resource 11, replacing
	        // the ones loadScreen sets when menuOpen is on.
	        topItem.frameStart = 0;
	        setSoftKeyText(4, (ByteText)decoder.getChild(18));
	        bottomItem.frameStart = 18;
	        setSoftKeyText(5, (ByteText)decoder.getChild(17));
	    }
	}

	/**
	 * Fills the demo script table and picks the step limit by mode. menuOpen is copied from
	 * game.tutorial here, so it is fixed at construction and decides whether this screen runs the
	 * demo or normal play.
	 */
	public GameScene(byte screenId) {
	    super(screenId);
	    cursorX = -1;
	    pendingSound = -1;
	    menuOpen = ((Board)TileMatchGame.game.screen).game.tutorial;
	    stepIndex = -1;
	    keyIndex = -1;
	    remainingHits = 3;
	    lowestFps = 32767;
	    fpsHistory = new FpsCounter();
	    // Rows 24 to 31 are never written and keep zero; none of the step paths in advance reach
	    // them, since mode 1 stops after row 23 and mode 2 visits rows 0 to 23 and 32 to 34.
	    levelTable[ 0][0] = 3000;
	    levelTable[ 0][1] = 5;
	    levelTable[ 1][0] = 2000;
	    levelTable[ 1][1] = 6;
	    // A duration of 0 makes the step end on the next advance call with a positive delta.
	    levelTable[ 2][0] = 0;
	    levelTable[ 2][1] = -1;
	    levelTable[ 3][0] = 2000;
	    levelTable[ 3][1] = -1;
	    levelTable[ 4][0] = 750;
	    levelTable[ 4][1] = -1;
	    levelTable[ 5][0] = 750;
	    levelTable[ 5][1] = -1;
	    levelTable[ 6][0] = 750;
	    levelTable[ 6][1] = -1;
	    levelTable[ 7][0] = 3000;
	    levelTable[ 7][1] = 7;
	    levelTable[ 8][0] = 0;
	    levelTable[ 8][1] = -1;
	    levelTable[ 9][0] = 1500;
	    levelTable[ 9][1] = -1;
	    levelTable[10][0] = 3000;
	    levelTable[10][1] = 8;
	    levelTable[11][0] = 0;
	    levelTable[11][1] = -1;
	    levelTable[12][0] = 1000;
	    levelTable[12][1] = -1;
	    levelTable[13][0] = 2000;
	    levelTable[13][1] = -1;
	    levelTable[14][0] = 3500;
	    levelTable[14][1] = 11;
	    levelTable[15][0] = 3000;
	    levelTable[15][1] = 12;
	    levelTable[16][0] = 4500;
	    levelTable[16][1] = -1;
	    levelTable[17][0] = 3000;
	    levelTable[17][1] = 13;
	    levelTable[18][0] = 0;
	    levelTable[18][1] = -1;
	    levelTable[19][0] = 3000;
	    levelTable[19][1] = 14;
	    levelTable[20][0] = 3000;
	    levelTable[20][1] = 9;
	    levelTable[21][0] = 2000;
	    levelTable[21][1] = -1;
	    levelTable[22][0] = 3000;
	    levelTable[22][1] = -1;
	    levelTable[23][0] = 3000;
	    levelTable[23][1] = 10;
	    levelTable[32][0] = 1500;
	    levelTable[32][1] = -1;
	    levelTable[33][0] = 1000;
	    levelTable[33][1] = -1;
	    levelTable[34][0] = 1000;
	    levelTable[34][1] = -1;
	    switch (((Board)TileMatchGame.game.screen).game.mode) {
	    default:
	    	break;
	    case 1:
	    	speedLimit = 17;
	    	break;
	    case 2:
	    	speedLimit = 25;
	    	break;
	    }
	}

	/**
	 * Hiding always applies. Showing needs both a non-zero game state and menu phase 1, so
	 * refreshHud(true) in state 0 leaves gridLayer as it was.
	 */
	public final void refreshHud(boolean flag) {
		if (gridLayer != null) {
			if (((Board)TileMatchGame.game.screen).game.state != 0 || !flag) {
				if (menuController.phase == 1 || !flag) {
					gridLayer.setVisible(flag);
				}
			}
		}
	}

	/**
	 * Unless sceneLocked is set, the music is marked not shown with a 400 ms delay before onEvent
	 * restarts it, and the board's grandparent container is shown again.
	 */
	public final void refresh() {
	    Board board = (Board)TileMatchGame.game.screen;
		if (!board.sceneLocked) {
	        music.shown = false;
	        pauseTimer = 400;
	        boardSprite.parent.parent.setVisible(true);
	    }
	    super.refresh();
	    ((Board)TileMatchGame.game.screen).game.resume();
	    refreshHud(true);
	}

	/**
	 * Tears down the play view before the base class takes the action. Event 19 deactivates the
	 * player, and the message and board layer are hidden. Outside the demo the player's cell is
	 * saved as row * 8 + column (row 2, column 5 gives 21), which init turns back into a position.
	 */
	public final void queueAction(int action) {
		Board board = (Board)TileMatchGame.game.screen;
		TileMatchGame game = board.game;
        if (action == 101) {
        	board.setTutorial(game.mode - 1, false);
        }
        triggerEvent(19, true, -1);
        messageBox.setVisible(false);
        ElementGroup track = soundTrack;
        track.position = 0;
        track.shown = true;
        boardLayer.setVisible(false);
        if (!menuOpen) {
        	game.cursorCell = player.row * 8 + player.column;
        }
        game.locked = true;
        // State 8 is folded back to 1 before the screen is left.
        if (game.state == 8) {
        	game.state = 1;
        }
        game.board.deselect();
        if (game.board != null) {
        	game.board.clearSprites();
        }
        boardSprite.parent.parent.setVisible(false);
        board = (Board)TileMatchGame.game.screen;
        board.inputLocked = false;
        board.clear();
        super.queueAction(action);
	}

	/**
	 * Returns true only when a pressed key runs one of the handled cases. While menuOpen only keys
	 * 4, 5 and 23 get through, and no key does while suspended. Releases feed the key-sequence
	 * reader when keyIndex is not -1. Presses reset inputIdleMs, and outside debugMode only keys 5
	 * and 11 do anything here.
	 */
	public final boolean handleSoftKeys(int key, boolean pressed) {
		if (menuOpen && key != 5 && key != 4 && key != 23) {
	        return false;
	    }
	    if (suspended) {
	        return false;
	    }
	    TileMatchGame game = ((Board)TileMatchGame.game.screen).game;
	    // Pressing key 6 clears demoMode and releasing it sets demoMode and zeroes demoTimer, so
	    // capture starts only after 3000 ms with the key released.
	    if (key == 6) {
	        if (!game.debugMode && game.mode != 3) {
	            demoTimer = 0;
	            demoMode = !pressed;
	        }
	    }
	    if (keyIndex != -1) {
	        if (!pressed) {
	            // Releases of key 16 do not move keyIndex. The third one (remainingHits 3 to 0)
	            // turns on the FPS meter, seeds its history with ten 32767 samples and calls
	            // cycleCell with 3 on cells 48 to 63.
	            if (key == 16 && !fpsMeterOn) {
	                int left = remainingHits - 1;
	                remainingHits = left;
	                if (left == 0) {
	                    fpsMeterOn = true;
	                    for (int n = 10; n > 0; n--) {
	                        fpsHistory.add(32767);
	                    }
	                    for (int n = 16; n > 0; n--) {
	                        game.cycleCell(64 - n, 3);
	                    }
	                }
	            } else {
	                // A mismatch clears keySequenceOk, but reading goes on until six releases are
	                // counted. Only a full match of 8, 10, 9, 8, 14, 13 sets debugMode, and it
	                // also toggles uniformFill if the FPS meter is on.
	                if (keyCodes[keyIndex] != key) {
	                    keySequenceOk = false;
	                }
	                keyIndex++;
	                if (keyIndex == 6) {
	                    keyIndex = -1;
	                    if (keySequenceOk) {
	                        if (fpsMeterOn) {
	                            game.uniformFill = !game.uniformFill;
	                        }
	                        game.debugMode = true;
	                        ((Board)TileMatchGame.game.screen).playSound(0, true);
	                    }
	                    // Whether or not the sequence matched, capture ends with state 2 and event
	                    // 18, which reactivates the player.
	                    keySequenceOk = false;
	                    game.state = 2;
	                    triggerEvent(18, true, -1);
	                }
	            }
	        }
	    }
	    boolean flag = false;
	    super.handleSoftKeys(key, pressed);
	    if (pressed) {
	        inputIdleMs = 0;
	        flag = true;
	        // Key 13 passes this filter but has no case below, so it reaches default and returns
	        // false.
	        if (!game.debugMode && key != 5 && key != 11 && key != 13) {
	            return false;
	        }
	        switch (key) {
	        case 5:
	        case 11:
	            // skipInput swallows exactly one select press.
	            if (skipInput) {
	                skipInput = false;
	            } else if (player.ready) {
	                game.selectCell(player.row, player.column);
	                player.setAnimation(game.state);
	            }
	            break;
	        case 6:
	            if (game.state != 1 && game.lastState != 2 && game.lastState != 3) {
	                game.onNoMoves();
	            }
	            break;
	        case 7:
	            if (game != null && game.mode != 1) {
	                LevelController controller = ((Board)TileMatchGame.game.screen).levelController;
	                // Toggles a factor of 7: 70 becomes 10 and then 70 again. Integer division
	                // drops the remainder, so 50 becomes 7 and then 49.
	                controller.ticksPerStep = controller.redrawNeeded ? controller.ticksPerStep * 7 : controller.ticksPerStep / 7;
	                controller.redrawNeeded = !controller.redrawNeeded;
	            }
	            break;
	        case 9:
	            if (game != null) {
	                if (game.findHint() && game.hintIndex != -1) {
	                	game.board.selectCell(game.hintIndex);
	                }
	            }
	            break;
	        case 15:
	            if (player != null) {
	            	if (player.ready) {
	            		game.cycleCell(player.row * 8 + player.column, -1);
	            	}
	            }
	            break;
	        case 16:
	            // Adds 100 per level, for example 500 at level 5; mode 2 also passes the same
	            // amount to the level controller along with 2 * level.
	            game.addScore(100 * game.level);
	            if (game.mode == 2) {
	            	((Board)TileMatchGame.game.screen).levelController.applyScore(100 * game.level, true, 2 * game.level);
	            }
	            break;
	        case 17:
	            game.uniformFill = !game.uniformFill;
	            break;
	        default:
	            flag = false;
	        }
	    }
	    return flag;
	}

	/**
	 * Maps direction keys to the signed moves the player sprite stores. It returns false for any
	 * other key, and for every key while menuOpen, suspended or a key sequence is being read.
	 * Traced through the switch, keys 8 and 18 give 18, 10 and 20 give 20, 14 and 19 give -18, and
	 * 12 and 21 give -20; when lastState is 0 every sign flips.
	 */
	public final boolean onKeyDown(int key) {
	    if (menuOpen) {
	        return false;
	    }
	    if (suspended || keyIndex != -1) {
	        return false;
	    }
	    boolean flag = true;
	    inputIdleMs = 0;
	    TileMatchGame game = ((Board)TileMatchGame.game.screen).game;
	    int dir = 18;
	    if (key == 14) {
	        key = 19;
	    } else if (key == 8) {
	        key = 18;
	    } else if (key == 10) {
	        key = 20;
	    } else if (key == 12) {
	        key = 21;
	    }
	    switch (key) {
	    default:
	        flag = false;
	        break;
	    case 19:
	    case 21:
	        // Key 19 yields -18 and key 21 yields -20; being negative, they pass the dir > 0 test
	        // below unchanged.
	        dir = (key - 1) * -1;
	        // fall through
	    case 18:
	    case 20:
	        if (dir > 0) {
	            dir = key;
	        }
	        if (game.lastState == 0) {
	            dir = -dir;
	        }
	        player.onKey(game.state, dir);
	        break;
	    }
	    return flag;
	}

	/**
	 * While gridLayer exists, any action locks the scene and deactivates the player through event
	 * 19 before the base class handles it.
	 */
	public final boolean onAction(Sprite3 item, int action, int value) {
	    if (gridLayer != null) {
	    	((Board)TileMatchGame.game.screen).sceneLocked = true;
	        triggerEvent(19, true, -1);
	    }
	    return super.onAction(item, action, value);
	}

	/**
	 * Centers the message on (centerX, centerY); with the 88 and 94 set in init, a 100 by 20 box
	 * lands at x 38, y 84. soundTrack is rewound and marked not shown. messageTimer gets 2160 ms,
	 * which onEvent counts down while that group is inactive before it hides the box.
	 */
	private void showMessage(ByteText message) {
	    ElementGroup track = soundTrack;
	    track.position = 0;
	    track.shown = true;
	    messageBox.setText(message);
	    Sprite3 box = messageBox;
	    short sx = (short)centerX;
	    short sy = (short)centerY;
	    box.invalidate();
	    box.x = (short)(sx - box.width / 2);
	    box.y = (short)(sy - box.height / 2);
	    box.onResized();
	    box.invalidate();
	    messageBox.setVisible(true);
	    soundTrack.shown = false;
	    messageTimer = 2160;
	}

	/**
	 * A soundId other than -1 becomes pendingSound for the next message timeout. Events 0 to 5
	 * play sound 24 + event and fall through to the message code shared with events 7 to 9, which
	 * loads text child 36 + event (event 3 uses child 39). Messages appear only in menu phase 1
	 * with menuOpen clear, and events 18 and 19 activate or deactivate the player.
	 */
	public final void triggerEvent(int event, boolean pressed, int soundId) {
		Board board = (Board)TileMatchGame.game.screen;
		TileMatchGame game = board.game;
		if (soundId != -1) {
	        pendingSound = soundId;
	    }
	    switch (event) {
	    case 0:
	    case 1:
	    case 2:
	    case 3:
	    case 4:
	    case 5:
	        if ((!closing2) && !menuOpen) {
	            board.playSound(24 + event, pressed);
	        }
	        // fall through
	    case 7:
	    case 8:
	    case 9:
	        if (!menuOpen && pressed) {
	            ByteText msg = (ByteText)board.loadResource((byte)15, true).getChild(36 + event);
	            if (event == 9) {
	                board.playSound(16, pressed);
	            } else if (event == 7) {
	                board.playSound(17, pressed);
	            }
	            boolean flag = menuController.phase != 1;
	            if (!flag) {
	                showMessage(msg);
	            }
	        }
	        break;
	    // Event 6 deactivates the player, then copies text child 42 and writes the level as two
	    // ASCII digits over the first byte equal to 56 and the byte after it: level 7 gives 48, 55
	    // and level 12 gives 49, 50. The moves panel is refreshed even when the message is not
	    // shown.
	    case 6:
	        if (pressed) {
	            triggerEvent(19, pressed, -1);
	            ByteText bytes = (ByteText)board.loadResource((byte)15, true).getChild(42);
	            ByteText patched = new ByteText(bytes);
	            int i = TileMatchGame.strlen(bytes.bytes);
	            int pos = -1;
	            for (int n = 0; n < i; n++) {
	                if (bytes.bytes[n] == 56) {
	                    pos = n;
	                    break;
	                }
	            }
	            byte[] buf = patched.bytes;
	            int value = game.level;
	            byte tens = (byte)(value / 10 + 48);
	            patched.bytes[pos] = tens;
	            buf[pos + 1] = (byte)(value % 10 + 48);
	            boolean flag = menuController.phase != 1;
	            if (!flag && game.state != 0) {
	                showMessage(patched);
	            }
	            writeMoves();
	        }
	        break;
	    case 15:
	        hintTimer = 0;
	        writeStats(pressed);
	        break;
	    case 16:
	        // Setting suspended halts updates in onEvent; the flag is cleared there once
	        // soundTrack is active again.
	        suspended = true;
	        break;
	    case 18:
	    case 19:
	        if (pressed) {
	            player.setActive(event == 18);
	            player.placeOnScreen();
	        }
	        break;
	    case 21:
	        player.setActive(false);
	        player.placeOnScreen();
	        player.ready = false;
	        break;
	    default:
	        break;
	    }
	}

	/**
	 * Builds the board and HUD from resources 16, 15 and 11. It creates 64 cell slots laid out 8
	 * per row, 21 floating text boxes, the per-row and per-cell fall tracks, the HUD layouts, the
	 * player sprite and the level controller's sprites. A new BoardAnimator is made only when
	 * game.sound is set; otherwise the existing game.board is filled in.
	 */
	public final void init() {
		super.init();
	    Board board = (Board)TileMatchGame.game.screen;
	    TileMatchGame game = board.game;
	    if (game.sound) {
	        game.board = new BoardAnimator();
	    }
	    BoardAnimator sceneBoard = game.board;
	    StateDecoder spriteRes = ((Board)TileMatchGame.game.screen).loadResource((byte)16, true);
	    sceneBoard.cellSize = 19;
	    sceneBoard.pendingIndex = 8;
	    sceneBoard.originY = 16;
	    sceneBoard.originX = 3;
	    WidgetContainer bgGroup = (WidgetContainer)spriteRes.getChild(0);
	    WidgetContainer cellFrame = (WidgetContainer)spriteRes.getChild(4);
	    short[] cellAnim = (short[])spriteRes.getChild(20);
	    // The eight swap animations come from children 12 to 19.
	    for (int index = 0; index < 8; index++) {
	    	sceneBoard.swapAnimations[index] = (short[])spriteRes.getChild(12 + index);
	    }
	    StateDecoder boardRes = ((Board)TileMatchGame.game.screen).loadResource((byte)15, true);
	    Font font = (Font)boardRes.getChild(3);
	    int col = 0;
	    int row = 0;
	    short[] tileFrames = (short[])boardRes.getChild(30);
	    // col and row walk the grid in row-major order, so index 10 is column 2, row 1, and its
	    // emitter sits at (2*19+2, 1*19+2) = (40, 21).
	    for (int index = 0; index < 64; index++) {
	    	sceneBoard.cells[index] = new Slot(col, row);
	    	Slot cell = sceneBoard.cells[index];
	        int size = sceneBoard.cellSize;
	        Renderer renderer = (Renderer)((Board)TileMatchGame.game.screen).loadResource((byte)15, true).getChild(10);
	        cell.owner = new Animatable();
	        Animatable node = cell.owner;
	        node.renderer = renderer;
	        node.setFrame(node.frame);
	        cell.owner.setFrame(0);
	        cell.owner.setOwner(cellFrame);
	        cell.owner.setPosition(
	        	(short)(cell.rangeStart * size + 2),
	            (short)(cell.rangeEnd * size + 3));
	        cell.primaryTrack = new Waveform();
	        cell.primaryTrack.attach(cell.owner, 7);
	        cell.secondary = new Waveform();
	        cell.secondary.attach(cell.owner, 1);
	        sceneBoard.emitters[index] = new Animatable();
	        sceneBoard.emitters[index].setOwner(cellFrame);
	        sceneBoard.emitters[index].setVisible(false);
	        sceneBoard.emitters[index].setPosition(
	        	(short)(col * sceneBoard.cellSize + 2),
	            (short)(row * sceneBoard.cellSize + 2));
	        sceneBoard.cellSounds[index] = new Waveform();
	        sceneBoard.cellSounds[index].shape = tileFrames;
	        sceneBoard.cellSounds[index].attach(sceneBoard.emitters[index], 7);
	        if (++col == 8) {
	            col = 0;
	            row++;
	        }
	    }
	    // Makes 21 hidden text boxes of 37 by 21 with alignment 1, each with a waveform that
	    // starts disabled, attached to the focused screen's level.
	    for (int index = 0; index < 21; index++) {
	    	sceneBoard.spriteActors[index] = new TextBox();
	    	sceneBoard.spriteActors[index].setFont(font);
	    	sceneBoard.spriteActors[index].setSize((short)37, (short)21);
	    	TextBox panel = sceneBoard.spriteActors[index];
	        if (panel.alignment != 1) {
	            panel.alignment = 1;
	            panel.invalidate();
	        }
	        
	        sceneBoard.spriteActors[index].setOwner(((GameScreen)((Board)TileMatchGame.game.screen).focusNode).level);
	        sceneBoard.spriteActors[index].setVisible(false);
	        sceneBoard.sounds[index] = new Waveform();
	        sceneBoard.sounds[index].attach(sceneBoard.spriteActors[index], 1);
	        sceneBoard.sounds[index].shape = cellAnim;
	        sceneBoard.sounds[index].setEnabled(false);
	    }
	    for (int index = 0; index < 8; index++) {
	    	sceneBoard.colMasks[index] = (short[])boardRes.getChild(22 + index);
	    }
	    int[] offsets = new int[2];
	    // Each row gets entries 0 to 5 falling from -rowY to 0 over 150 * rowNum ms, with keys at
	    // 20, 50, 70 and 80 percent of that time at 90, 70, 50 and 30 percent of the height. For
	    // row 2 (rowY 38) the times are 0, 60, 150, 210, 240, 300 and the offsets -38, -34, -26,
	    // -19, -11, 0, since Java division truncates toward zero.
	    for (int rowNum = 1; rowNum <= 8; rowNum++) {
	        int rowY = rowNum * sceneBoard.cellSize;
	        int rowY2 = rowY + sceneBoard.pendingIndex;
	        int speed = 150 * rowNum;
	        sceneBoard.rowMasks[rowNum - 1] =
	        	TileMatchGame.createTrack((short)6, (byte)2, (byte)0, (byte)2);
	        offsets[0] = 0;
	        offsets[1] = -rowY;
	        TileMatchGame.writeTrackEntry(0, (short)0, offsets, sceneBoard.rowMasks[rowNum - 1]);
	        short xa = (short)(speed * 20 / 100);
	        offsets[1] = -rowY * 9 / 10;
	        TileMatchGame.writeTrackEntry(1, xa, offsets, sceneBoard.rowMasks[rowNum - 1]);
	        short xb = (short)(speed * 50 / 100);
	        offsets[1] = -rowY * 7 / 10;
	        TileMatchGame.writeTrackEntry(2, xb, offsets, sceneBoard.rowMasks[rowNum - 1]);
	        short xc = (short)(speed * 70 / 100);
	        offsets[1] = -rowY * 5 / 10;
	        TileMatchGame.writeTrackEntry(3, xc, offsets, sceneBoard.rowMasks[rowNum - 1]);
	        short xd = (short)(speed * 80 / 100);
	        offsets[1] = -rowY * 3 / 10;
	        TileMatchGame.writeTrackEntry(4, xd, offsets, sceneBoard.rowMasks[rowNum - 1]);
	        offsets[1] = 0;
	        TileMatchGame.writeTrackEntry(5, (short)speed, offsets, sceneBoard.rowMasks[rowNum - 1]);
	        // Each cell track goes from -rowY to -rowY2 (8 further) by 200 ms and holds there
	        // until 200 + 68 * (colIdx + 1) ms. It then runs the row curve shifted to start at
	        // that time. Row 1, column 0 (rowY 19, rowY2 27, speed 150, baseX 268) gives times 0,
	        // 200, 268, 298, 343, 373, 388, 418 and offsets -19, -27, -27, -24, -18, -13, -8, 0.
	        for (int colIdx = 0; colIdx < 8; colIdx++) {
	            int stepX = (colIdx + 1) * 68;
	            sceneBoard.cellMasks[rowNum - 1][colIdx] =
	            	TileMatchGame.createTrack((short)8, (byte)2, (byte)0, (byte)2);
	            offsets[0] = 0;
	            offsets[1] = -rowY;
	            TileMatchGame.writeTrackEntry(0, (short)0, offsets, sceneBoard.cellMasks[rowNum - 1][colIdx]);
	            offsets[0] = 0;
	            offsets[1] = -rowY2;
	            TileMatchGame.writeTrackEntry(1, (short)200, offsets, sceneBoard.cellMasks[rowNum - 1][colIdx]);
	            offsets[0] = 0;
	            offsets[1] = -rowY2;
	            TileMatchGame.writeTrackEntry(2, (short)(200 + stepX), offsets, sceneBoard.cellMasks[rowNum - 1][colIdx]);
	            short baseX = (short)(200 + stepX);
	            short xOff3 = (short)(baseX + speed * 20 / 100);
	            offsets[1] = -rowY2 * 9 / 10;
	            TileMatchGame.writeTrackEntry(3, xOff3, offsets, sceneBoard.cellMasks[rowNum - 1][colIdx]);
	            short xOff4 = (short)(baseX + speed * 50 / 100);
	            offsets[1] = -rowY2 * 7 / 10;
	            TileMatchGame.writeTrackEntry(4, xOff4, offsets, sceneBoard.cellMasks[rowNum - 1][colIdx]);
	            short xOff5 = (short)(baseX + speed * 70 / 100);
	            offsets[1] = -rowY2 * 5 / 10;
	            TileMatchGame.writeTrackEntry(5, xOff5, offsets, sceneBoard.cellMasks[rowNum - 1][colIdx]);
	            short xOff6 = (short)(baseX + speed * 80 / 100);
	            offsets[1] = -rowY2 * 3 / 10;
	            TileMatchGame.writeTrackEntry(6, xOff6, offsets, sceneBoard.cellMasks[rowNum - 1][colIdx]);
	            offsets[0] = 0;
	            offsets[1] = 0;
	            TileMatchGame.writeTrackEntry(7, (short)(baseX + speed), offsets, sceneBoard.cellMasks[rowNum - 1][colIdx]);
	        }
	    }
	    sceneBoard.boardState = (short[])boardRes.getChild(17);
	    sceneBoard.mask = (short[])boardRes.getChild(32);
	    boardRes.getChild(33);
	    sceneBoard.scratch = (short[])boardRes.getChild(45);
	    sceneBoard.moveBuffer = (short[])boardRes.getChild(46);
	    sceneBoard.pathBuf = (short[])boardRes.getChild(18);
	    sceneBoard.dropSound = (Waveform)boardRes.getChild(19);
	    sceneBoard.moveSound = (Waveform)boardRes.getChild(20);
	    sceneBoard.cursor = (ImageSprite)boardRes.getChild(21);
	    sceneBoard.cursor.setOwner(bgGroup);
	    // boardState holds game.cellSize and levelNo holds game.stage; their difference plus 6
	    // goes into indices 2 and 3 of the player frame's bounds.
	    int boardState = board.game.cellSize;
	    int levelNo = board.game.stage;
	    StateDecoder mainRes = board.loadResource((byte)15, true);
	    SpriteSheet spriteSheet1 = (SpriteSheet)mainRes.getChild(4);
	    SpriteSheet spriteSheet2 = (SpriteSheet)mainRes.getChild(5);
	    StateDecoder hudRes = board.loadResource((byte)11, true);
	    boardLayer = (WidgetContainer)hudRes.getChild(0);
	    boardLayer.setBounds((short)12, (short)17, (short)152, (short)95);
	    boardLayer.setOwner(level);
	    WidgetContainer nextFrame = (WidgetContainer)hudRes.getChild(1);
	    nextFrame.setBounds((short)0, (short)0, (short)152, (short)95);
	    nextSprite = new ColumnLayout(nextFrame, spriteSheet1, false);
	    WidgetContainer titleFrame = (WidgetContainer)hudRes.getChild(2);
	    titleFrame.setBounds((short)3, (short)3, (short)146, (short)89);
	    titleSprite = new ColumnLayout(titleFrame, spriteSheet2);
	    messagePanel = (TextBox)hudRes.getChild(24);
	    messagePanel.setBounds((short)3, (short)4, (short)140, (short)15);
	    ((WidgetContainer)hudRes.getChild(4)).setBounds((short)3, (short)15, (short)140, (short)74);
	    imagePanel = (TextBox)hudRes.getChild(3);
	    imagePanel.setBounds((short)0, (short)15, (short)140, (short)74);
	    boardLayer.setVisible(false);
	    layer2 = (WidgetContainer)this.pendingDialog.getChild(4);
	    gridLayer = (WidgetContainer)this.pendingDialog.getChild(1);
	    WidgetContainer playerFrame = (WidgetContainer)mainRes.getChild(0);
	    SpriteSheet spriteSheet3 = (SpriteSheet)mainRes.getChild(1);
	    statsPanel = (TextBox)this.pendingDialog.getChild(5);
	    statsLayer = (WidgetContainer)this.pendingDialog.getChild(6);
	    short[] viewBounds = TileMatchGame.copyQuad(playerFrame.getBounds());
	    viewBounds[3] = (short)(boardState - levelNo + 6);
	    viewBounds[2] = (short)(boardState - levelNo + 6);
	    playerFrame.setBoundsArray(viewBounds);
	    cursorRow = 12;
	    cursorX = 17;
	    gridLayer.setSize(gridLayer.width, layer2.height);
	    gridLayer.setPosition((short)cursorRow, (short)cursorX);
	    layer2.setPosition((short)0, (short)0);
	    player = new PlayerSprite(playerFrame, spriteSheet3, gridLayer.getX() - 1, gridLayer.getY() + 0, boardState, levelNo);
	    // A cell index saved by queueAction restores the player position; -1 keeps the position
	    // the constructor gives.
	    int savedPos = board.game.cursorCell;
	    if (savedPos != -1) {
	        short[] pos = TileMatchGame.copyPair(TileMatchGame.indexToCoords(savedPos));
	        PlayerSprite sprite = player;
	        short x = pos[0];
	        short y = pos[1];
	        sprite.row = x;
	        sprite.column = y;
	        sprite.placeOnScreen();
	    }
	    playerFrame.setOwner(gridLayer.parent);
	    refreshHud(false);
	    boardSprite = new ColumnLayout((WidgetContainer)this.pendingDialog.getChild(21), spriteSheet1);
	    music = (ElementGroup)this.pendingDialog.getChild(24);
	    centerX = 88;
	    centerY = 94;
	    bannerSprite = new ColumnLayout((WidgetContainer)this.pendingDialog.getChild(23), spriteSheet2);
	    movesPanel = (TextBox)this.pendingDialog.getChild(25);
	    fpsCounter = new ColumnLayout((WidgetContainer)this.pendingDialog.getChild(22), spriteSheet2);
	    music.start();
	    ElementGroup musicTrack = music;
	    musicTrack.position = 0;
	    musicTrack.shown = true;
	    LevelController controller = board.levelController;
	    StateDecoder ctlRes = ((Board)TileMatchGame.game.screen).loadResource((byte)16, true);
	    controller.rightSprite = (Sprite3)ctlRes.getChild(7);
	    controller.leftSprite = (Sprite3)ctlRes.getChild(8);
	    controller.leftIcon = (Sprite3)ctlRes.getChild(9);
	    controller.baseSprite = (Sprite3)ctlRes.getChild(11);
	    controller.cursorSprite = (Sprite3)ctlRes.getChild(10);
	    controller.leftIcon.setVisible(controller.reverseDirection);
	    controller.leftSprite.setVisible(controller.reverseDirection);
	    messageBox = (TextBox)mainRes.getChild(35);
	    soundTrack = (ElementGroup)mainRes.getChild(43);
	    DataRecord record = (Waveform)mainRes.getChild(44);
	    record.setEnabled(true);
	    record.setEnabled(false);
	    messageBox.setOwner(level);
	    board.show(soundTrack, true);
	    ElementGroup track2 = soundTrack;
	    track2.position = 0;
	    track2.shown = true;
	    board.inputLocked = false;
	    board.clear();
	    // Reorders siblings: statsLayer is inserted just before the player's container. Then the
	    // message box, statsLayer and the menu side view are each moved to the end of their parent
	    // in that order, which leaves the side view last.
	    Sprite3 playerChild = player.parent;
	    playerChild.parent.insertChildBefore(playerChild, statsLayer);
	    playerChild.invalidate();
	    Sprite3 box = messageBox;
	    box.parent.addChildLast(box);
	    box.invalidate();
	    Sprite3 statsRef = statsLayer;
	    statsRef.parent.addChildLast(statsRef);
	    statsRef.invalidate();
	    Sprite3 rootItem = menuController.sideView;
	    rootItem.parent.addChildLast(rootItem);
	    rootItem.invalidate();
	}

	/**
	 * Outside the demo, locks the scene. When the board is not in a transition it restarts the
	 * music, and for normal play outside mode 3 it deselects, saves the game and sends key 18.
	 */
	public final void onDestroy() {
		if (!menuOpen) {
	    	((Board)TileMatchGame.game.screen).sceneLocked = true;
	    }
	    
	    TileMatchGame game = ((Board)TileMatchGame.game.screen).game;
	    if (!((Board)TileMatchGame.game.screen).inTransition()) {
	        music.onEvent(0, 32767);
	        ElementGroup track = music;
	        track.position = 0;
	        track.shown = true;
	        if (game == null || game.mode != 3 && !menuOpen) {
	        	game.board.deselect();
	        	game.save();
	        	handleKey(18);
	        }
	    }
	}

	/**
	 * Acts only in demo mode. gridLayer becomes a window three cells tall, shifted five cells
	 * along its second coordinate, while layer2 shifts the same amount back. With cellSize 19 that
	 * is height 57 at 17 + 95 = 112 and layer2 at -95. It then picks the demo start, primes the
	 * controller and runs the first step.
	 */
	public final void startDemo() {
		if (menuOpen) {
			Board board = (Board)TileMatchGame.game.screen;
			gridLayer.setSize(gridLayer.width, (short)(board.game.cellSize * 3));
			gridLayer.setPosition((short)cursorRow, (short)(cursorX + 5 * board.game.cellSize));
			layer2.setPosition((short)0, (short)(-5 * board.game.cellSize));
			// Outside mode 1, when tutorial 1 is not needed, the demo starts at step 14 (counters
			// set to 13) with the player active at row 5, column 2. Otherwise it starts at step 0
			// with the player at row 6, column 5.
			if (board.game.mode != 1 && !board.needsTutorial(1)) {
				PlayerSprite sprite = player;
				sprite.row = 5;
				sprite.column = 2;
				sprite.placeOnScreen();
				player.setActive(true);
				rowCount = 13;
				stepIndex = 13;
			} else {
				PlayerSprite sprite = player;
				sprite.row = 6;
				sprite.column = 5;
				sprite.placeOnScreen();
				rowCount = -1;
				stepIndex = -1;
			}
			stageIndex = 0;
			// A scoreTimer of -1 makes the advance(1) below begin the first step at once;
			// skipAdvance then makes the next frame's advance return without acting.
			scoreTimer = -1;
			boardLayer.setVisible(true);
			LevelController controller = ((Board)TileMatchGame.game.screen).levelController;
			controller.finished = false;
			controller.configure(((Board)TileMatchGame.game.screen).game.mode, 1);
			controller.refreshState();
			controller.finished = true;
			advance(1);
			skipAdvance = true;
		}
	}

	/**
	 * Resets the tick and the scene lock, fills keyCodes with the sequence handleSoftKeys reads,
	 * deactivates the player and calls game.init before the base class loads. In demo mode it
	 * swaps in the demo soft key labels and marks the controller finished. The level and score
	 * texts are written last, then board.started is set.
	 */
	public final void loadScreen() {
	    Board board = ((Board)TileMatchGame.game.screen);
	    board.tick = 0;
		((Board)TileMatchGame.game.screen).sceneLocked = false;
	    keyCodes[0] = 8;
	    keyCodes[1] = 10;
	    keyCodes[2] = 9;
	    keyCodes[3] = 8;
	    keyCodes[4] = 14;
	    keyCodes[5] = 13;
	    player.setActive(false);
	    board.game.init();
	    super.loadScreen();
	    if (menuOpen) {
	        StateDecoder decoder = ((Board)TileMatchGame.game.screen).loadResource((byte)11, true);
	        setSoftKeyText(4, (ByteText)decoder.getChild(19));
	        setSoftKeyText(5, (ByteText)decoder.getChild(16));
	        topItem.frameStart = 99;
	        bottomItem.frameStart = 100;
	        board.levelController.finished = true;
	    }
	    writeMoves();
	    writeStats(true);
	    board.started = true;
	}

	// writes the score to a string, which will then be displayed onscreen
	private void writeStats(boolean updateTextBox) {
	    ByteText text = new ByteText();
	    TileMatchGame game = ((Board)TileMatchGame.game.screen).game;
	    // Writes only when updateTextBox is set; restart passes true after zeroing the score, so
	    // the panel shows 0.
	    if (updateTextBox) {
	        text.assign(new ByteText(game.score));
	        statsPanel.setText(text);
	    }
	}

	/**
	 * Shows the current level number in the moves panel; loadScreen and event 6 call it.
	 */
	private void writeMoves() {
	    Board board = (Board)TileMatchGame.game.screen;
	    ByteText text = new ByteText();
	    text.assign(new ByteText(board.game.level));
	    movesPanel.setText(text);
	}

	// steps the demo script; called each frame while menuOpen is set
	private void advance(int delta) {
		// A pending skip set by startDemo uses up this call.
		if (skipAdvance) {
	        skipAdvance = false;
	        return;
	    }
	    Board board = (Board)TileMatchGame.game.screen;
	    TileMatchGame game = board.game;
		// The script pauses while the board animation is in state 4 or the game state is 0.
		boolean result = game.board != null
           && game.board.animationState == 4;
		if (result) {
	        return;
	    }
	    if (game.state == 0) {
	        return;
	    }
	    scoreTimer -= delta;
	    // scoreTimer drops on every call. While a step waits with time left, or after the demo has
	    // ended, nothing more happens.
	    if (stepWaiting && scoreTimer >= 0 || demoDone) {
	        return;
	    }
	    board.levelController.update(delta);
	    if (scoreTimer < 0) {
	        // Jumps between mode paths. Mode 1 goes from 13 to 20. Mode 2 goes 18 → 32 → 33 → 34 →
	        // 19 → 21, skipping 20. A full mode 2 run is 0 to 18, then 32, 33, 34, 19, 21, 22, 23,
	        // with rowCount reaching 25 at step 23.
	        if (stepIndex == 13 && game.mode == 1) {
	            stepIndex = 20;
	        } else if (stepIndex == 18 && game.mode == 2) {
	            stepIndex = 32;
	        } else if (stepIndex == 19 && game.mode == 2) {
	            stepIndex = 21;
	        } else if (stepIndex == 34 && game.mode == 2) {
	            stepIndex = 19;
	        } else {
	            stepIndex++;
	        }
	        rowCount++;
	        // Stepping past speedLimit ends the demo once. Soft key 4 gets text child 20, the
	        // tutorial flag is cleared, and demoDone keeps later calls out. Mode 1 ends after 18
	        // steps (0 to 13 and 20 to 23).
	        if (rowCount > speedLimit) {
	            if (!demoDone) {
	                stepWaiting = true;
	                ByteText msg = new ByteText();
	                msg.assign((ByteText)(((Board)TileMatchGame.game.screen)).loadResource((byte)11, true).getChild(20));
	                setSoftKeyText(4, msg);
	                demoDone = true;
	                board.setTutorial(game.mode - 1, false);
	            }
	            return;
	        }
	        // A new step loads its duration and clears stepAccum, so interval steps count from
	        // zero.
	        scoreTimer = levelTable[stepIndex][0];
	        stepWaiting = false;
	        stepAccum = 0;
	        // Steps with a text id raise stageIndex and show that text centered vertically in
	        // imagePanel. They also build the title from child 21, stageIndex, child 22, the total
	        // count and ")".
	        if (levelTable[stepIndex][1] != -1) {
	            stageIndex++;
	            StateDecoder decoder = ((Board)TileMatchGame.game.screen).loadResource((byte)11, true);
	            ByteText titleBytes = (ByteText)decoder.getChild(levelTable[stepIndex][1]);
	            imagePanel.setText(titleBytes);
	            imagePanel.setPosition(imagePanel.x,
	            (short)((imagePanel.parent.height - imagePanel.height) / 2));
	            stepWaiting = true;
	            ByteText title = new ByteText();
	            title.assign((ByteText)decoder.getChild(21));
	            title.append(new ByteText(stageIndex));
	            title.append((ByteText)decoder.getChild(22));
	            ByteText numBytes = new ByteText();
	            // pad is the total number of titled steps on this run's path. Mode 1 passes 0, 1,
	            // 7, 10, 20, 23 (6). A full mode 2 run passes 0, 1, 7, 10, 14, 15, 17, 19, 23 (9).
	            // Mode 2 started at step 14 passes 14, 15, 17, 19, 23 (5, hence minus 4).
	            int pad = 0;
	            if (game.mode == 1) {
	                pad = 6;
	            } else if (game.mode == 2) {
	                pad = 9;
	            }
	            if (game.mode != 1 && !board.needsTutorial(1)) {
	                pad -= 4;
	            }
	            byte[] digits = new byte[16];
	            // formatInt fills digits and returns an offset n; the bytes from n to the end of
	            // the 16-byte buffer are appended.
	            int n = TileMatchGame.formatInt(digits, pad);
	            numBytes.copyFrom(digits, n, 16 - n);
	            title.append(numBytes);
	            ByteText suffix = new ByteText();
	            suffix.assign(TileMatchGame.toByteString(")"));
	            title.append(suffix);
	            messagePanel.setText(title);
	        }
	    }
	    // This switch runs on every call that gets this far, not only when the step changes. Cases
	    // that must act once set stepWaiting, which stops further calls until the timer runs out.
	    // Cases 16, 21 and 22 act on accumulated time instead.
	    switch (stepIndex) {
	    case 3:
	        player.setActive(true);
	        stepWaiting = true;
	        break;
	    case 4:
	    case 5:
	    case 6:
	        // Each of steps 4 to 6 moves the player once with direction 20.
	        player.onKey(game.state, 20);
	        stepWaiting = true;
	        break;
	    case 9:
	    case 32:
	        game.selectCell(player.row, player.column);
	        player.setAnimation(game.state);
	        stepWaiting = true;
	        break;
	    case 12:
	        board.levelController.finished = false;
	        player.onKey(game.state, 18);
	        board.levelController.finished = true;
	        stepWaiting = true;
	        break;
	    case 13:
	        if (game.mode == 2) {
	        	board.levelController.finished = false;
	        	board.levelController.applyScore(10, true, 2);
	        	board.levelController.finished = true;
	        }
	        stepWaiting = true;
	        break;
	    case 16:
	        stepAccum += delta;
	        board.levelController.finished = false;
	        // Every 45 ms of accumulated time gives the controller one update with 32767; a 100 ms
	        // frame runs two updates and carries 10 ms. Once the controller state leaves 0, the
	        // alerts are set and the step waits.
	        while (stepAccum >= 45) {
	            stepAccum -= 45;
	            board.levelController.update(32767);
	        }
	        if (board.levelController.state != 0) {
	            board.levelController.setAlerts(false, true, false);
	            stepWaiting = true;
	        }
	        board.levelController.finished = true;
	        break;
	    case 21:
	        stepAccum += delta;
	        board.levelController.finished = false;
	        // Adds 20 points per 400 ms for as long as the step lasts, so step 21's 2000 ms adds
	        // about 100 points.
	        while (stepAccum >= 400) {
	            stepAccum -= 400;
	            game.addScore(20);
	            if (game.mode == 2) {
	            	board.levelController.applyScore(20, true, 3);
	            }
	        }
	        board.levelController.finished = true;
	        break;
	    case 22:
	        stepAccum += delta;
	        board.levelController.finished = false;
	        // Adds 30 points per 150 ms until the controller state leaves 0; it then sets the
	        // alerts and waits.
	        while (stepAccum >= 150) {
	            stepAccum -= 150;
	            game.addScore(30);
	            if (game.mode == 2) {
	            	board.levelController.applyScore(30, true, 2);
	            }
	        }
	        if (board.levelController.state != 0) {
	            board.levelController.setAlerts(true, false, true);
	            stepWaiting = true;
	        }
	        board.levelController.finished = true;
	        break;
	    case 33:
	        board.levelController.finished = false;
	        player.onKey(game.state, -18);
	        board.levelController.finished = true;
	        stepWaiting = true;
	        break;
	    case 34:
	        // Resets the controller to state 0 with progress 1 and shows its right, cursor and
	        // base sprites before mode 2 awards 10 points.
	        if (board.levelController.state != 0) {
	        	LevelController controller = board.levelController;
	        	controller.state = 0;
	        	controller.finished = false;
	        	controller.progress = 1;
	        	controller.rightSprite.setVisible(true);
	        	controller.cursorSprite.setVisible(true);
	        	controller.baseSprite.setVisible(true);
	        }
	        if (game.mode == 2) {
	        	board.levelController.finished = false;
	        	board.levelController.applyScore(10, true, 1);
	        	board.levelController.finished = true;
	        }
	        stepWaiting = true;
	        break;
	    default:
	        break;
	    }
	}

	/**
	 * Per-frame driver; when level is null only the base class runs. The order is the FPS meter,
	 * the delayed start of key-sequence capture, the game and controller or demo updates, the hint
	 * and idle timers, the player's pending move, then the music and message timeouts.
	 */
	public final void onEvent(int event, int delta) {
		if (level != null) {
			if (fpsMeterOn && !fpsTooLow) {
			    int sum = 0;
			    ByteText text = new ByteText(TileMatchGame.toByteString("FPS: "));
			    // Each frame adds a sample of 1000 / delta (a delta of 40 gives 25). Then the
			    // count is lowered by one and every sample shifts down a slot, dropping
			    // samples[0].
			    if (delta > 0) {
			        fpsHistory.add(1000 / delta);
			        FpsCounter history = fpsHistory;
			        if (history.count > 0) {
			            if (history.count > 0) {
			                history.count--;
			            }
			            for (int j = 0; j < history.count; j++) {
			                history.samples[j] = history.samples[j + 1];
			            }
			        }
			    }
			    for (int j = fpsHistory.count - 1; j >= 0; j--) {
			        sum += fpsHistory.samples[j];
			    }
			    int avg = sum / fpsHistory.count;
			    // Averages at or below 5 add delta to idleMs; past 2000 ms the meter switches to
			    // showing FPS TOO LOW in both items.
			    if (avg <= 5) {
			        idleMs += delta;
			        if (idleMs > 2000) {
		            	fpsTooLow = true;
		            }
			    } else {
			        idleMs = 0;
			    }
			    if (fpsTooLow) {
			        text.assign(TileMatchGame.toByteString("FPS TOO LOW"));
			        titleItem.setText(new ByteText(text));
			        footerItem.setText(new ByteText(text));
			    } else {
			        text.append(new ByteText(avg));
			        footerItem.setText(new ByteText(text));
			        // The title item is rewritten only when a new lowest average appears.
			        if (avg < lowestFps) {
			            text.assign(TileMatchGame.toByteString("LOWEST: "));
			            lowestFps = avg;
			            text.append(new ByteText(avg));
			            titleItem.setText(new ByteText(text));
			        }
			    }
			}
			if (demoMode) {
			    demoTimer += delta;
			    // 3000 ms after key 6 was released, capture begins at keyIndex 0 with
			    // keySequenceOk true. State 1 and event 19 keep the player inactive while keys are
			    // read.
			    if (demoTimer > 3000) {
			        demoMode = false;
			        keyIndex = 0;
			        keySequenceOk = true;
			        ((Board)TileMatchGame.game.screen).game.state = 1;
			        triggerEvent(19, true, -1);
			    }
			}
			inputIdleMs += delta;
			Board board = (Board)TileMatchGame.game.screen;
			TileMatchGame game = board.game;
			int mode = game.mode;
			if (!suspended) {
				game.update(delta);
				if (!menuOpen) {
					board.levelController.update(delta);
					// Hints and the idle animation run only in states other than 0 and 1.
					if (game.state != 1 && game.state != 0) {
						if (game.mode != 3) {
							hintTimer += delta;
							// Every 15000 ms since the last reset (event 15 also zeroes the
							// timer), the hint cell is selected if the menu is in phase 1 and a
							// hint exists.
							if (hintTimer >= 15000) {
								boolean flag = menuController.phase != 1;
								if (!flag && game.hintIndex != -1) {
									game.board.selectCell(game.hintIndex);
								}
								hintTimer = 0;
							}
						}
						idleAnimTimer += delta;
						// At 60000 ms the layout animation plays only if no key came in the last
						// 3000 ms. Otherwise the timer is held at 60000, so it fires on the first
						// frame that meets that condition.
						if (idleAnimTimer >= 60000) {
							if (inputIdleMs >= 3000) {
								game.board.startLayout();
								idleAnimTimer = 0;
							} else {
								idleAnimTimer = 60000;
							}
						}
					}
				} else {
					advance(delta);
				}
				// A move stored by onKeyDown is applied once the sprite reaches moveState 2. On a
				// successful swap, 20 decrements the column, -20 increments it, -18 increments the
				// row and 18 decrements it, with a delay of 200; a failed swap uses 400. The
				// animator gets position 300 + delay (500 or 700), and the move is cleared with
				// moveState back at 1.
				int move = player.lastKey;
				if (move != 0 && player.moveState == 2) {
					boolean moved = game.swapToward(move, player.row, player.column);
					PlayerSprite sprite = player;
					int delay;
					if (moved) {
						if (sprite.lastKey == 20) {
							sprite.column--;
						} else if (sprite.lastKey == -20) {
							sprite.column++;
						} else if (sprite.lastKey == -18) {
							sprite.row++;
						} else if (sprite.lastKey == 18) {
							sprite.row--;
						}
						delay = 200;
						sprite.turning = !sprite.turning;
					} else {
						delay = 400;
					}
					sprite.animator.setScale(-65536);
					sprite.animator.position = 300 + delay;
					sprite.animator.shown = false;
					sprite.lastKey = 0;
					sprite.moveState = 1;
				}
			}
			if (!music.isActive()) {
				// While music is inactive, pauseTimer counts down from the 400 set in refresh and
				// then restarts the music.
				pauseTimer -= delta;
				if (pauseTimer <= 0) {
					music.onEvent(0, 32767);
					ElementGroup track = music;
					track.position = 0;
					track.shown = true;
				}
			}
			if (!soundTrack.isActive()) {
				// Frames of 400 ms or more count as only 100 ms, so one long stall takes just 100
				// off the 2160 ms message time.
				if (delta < 400) {
					messageTimer -= delta;
				} else {
					messageTimer -= 100;
				}
				if (messageTimer <= 0) {
					ElementGroup track = soundTrack;
					track.position = 0;
					track.shown = true;
					messageBox.setVisible(false);
					game.startAnimation(pendingSound);
					pendingSound = -1;
				}
			} else if (suspended) {
				switch (mode) {
				case 1:
				case 2:
					handleKey(102);
					break;
				default:
					break;
				}
				suspended = false;
			}
		}
		super.onEvent(event, delta);
	}

}
