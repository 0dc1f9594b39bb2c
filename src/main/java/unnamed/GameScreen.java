/*
 * Runs one screen shown over the game board. It waits for the screen's data to load, builds the
 * soft keys and views, and plays an opening transition and fade. It then turns key, command and
 * row-state events into actions, and on leaving plays a closing transition before passing the
 * chosen action to the board. onEvent is the per-frame driver: while level is null it polls
 * pendingDialog until phase 6, then calls init, loadScreen and onPause in that order. After that
 * it steps the quit timer, the name-entry cursor, and the opening and closing states. Actions
 * reach the board through queueAction, openMenu and performAction, and exit removes the screen and
 * reports its id.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class GameScreen extends FocusNode {
	/**
	 * Selects the per-screen branches below, for example 14, 16, 18, 19, 24 and 31. onAction
	 * treats a value below -1 as return-only and flips it to positive once it has been used.
	 */
	public byte screenId;
	/**
	 * Counts up from 0 in updateFade; the fade ends once it reaches 200.
	 */
	public int fadeProgress;
	/**
	 * Created on first use by ensureCursor and dropped in exit. Key 4 also uses it as the intro
	 * object whose phase onEvent watches.
	 */
	public CutsceneScene cursor;
	public Sprite3 currentScreen;
	/**
	 * The two soft-key rows. setSoftKey stores each row's action id in frameStart, and pressed
	 * means the key is enabled.
	 */
	public ToggleControl topItem;
	public ToggleControl bottomItem;
	public TextBox titleItem;
	public TextBox footerItem;
	public Waveform scrollTop;
	public Waveform scrollBottom;
	/**
	 * Holds the two soft-key waveforms while the screen is open. exit removes it from the screen
	 * timer.
	 */
	public ElementGroup scrollPane;
	public PageFlipper menuController;
	/**
	 * Loaded screen data. onEvent waits for phase 6, init reads the views from it in order, and
	 * loadScreen and the name entry read texts from fixed child slots.
	 */
	public StateDecoder pendingDialog;
	/**
	 * Stays null until init runs. onEvent, queueAction and exit use it to tell a built screen from
	 * one still loading.
	 */
	public WidgetContainer level;
	/**
	 * Set by loadScreen while the opening transition and fade run; onEvent clears it when both
	 * have finished.
	 */
	public boolean transitioning;
	public boolean fading;
	/**
	 * Set when key 4 starts the intro. onEvent replays key 4 once the intro phase reaches 600.
	 */
	public boolean closing;
	/**
	 * Set while the closing transition runs. performAction fires when it finishes.
	 */
	public boolean closing2;
	/**
	 * Text last used to place the name-entry cursor. It starts as "A", so an empty field counts as
	 * changed on the first frame and the prompt gets set.
	 */
	public ByteText lastText;
	/**
	 * Marks the two-stage opening of screens 18 and 31: the content stays hidden until the first
	 * transition ends.
	 */
	public boolean waitingForFinish;
	public boolean inputBlocked;
	public boolean timedOut;
	/**
	 * Milliseconds since the quit was requested; the app quits at 2000.
	 */
	public int timeoutCounter;
	public boolean waitingForStart;
	/**
	 * Action id waiting for the closing transition; 0 means none.
	 */
	public int pendingAction = 0;

	/**
	 * Sets up a soft key action: shows the button label and highlights/disables it.
	 *
	 * @param keyCode Soft key code
	 * @param label   Button label text
	 * @param action  Action index for the button command (0 = hidden/disabled)
	 */
	public final void setSoftKey(int keyCode, ByteText label, int action) {
		// A fresh empty text is used when action is 0, so a disabled key shows no label.
		ByteText labelValue = new ByteText();
		boolean actionVisible = action != 0;
		if (actionVisible) {
			labelValue.assign(label);
		}
		setSoftKeyText(keyCode, labelValue);
		// Key 4 maps to the top row here and in setSoftKeyText, while handleSoftKeys highlights
		// the bottom row for key 4.
		if (keyCode == 4) {
			topItem.setPressed(actionVisible);
			topItem.frameStart = (byte) action;
		} else {
			bottomItem.setPressed(actionVisible);
			bottomItem.frameStart = (byte) action;
		}
	}

	/**
	 * Sets the label text for a soft key.
	 *
	 * @param keyCode Soft key code (4 selects the title label, anything else the footer label)
	 * @param text    Label text value
	 */
	public final void setSoftKeyText(int keyCode, ByteText text) {
		if (keyCode == 4) {
			titleItem.setText(text);
		} else {
			footerItem.setText(text);
		}
	}

	public void onPause() {}

	/**
	 * Refreshes the game screen: reopens the menu if closing, otherwise
	 * re-displays the stored current screen.
	 */
	public void refresh() {
		// closing2 is set when openMenu was called during the opening transition and returned
		// early. The deferred close is started here, once that transition has ended.
		if (closing2) {
			openMenu();
		} else {
			TileMatchGame.game.screen.setCurrent(currentScreen);
		}
	}

	public void queueAction(int actionId) {
		// Only the first request switches screens and starts the close. A later request while one
		// is pending just replaces the id, so the last one wins.
		if (pendingAction == 0) {
			TileMatchGame.game.screen.setCurrent(TileMatchGame.game.screen);
			pendingAction = actionId;
			// A screen whose data has not loaded has no views to animate, so the action runs at
			// once without a closing transition.
			if (level == null) {
				removeFromFocus();
				TileMatchGame.game.screen.setCurrent(TileMatchGame.game.screen);
				performAction();
			} else {
				openMenu();
			}
		} else {
			pendingAction = actionId;
		}
	}

	public final void performAction() {
		((Board) TileMatchGame.game.screen).release();
		((Board) TileMatchGame.game.screen).clear();
		// The id is read and pendingAction reset before exit and handleAction, so the action
		// handler can queue a new action without it being overwritten.
		int pendingActionValue = pendingAction;
		pendingAction = 0;
		exit();
		((Board) TileMatchGame.game.screen).handleAction(pendingActionValue);
	}

	public boolean handleSoftKeys(int keyCode, boolean released) {
		boolean handled = true;
		switch (keyCode) {
		case 4:
		case 23:
			// Only an enabled key (pressed) is highlighted. It stays highlighted from the press
			// event (released false) until the release event.
			if (bottomItem != null && bottomItem.pressed) {
				bottomItem.setHighlighted(released != true);
			}
			break;
		case 5:
		case 22:
			if (topItem != null && topItem.pressed) {
				topItem.setHighlighted(released != true);
			}
			break;
		default:
			handled = false;
		}
		return handled;
	}

	public boolean onKeyDown(int keyCode) {
		return false;
	}

	public boolean handleKey(int actionId) {
		Board game = (Board) TileMatchGame.game.screen;
		boolean handled = true;
		// Ids not listed here leave handled false, so the caller can pass the event on.
		switch (actionId) {
		case -4:
		case 1:
		case 2:
		case 10:
		case 14:
		case 15:
		case 16:
		case 18:
		case 20:
		case 21:
		case 25:
		case 77:
		case 79:
		case 127:
		case 33:
		case 80:
		case 92:
		case 93:
		case 123:
		case 118:
		case 103:
		case 102:
		case 81:
		case 104:
		case 82:
		case 83:
		case 84:
		case 85:
		case 86:
		case 87:
		case 114:
		case 89:
		case 120:
		case 90:
		case 91:
		case 126:
		case 22:
		case 32:
		case 101:
		case 119:
		case 122:
			// Actions run by the game screen once this screen has closed
			queueAction(actionId);
			break;
		case 4:
			// The first key 4 on a screen waiting to start only runs the intro and sets closing.
			// onEvent calls key 4 again when the intro phase reaches 600, and closing is still set
			// at that point, so the else branch then runs the selected row's action.
			if (waitingForStart && !closing) {
				cursor.startIntro();
				TileMatchGame.game.screen.setCurrent(game);
				closing = true;
			} else {
				SelectionList optionList = (SelectionList) currentScreen;
				ToggleControl selectedOption = optionList.getItem2(optionList.selectedIndex);
				// The selected row's frameStart is treated as an action id and handled
				// recursively; for most ids that means queueAction.
				handleKey(selectedOption.frameStart);
			}
			break;
		case 5:
			// Send key 21 events to the list of the selected row
			SelectionList levelList = (SelectionList) currentScreen;
			ToggleControl currentLevel = levelList.getItem2(levelList.selectedIndex);
			ListMenu levelMenuList = (SelectionList) currentLevel.getChildAt(1);
			// Sends a key-down event and then a release event for key 21 to the nested list, like
			// a single key press.
			levelMenuList.dispatch(levelMenuList, -120, 21);
			levelMenuList.dispatch(levelMenuList, -122, 21);
			break;
		case 6:
			// Quit after a delay; with sound on, play sound 20 and wait 2000 ms first
			TileMatchGame.game.screen.setCurrent(game);
			if (game.soundOn) {
				game.musicPlaying = false;
				TileMatchGame.getDataStore().stop();
				game.playSound(20, true);
				timeoutCounter = 0;
			} else {
				// Without sound the counter starts at the limit, so the next onEvent quits at
				// once.
				timeoutCounter = 2000;
			}
			timedOut = true;
			break;
		case 11:
			SelectionList settingList = (SelectionList) currentScreen;
			ToggleControl curSetting = settingList.getItem2(0);
			SelectionList curSettingMenu = (SelectionList) curSetting.getChildAt(1);
			// The first entry of the setting list means sound on.
			game.soundOn = curSettingMenu.selectedIndex == 0;
			if (game.soundOn) {
				game.playSound(0, true);
			} else {
				game.musicPlaying = false;
				TileMatchGame.getDataStore().stop();
			}
			break;
		case 88:
			game.clearHighScores();
			game.scoresDirty = true;
			// Action 1 is handled like the other queued ids once the scores have been marked for
			// saving. Keys 98 and 17 below do the same.
			handleKey(1);
			break;
		case 99:
			((GameScene) this).restart();
			break;
		case 98:
			for (int index = 0; index < 2; index++) {
				game.setTutorial(index, true);
			}
			handleKey(1);
			break;
		case 100:
			handleKey(101);
			break;
		case 17:
			game.scoresDirty = true;
			handleKey(1);
			break;
		case 13:
			TileMatchGame tileGame = game.game;
			ByteText enteredName = ((T9TextField) currentScreen).font.text;
			int currentDifficulty = tileGame.score;
			int chapterIndex = tileGame.mode;
			int newScore = currentDifficulty;
			ByteText swapEntry = new ByteText();
			ByteText newEntry = new ByteText();
			newEntry.assign(enteredName);
			// Each mode has five score slots, starting at (mode - 1) * 5. Mode 2 uses slots 5 to
			// 9.
			int startIndex = (chapterIndex - 1) * 5;
			boolean rankFound = false;
			int targetRank = -1;
			for (int index = startIndex; index < startIndex + 5; index++) {
				// Insertion by rippling: from the first slot whose score the new one meets or
				// beats, every later slot takes the entry carried down from above it, and the last
				// entry drops off. Example: slots 500, 400, 300, 200, 100 and a new score of 350
				// give 500, 400, 350, 300, 200, with the new entry at the third slot. A tie places
				// the new entry above the old one.
				if (newScore >= game.highScores[index] || rankFound) {
					int tempScore = game.highScores[index];
					swapEntry.assign(game.highScoreNames[index]);
					game.highScores[index] = newScore;
					game.highScoreNames[index].assign(newEntry);
					newScore = tempScore;
					newEntry.assign(swapEntry);
					rankFound = true;
					if (targetRank == -1) {
						targetRank = index;
					}
				}
			}
			// In mode 2 the rank is made relative to the mode's first slot (slot 7 becomes 2); in
			// other modes the absolute slot is kept. If no score was beaten, targetRank stays -1
			// before this adjustment.
			game.highlightRank = tileGame.mode == 2 ? targetRank - 5 : targetRank;
			game.scoresDirty = true;
			// The scores are saved later by flushPending; action 86 is queued like the ids above.
			handleKey(86);
			break;
		default:
			handled = false;
		}
		return handled;
	}

	public boolean onAction(Sprite3 sub, int eventType, int key) {
		boolean consumed = true;
		if (key == 24 || screenId < -1) {
			// Key 24, or a screen id marked negative: only return to the game screen
			removeFromFocus();
			TileMatchGame.game.screen.setCurrent(TileMatchGame.game.screen);
			if (screenId < -1) {
				// Making the id positive means the next event with a key other than 24 reloads
				// this screen instead of only returning. For example, -5 becomes 5.
				screenId = (byte) -screenId;
			}
		} else {
			// Key 0 goes on to the next handler when input is blocked; otherwise the screen is reloaded
			if (inputBlocked && key == 0) {
				setOwner(null);
				previous.dispatch(sub, eventType, key);
			} else {
				boolean widgetIsFooterRow = true;
				// Sets pendingDialog to the newly loaded data. onEvent builds the screen once that
				// data reaches phase 6.
				pendingDialog = ((Board) TileMatchGame.game.screen).loadResource(screenId, widgetIsFooterRow);
				((Board) TileMatchGame.game.screen).show((Widget) this, false);
			}
		}
		return consumed;
	}

	public boolean onCommand(Sprite3 sub, int command) {
		boolean handled;
		// Command 0 from a soft-key or menu row runs the action id stored in its frameStart.
		if (command == 0) {
			ToggleControl item = (ToggleControl) sub;
			handleKey(item.frameStart);
			handled = true;
		} else {
			handled = false;
		}
		return handled;
	}

	// Rows whose state changed (-128 to -125, -123) are repainted by their type
	// before the event itself is handled
	public boolean handleEvent(Sprite3 sub, int eventType, int eventData) {
		boolean handled = false;
		// Focus and checked state are both read from checked; pressed stands for the row being
		// enabled. layer picks how the row is redrawn.
		if ((eventType == -127 || eventType == -126 || eventType == -128 || eventType == -125 || eventType == -123) && (sub instanceof ToggleControl)) {
			ToggleControl item = (ToggleControl) sub;
			boolean focused = item.checked;
			boolean pressed = item.pressed;
			boolean highlighted = item.checked;
			byte field = item.layer;
			switch (field) {
			case 5:
				// Apply to this row and to every row of its nested list
				SelectionList levelMenu = (SelectionList) item.getChildAt(1);
				WidgetContainer darkEffect = (WidgetContainer) levelMenu.getChildAt(2);
				int levelItemCount = 0;
				applyMenuItem(item, pressed, focused, 1);
				// Counts the nested rows by walking the sibling chain, then applies each one by
				// index.
				for (Sprite3 chapterChild = darkEffect.firstChild; chapterChild != null; chapterChild = chapterChild.nextSibling) {
					levelItemCount++;
				}
				for (int chapterId = 0; chapterId < levelItemCount; chapterId++) {
					applyMenuItem((ToggleControl) darkEffect.getChildAt(chapterId), pressed, focused, 1);
				}
				break;
			case 4:
				// Checkbox row: frame 1 or 0 by checked state while enabled, frame 2 when disabled
				Animatable starAnim = (Animatable) item.getChildAt(0);
				if (pressed) {
					starAnim.setFrame(highlighted ? 1 : 0);
				} else {
					starAnim.setFrame(2);
				}
				break;
			case 2:
				// Show or hide the row's text
				((TextBox) item.getChildAt(0)).setVisible(pressed);
				break;
			case 0:
			case 1:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				applyMenuItem(item, pressed, focused, field);
				break;
			default:
				// Other types: nothing to apply
				break;
			}
		}
		switch (eventType) {
		case -122:
			// -122 is the soft-key release and -121 the press; the flag decides whether the key's
			// highlight stays on.
			handled = handleSoftKeys(eventData, true);
			break;
		case -120:
			handled = onKeyDown(eventData);
			break;
		// -127, -126 and -128 only trigger the row repaint above and return false.
		case -127:
			break;
		case -126:
			break;
		case -125:
			handled = onCommand(sub, eventData);
			break;
		case -116:
			// Dirty scores and progress are saved before the screen is removed.
			flushPending();
			exit();
			break;
		case -121:
			handled = handleSoftKeys(eventData, false);
			break;
		case -123:
			if (eventData == 0) {
				// A -123 event with data 0 closes the screen only when it comes from this screen
				// itself, but it is reported as handled for any source.
				if (sub == this) {
					flushPending();
					exit();
				}
				handled = true;
			}
			break;
		case -128:
			break;
		case -111:
			NavigableContainer displayManager = TileMatchGame.game.screen;
			// Same quit sequence as the timeout in onEvent: the focused node gets -116 once before
			// the visible flag is set, then the app quits.
			if (!displayManager.visibleFlag) {
				Sprite3 topSprite = displayManager.focusNode;
				if (topSprite != null) {
					topSprite.dispatch(topSprite, -116, -1);
				}
				displayManager.visibleFlag = true;
			}
			TileMatchGame.midlet.quit();
			break;
		case -118:
			handled = onAction(sub, eventType, eventData);
			break;
		}
		return handled;
	}

	// Repaints a row by its type: fonts by enabled and focus state, attached
	// lists and indicators, and the text cursor for focused text rows
	public final void applyMenuItem(ToggleControl item, boolean pressed, boolean selected, int field) {
		// Font slots in the loaded panel data: child 1 is the normal font, child 2 the focused
		// font, and child 3 the font of a disabled text row.
		StateDecoder panelState = ((Board) TileMatchGame.game.screen).loadResource((byte) 8, true);
		Font normalFont = (Font) panelState.getChild(1);
		int insertIndex = -1;
		if (field == 6) { // text row: font follows the enabled state
			Font selectedFont = (Font) panelState.getChild(3);
			TextBox labelField = (TextBox) item.getChildAt(0);
			labelField.setFont(pressed ? normalFont : selectedFont);
		} else {
			// Every row type except text rows is hidden while disabled; a text row stays visible
			// and only changes its font.
			item.setVisible(pressed); // show or hide the row
		}
		if (pressed) {
			Font selectedFont = (Font) panelState.getChild(2);
			// For an enabled text row this replaces the font set above with the focus-based one.
			if (field == 5 || field == 0 || field == 1 || field == 8 || field == 6 || field == 10) {
				TextBox valueField = (TextBox) item.getChildAt(0);
				valueField.setFont(selected ? selectedFont : normalFont);
			}
			if (field == 9) { // expandable row: frame and attached list follow the focus
				Animatable animatedField = (Animatable) item.getChildAt(0);
				if (selected) {
					animatedField.setFrame(1);
					// Opening an expandable row also resets its attached list to the first entry
					// without notifying it.
					if (item.self() instanceof SelectionList) {
						((SelectionList) item.self()).setSelectedIndex(0, false);
					}
				} else {
					animatedField.setFrame(0);
				}
				item.self().setVisible(selected);
			}
			if (field == 0) { // show the row's indicator while focused
				((Animatable) item.getChildAt(1)).setVisible(selected);
			}
			if (field == 7) { // show or hide the attached widget with the focus
				item.self().setVisible(selected);
			}
			if (field == 6 && selected) { // focused text row: place the cursor in its text
				ensureCursor();
				TextBox cursorLabel;
				cursorLabel = (TextBox) item.getChildAt(0);
				// The cursor goes just past the end of the label text, measured in pixels by the
				// label's font.
				int cursorAnchorIndex = cursorLabel.font.stringWidth(cursorLabel.text);
				ToggleControl cursorList = null;
				boolean focusLabelOnly = true;
				if (screenId == 19) {
					if (item.frameStart == 10) {
						focusLabelOnly = false;
					} else {
						SelectionList levelList;
						levelList = (SelectionList) item.getChildAt(1);
						// On screen 19 a row other than action 10 places the cursor next to its
						// attached list, 26 pixels past that list's widest item, and passes the
						// list's up arrow along.
						insertIndex = TileMatchGame.widestItem((SelectionList) levelList) + 26;
						cursorList = levelList.upArrow;
						focusLabelOnly = false;
					}
				}
				cursor.layoutSprites(cursorLabel, cursorList, cursorAnchorIndex, insertIndex, focusLabelOnly);
			}
			if (field == 8) { // text-entry row: font by focus; the "..." placeholder is cleared while focused
				T9TextField levelField = (T9TextField) item.getChildAt(1);
				TextBox levelText = levelField.font;
				levelText.setFont(selected ? selectedFont : normalFont);
				ByteText levelName = levelText.text;
				if (selected) {
					ensureCursor();
					int homeIndex = levelText.font.stringWidth(levelName);
					ByteText emptyLevel = TileMatchGame.toByteString("...");
					// The "..." placeholder is treated as empty: it is cleared on focus and the
					// cursor is placed at 1 instead of after the dots.
					if (levelName.contentEquals(emptyLevel)) {
						levelText.setText(TileMatchGame.toByteString(""));
						homeIndex = 1;
					}
					Sprite3 cursorParent = item.getChildAt(1);
					cursor.layoutSprites(cursorParent, null, homeIndex, -1, true);
				} else if (levelName.bytes[0] == 0) {
					levelText.setText(TileMatchGame.toByteString("..."));
				}
				levelField.refresh();
			}
		}
	}

	// Runs the updates this screen left pending on the game
	public void flushPending() {
		Board game = (Board) TileMatchGame.game.screen;
		// Each save runs only when its flag is set, and the flag is cleared afterwards, so a
		// second call does nothing.
		if (game.scoresDirty) {
			game.saveScores();
			game.scoresDirty = false;
		}
		if (game.progressDirty) {
			game.saveProgress();
			game.progressDirty = false;
		}
	}

	// Starts the closing transition; the pending action runs once it has finished
	public final void openMenu() {
		int pageIndex = -1;
		this.closing2 = true;
		// closing2 is already set, so refresh starts the close once the opening transition ends.
		if (this.transitioning) {
			return;
		}
		Board game = (Board) TileMatchGame.game.screen;
		if (this.screenId == 16) {
			int completedMode = game.game.mode;
			// Screen 16 picks its closing page by the finished mode: 3 normally, 5 after mode 3.
			// loadScreen uses 2 and 4 for the opening in the same way.
			boolean panelBelowMenu = completedMode != 3;
			pageIndex = panelBelowMenu ? 3 : 5;
		}
		this.menuController.startTransition(1, pageIndex);
		this.setFade(true);
	}

	// Restarts the fade; true runs it in reverse, as used when closing
	public final void setFade(boolean fadeIn) {
		if (fadeIn) {
			// Reversing also starts position at 200 instead of 0.
			scrollPane.setScale(-65536);
			scrollPane.position = 200;
		} else {
			scrollPane.setScale(65536);
		}
		this.fadeProgress = 0;
		// The pane stays hidden until the transition finishes and onEvent or exit sets shown
		// again.
		scrollPane.shown = false;
		this.fading = true;
	}

	public final void updateFade(int delta) {
		if (this.fading) {
			this.fadeProgress += delta;
			// Example: with 50 ms frames the fade takes four updates (50, 100, 150, 200).
			if (this.fadeProgress >= 200) {
				this.fading = false;
			}
		}
	}

	public final void ensureCursor() {
		if (this.cursor == null) {
			// Created once and kept until exit. It is placed in the level just before the menu's
			// side view, so it is drawn in that position among the level's children.
			this.cursor = new CutsceneScene(-1);
			this.cursor.setOwner(this.level);
			Sprite3 backdrop = this.cursor;
			WidgetContainer bar = ((Board) TileMatchGame.game.screen).getMenuController().sideView;
			backdrop.parent.insertChildBefore(backdrop, bar);
			backdrop.invalidate();
		}
	}

	public GameScreen(byte screenId) {
		this.screenId = screenId;
		this.lastText = new ByteText();
		Board game = (Board) TileMatchGame.game.screen;
		// The screen starts in the game's root view; init later changes focus and attaches the
		// loaded views.
		setOwner(game.getRoot());
		this.lastText.assign(TileMatchGame.toByteString("A"));
	}

	public void loadScreen() {
		// The label rows are taken from the soft-key rows set by init, so loadScreen must run
		// after init.
		titleItem = (TextBox) topItem.getChildAt(0);
		footerItem = (TextBox) bottomItem.getChildAt(0);
		Board game = (Board) TileMatchGame.game.screen;
		if (screenId == 14) {
			// Builds the version text, marked when MIDlet-Version differs from the built-in version
			TextBox versionField = (TextBox) pendingDialog.getChild(4);
			ByteText titleText = new ByteText();
			titleText.append(versionField.text);
			ByteText propertyName = TileMatchGame.toByteString("MIDlet-Version");
			// Reads the MIDlet-Version property from the JAD or manifest and compares it with a
			// version built from three numbers. On a mismatch "-Error" is appended. The shown text
			// is the field's text, then the version, then data child 5, all upper-cased.
			ByteText deviceVersion = new ByteText(TileMatchGame.toByteString(((MIDlet) TileMatchGame.game.app).getAppProperty(TileMatchGame.toJavaString(propertyName))));
			ByteText dotToken = new ByteText(TileMatchGame.toByteString("."));
			ByteText expectedVersion = new ByteText((byte) 1);
			expectedVersion.append(dotToken);
			expectedVersion.append(new ByteText((byte) 5));
			expectedVersion.append(dotToken);
			expectedVersion.append(new ByteText((short) 23));
			ByteText expectedVersionCopy = new ByteText(expectedVersion);
			if (!deviceVersion.contentEquals(expectedVersionCopy)) {
				ByteText errorSuffix = TileMatchGame.toByteString("-Error");
				expectedVersionCopy.append(errorSuffix);
			}
			titleText.append(expectedVersionCopy);
			titleText.append((ByteText) pendingDialog.getChild(5));
			TileMatchGame.toUpperCase(titleText);
			versionField.setText(titleText);
			((ListMenu) currentScreen).scrollToFocus();
		} else if (screenId == 18) {
			if (game.game != null) {
				// Screen 18 ends the current game session and drops it.
				game.game.destroy();
			}
			game.game = null;
		}
		this.transitioning = true;
		if (screenId == 16) {
			int completedMode = game.game.mode;
			boolean panelBelowMenu = completedMode != 3;
			int pageIndex = panelBelowMenu ? 2 : 4;
			menuController.startTransition(pageIndex, 0);
		} else {
			PageFlipper overlay = menuController;
			StateDecoder textTable = ((Board) TileMatchGame.game.screen).loadResource((byte) 10, true);
			WidgetContainer textBlock = (WidgetContainer) textTable.getChild(16);
			// The backdrop is loaded once and cached on the page flipper, then moved to the front
			// of the text block.
			if (overlay.backdrop == null) {
				overlay.backdrop = (ImageSprite) ((Board) TileMatchGame.game.screen).loadResource((byte) 5, true).getChild(0);
			}
			overlay.backdrop.setVisible(true);
			overlay.backdrop.setOwner(textBlock);
			Sprite3 backdrop = overlay.backdrop;
			backdrop.parent.addChildFirst(backdrop);
			backdrop.invalidate();
			Sprite3 sideView = textBlock.getChildAt(1);
			textBlock.addChildFirst(sideView);
			// Screens 18 and 31 open in two stages when the menu controller is enabled. The first
			// transition runs with the content, cursor and soft keys hidden, and it returns
			// without starting a fade. onEvent then runs the second stage.
			if ((screenId == 18 || screenId == 31) && game.getMenuController().enabled) {
				int pageIndex = 1;
				menuController.startTransition(9, pageIndex);
				if (screenId == 31) {
					TextBox creditsText = (TextBox) pendingDialog.getChild(4);
					creditsText.setVisible(false);
				}
				currentScreen.setVisible(false);
				cursor.setVisible(false);
				topItem.setPressed(false);
				bottomItem.setPressed(false);
				((Board) TileMatchGame.game.screen).clear();
				boolean pending = true;
				waitingForFinish = pending;
				return;
			}
			menuController.startTransition(0, -1);
		}
		this.setFade(false);
	}

	public void exit() {
		Board game = (Board) TileMatchGame.game.screen;
		TileMatchGame.game.screen.setCurrent(game);
		game.hide(this, false);
		// The views exist only if init ran; a screen closed while still loading skips this
		// cleanup.
		if (level != null) {
			level.setOwner(null);
			level = null;
			if (cursor != null) {
				cursor.reset();
				cursor = null;
			}
			if (scrollPane != null) {
				scrollPane.removeChild(scrollTop);
				scrollTop = null;
				scrollPane.removeChild(scrollBottom);
				scrollBottom = null;
				int progress = Short.MAX_VALUE;
				// Forces the pane to its end state before it is detached from the timer.
				scrollPane.onEvent(0, progress);
				scrollPane.position = 0;
				scrollPane.shown = true;
				TileMatchGame.game.screen.timer.removeChild(scrollPane);
				scrollPane = null;
			}
		}
		// A one-shot flag on the board: it suppresses a single closed-screen report and is then
		// cleared.
		if (game.suppressReturn) {
			game.suppressReturn = false;
		} else {
			game.onScreenClosed(screenId);
		}
		currentScreen = null;
		topItem = null;
		bottomItem = null;
		titleItem = null;
		footerItem = null;
		menuController = null;
	}

	/**
	 * Initialises the screen's UI components from the loaded screen data.
	 * Retrieves the level, current screen and soft-key items from the data,
	 * builds the soft-key animations and attaches the menu views to the level container.
	 */
	public void init() {
		removeFromFocus();
		TileMatchGame.game.screen.setCurrent(TileMatchGame.game.screen);
		StateDecoder newState = pendingDialog;
		// Reading restarts from the first stored entry. The four getChild(-1) results are taken,
		// in this order, as the level, the screen content, the top soft key and the bottom soft
		// key.
		newState.nextIndex = 0;
		Object itemLevel = newState.getChild(-1);
		level = (WidgetContainer) itemLevel;
		Object screenItem = pendingDialog.getChild(-1);
		currentScreen = (Sprite3) screenItem;
		Object topKey = pendingDialog.getChild(-1);
		topItem = (ToggleControl) topKey;
		bottomItem = (ToggleControl) pendingDialog.getChild(-1);
		StateDecoder renderData = ((Board) TileMatchGame.game.screen).loadResource((byte) 10, true);
		short[] topIndex = (short[]) renderData.getChild(18);
		short[] bottomIndex = (short[]) renderData.getChild(19);
		scrollTop = new Waveform();
		// Each soft-key row gets a waveform whose shape comes from slot 18 or 19 of data 10. Both
		// start disabled, and the scroll pane groups them.
		scrollTop.attach(topItem, 1);
		scrollTop.shape = topIndex;
		scrollTop.setEnabled(false);
		scrollBottom = new Waveform();
		scrollBottom.attach(bottomItem, 1);
		scrollBottom.shape = bottomIndex;
		scrollBottom.setEnabled(false);
		scrollPane = new ElementGroup();
		scrollPane.start();
		scrollPane.position = 0;
		scrollPane.shown = true;
		scrollPane.addChild(scrollTop);
		scrollPane.addChild(scrollBottom);
		WidgetContainer container = level;
		PageFlipper menu = ((Board) TileMatchGame.game.screen).getMenuController();
		menuController = menu;
		Sprite3 titleRow = menu.titleView;
		titleRow.setOwner(container);
		Sprite3 titleBlock = titleRow;
		// The menu's title view is moved to the front of the level and its side view to the back.
		titleBlock.parent.addChildFirst(titleBlock);
		titleBlock.invalidate();
		WidgetContainer sideRow = menu.sideView;
		sideRow.setOwner(container);
		WidgetContainer sideBlock = sideRow;
		sideBlock.parent.addChildLast(sideBlock);
		sideBlock.invalidate();
		// Attaching the level to this screen comes last, after all its children are in place.
		container.setOwner(this);
	}

	public void onDestroy() {}

	public void onEvent(int flags, int deltaTime) {
		if (level == null) {
			// Phase 6 means the data is ready. Until then every frame only polls, and init,
			// loadScreen and onPause run together once.
			if (pendingDialog.phase == 6) { // data is ready: build and show the screen
				init();
				loadScreen();
				onPause();
			}
		} else {
			if (closing && cursor.phase >= 600) {
				handleKey(4);
				closing = false;
			}
			if (timedOut) {
				timeoutCounter += deltaTime;
				if (timeoutCounter >= 2000) {
					Board game = (Board) TileMatchGame.game.screen;
					if (TileMatchGame.getDataStore() != null) {
						// The data store is loaded with null before quitting.
						TileMatchGame.getDataStore().load(null);
					}
					NavigableContainer displayManager = TileMatchGame.game.screen;
					if (!displayManager.visibleFlag) {
						Sprite3 topSprite = displayManager.focusNode;
						if (topSprite != null) {
							topSprite.dispatch(topSprite, -116, -1);
						}
						displayManager.visibleFlag = true;
					}
					TileMatchGame.midlet.quit();
					return;
				}
			}
			if (screenId == 24) {
				if (cursor == null) {
					((Board) TileMatchGame.game.screen).playSound(19, true);
					ensureCursor();
				}
				TextBox editField = ((T9TextField) currentScreen).font;
				ByteText typed = editField.text;
				boolean maskedSlot = typed.bytes[0] == 0;
				// The cursor and prompt are updated only when the text changed. An empty field is
				// also updated while the top key is still enabled, so it gets disabled.
				if (!typed.contentEquals(lastText) || (maskedSlot && topItem.pressed)) {
					int spaceAdvance = 0;
					if (typed.bytes[0] == 0) {
						ByteText promptText = (ByteText) pendingDialog.getChild(4);
						topItem.setPressed(false);
						setSoftKeyText(5, new ByteText(promptText));
					} else {
						ByteText promptText = (ByteText) pendingDialog.getChild(5);
						topItem.setPressed(true);
						setSoftKeyText(5, new ByteText(promptText));
						ByteText lastCharCopy = new ByteText();
						lastCharCopy.assign(typed);
						// Takes the last typed character. When it is a space, the cursor moves 4
						// pixels further so the gap stays visible.
						int lastCharIndex = TileMatchGame.strlen(lastCharCopy.bytes) - 1;
						int lastCharLength = 1;
						int instanceLen = TileMatchGame.strlen(lastCharCopy.bytes);
						ByteText lastCharSlice;
						if (lastCharIndex >= instanceLen) {
							lastCharSlice = new ByteText();
						} else {
							int remaining = instanceLen - lastCharIndex;
							if (1 > remaining) {
								lastCharLength = remaining;
							}
							lastCharSlice = new ByteText(lastCharCopy, lastCharIndex, lastCharLength);
						}
						lastCharCopy.assign(lastCharSlice);
						ByteText spaceToken = TileMatchGame.toByteString(" ");
						if (lastCharCopy.contentEquals(spaceToken)) {
							spaceAdvance = 4;
						}
					}
					int glyphIndex = editField.font.stringWidth(typed) + spaceAdvance;
					cursor.layoutSprites(currentScreen, null, glyphIndex, -1, true);
					lastText.assign(typed);
				}
			}
			if (transitioning) {
				// Phase 1 means the menu transition is done; each stage also waits for the fade to
				// finish.
				boolean menuBusy = menuController.phase != 1;
				if (!menuBusy && !fading) {
					// Second stage of a two-stage opening: it shows the content and re-enables the
					// keys, and it keeps transitioning set so the final branch runs after this
					// stage ends.
					if (waitingForFinish) {
						if (screenId == 31) {
							TextBox finalText = (TextBox) pendingDialog.getChild(4);
							finalText.setVisible(true);
						}
						int pageIndex = -1;
						menuController.startTransition(0, pageIndex);
						boolean fadeIn = false;
						setFade(fadeIn);
						boolean visible = true;
						currentScreen.setVisible(visible);
						cursor.setVisible(true);
						topItem.setPressed(true);
						bottomItem.setPressed(true);
						waitingForFinish = false;
					} else {
						int scrollProgress = Short.MAX_VALUE;
						scrollPane.onEvent(0, scrollProgress);
						scrollPane.position = 0;
						scrollPane.shown = true;
						transitioning = false;
						// Calls refresh, which starts a deferred close if one was requested.
						refresh();
					}
				} else {
					updateFade(deltaTime);
				}
			}
			if (closing2) {
				boolean menuBusy = menuController.phase != 1;
				if (!menuBusy && !fading) {
					int scrollProgress = Short.MAX_VALUE;
					scrollPane.onEvent(0, scrollProgress);
					scrollPane.position = 0;
					scrollPane.shown = true;
					closing2 = false;
					// The pending action runs only after the closing transition and fade have both
					// ended.
					performAction();
				} else {
					updateFade(deltaTime);
				}
			}
		}
	}
}
