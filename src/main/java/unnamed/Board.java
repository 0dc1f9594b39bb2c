/*
 * Acts as the root container of all screens. It also holds the settings, high scores and tutorial
 * flags, the current game, the level bar and the sparkle pen. The constructor loads the settings
 * from save file 0 or falls back to defaults, and writeSettings stores them all again whenever
 * scores, progress or the language change. handleAction turns action codes into screen changes and
 * game starts through TileMatchGame.showScreen, and the resume-dialog action ids come back into
 * it. Resources come from the shared ResourceLoader, and sounds are handed to the shared
 * DataStore.
 */
package unnamed;

/**
 * The application object: the display root, the settings and high scores,
 * the current game, the resource and sound access and the screen flow.
 */
public final class Board extends NavigableContainer
{
	public TileMatchGame game;
	public LevelController levelController;
	public Pen pen;
	public PageFlipper menuController;
	public boolean soundOn;
	public boolean musicPlaying;
	public boolean scoresDirty;
	public boolean progressDirty;
	public boolean suppressReturn;
	public boolean sceneLocked;
	public boolean started;
	public boolean inputLocked;
	public byte language;
	/**
	 * Ten ranks, kept parallel to highScoreNames.
	 */
	public int[] highScores = new int[10];
	public ByteText[] highScoreNames = new ByteText[10];
	public int highlightRank;
	public int tick;
	// tutorial still to be shown, for modes 1 and 2
	public boolean[] tutorialFlags = new boolean[2];
	public int detailLevel = 0;
	public int effectLevel = 3;

	public Board()
	{
		super();
		levelController = new LevelController();
		pen = new Pen();
		// -1 means that no rank is highlighted.
		highlightRank = -1;
		for(int i = 0; i < 10; i++)
			highScoreNames[i] = new ByteText();
		bindKey(22, 5);
		// The defaults apply only when no settings record exists: sound on, the language from the
		// device locale, both tutorials pending and all scores zero.
		if(!readSettings())
		{
			soundOn = true;
			language = localeLanguage();
			tutorialFlags[0] = true;
			tutorialFlags[1] = true;
			clearHighScores();
		}
	}

	private static byte localeLanguage()
	{
		String locale = System.getProperty("microedition.locale");
		// A missing locale, or one shorter than two characters, gives language 1.
		if(locale == null || locale.length() < 2)
			return 1;
		return TileMatchGame.languageCode(locale.substring(0, 2));
	}

	// app.bin: language, sound, two tutorial flags, then ten scores with their names
	private boolean readSettings()
	{
		SaveFile file = new SaveFile(TileMatchGame.saveFileName((byte) 0), (byte) 0);
		// SaveFile turns a missing record into a zero-length array, so an empty length here means
		// the settings were never saved.
		if(file.data.length == 0)
			return false;
		language = file.readByte();
		soundOn = file.readByte() != 0;
		tutorialFlags[0] = file.readByte() != 0;
		tutorialFlags[1] = file.readByte() != 0;
		for(int i = 0; i < 10; i++)
		{
			highScores[i] = file.readInt();
			// The length byte is masked so that 128 to 255 read as positive. SaveFile returns 0
			// past the end, so a short record yields zero scores and empty names.
			int len = file.readByte() & 0xff;
			byte[] name = new byte[len];
			for(int j = 0; j < len; j++)
				name[j] = file.readByte();
			highScoreNames[i].copyFrom(name, 0, len);
		}
		file.close();
		return true;
	}

	private void writeSettings()
	{
		SaveFile file = new SaveFile(TileMatchGame.saveFileName((byte) 0), (byte) 1);
		// The file's 4-byte buffer serves as scratch. writeInt overwrites it, so each length byte
		// is put into b[0] only after that score has been written.
		byte[] b = file.buffer;
		b[0] = language;
		b[1] = (byte) (soundOn ? 1 : 0);
		b[2] = (byte) (tutorialFlags[0] ? 1 : 0);
		b[3] = (byte) (tutorialFlags[1] ? 1 : 0);
		file.write(b, 4);
		for(int i = 0; i < 10; i++)
		{
			file.writeInt(highScores[i]);
			byte[] name = highScoreNames[i].bytes;
			// Capped at 255 so the length fits the single byte that readSettings masks back.
			int len = TileMatchGame.strlen(name);
			if(len > 255)
				len = 255;
			b[0] = (byte) len;
			file.write(b, 1);
			file.write(name, len);
		}
		file.close();
	}

	/**
	 * Both save methods rewrite the whole settings record, and neither clears a dirty flag.
	 */
	public final void saveScores()
	{
		writeSettings();
	}

	public final void saveProgress()
	{
		writeSettings();
	}

	public final void clearHighScores()
	{
		for(int i = 0; i < 10; i++)
		{
			highScores[i] = 0;
			highScoreNames[i] = new ByteText();
		}
		highlightRank = -1;
	}

	public final boolean needsTutorial(int mode)
	{
		// Modes outside 1 and 2 never need a tutorial; mode 1 reads flag 0.
		if(mode < 1 || mode > 2)
			return false;
		return tutorialFlags[mode - 1];
	}

	public final void setTutorial(int index, boolean on)
	{
		// The index here is 0-based, unlike the mode given to needsTutorial.
		tutorialFlags[index] = on;
		progressDirty = true;
	}

	// a language with its own texts has been chosen
	public final boolean isReady()
	{
		return TileMatchGame.localizedResource((byte) 3) != -1;
	}

	public final StateDecoder loadResource(byte id, boolean wait)
	{
		// The wait flag is not used; the load is always synchronous.
		return TileMatchGame.game.loader.load(id);
	}

	public final void releaseResource(byte id)
	{
		TileMatchGame.game.loader.release(id);
	}

	public final void onScreenClosed(byte screenId)
	{
		releaseResource(screenId);
	}

	public final void show(Widget w, boolean f)
	{
		timer.addChild(w);
	}

	public final void hide(Widget w, boolean f)
	{
		timer.removeChild(w);
	}

	public final WidgetContainer getRoot()
	{
		return this;
	}

	public final PageFlipper getMenuController()
	{
		if(menuController == null)
			menuController = new PageFlipper();
		return menuController;
	}

	public final boolean playSound(int id, boolean flag)
	{
		// Returns whether playback was handed to DataStore; nothing plays when sound is off or the
		// flag is false.
		if(!soundOn || !flag)
			return false;
		SoundPlayer sound = (SoundPlayer) loadResource((byte) 7, true).getChild(id);
		if(sound == null)
			return false;
		// musicPlaying is true only for sound 1.
		musicPlaying = id == 1;
		TileMatchGame.getDataStore().load(sound);
		return true;
	}

	// releases the held key
	public final void release()
	{
		if(activeKey != 0)
			pressKey(activeKey, true);
	}

	// forgets the held key and its repeat
	public final void clear()
	{
		activeKey = 0;
		pendingTime = 0;
	}

	// the screens, then the sparkle layer above them
	public void render(Surface canvas)
	{
		super.render(canvas);
		pen.render(canvas);
	}

	public void onClose()
	{
		if(focusNode instanceof GameScreen)
			((GameScreen) focusNode).onDestroy();
		musicPlaying = false;
		TileMatchGame.getDataStore().load(null);
	}

	private void open(GameScreen s)
	{
		TileMatchGame.showScreen((byte) 2, s, -2);
	}

	// opens a screen that nothing goes back from
	private void openTop(GameScreen s)
	{
		if(focusNode != null)
			focusNode.previous = null;
		open(s);
	}

	private void back()
	{
		TileMatchGame.closeScreen(0);
	}

	private void startGame(int gameMode, boolean restoring)
	{
		// Each start builds a new game object that replaces the previous one.
		game = new TileMatchGame(gameMode, true, restoring);
		openTop(new GameScene((byte) 16));
	}

	// a saved game of this mode that is not over
	private boolean hasSave(int gameMode)
	{
		byte[] d = TileMatchGame.storeRecord(TileMatchGame.saveFileName((byte) gameMode), null, -1, false);
		// A first byte other than 0 hides the save; the rules test sees 1 there once a timed game
		// has ended.
		return d != null && d.length > 0 && d[0] == 0;
	}

	private void setLanguage(byte l)
	{
		language = l;
		saveScores();
		// Dropping these cached packages makes their next load decode them again for the new
		// language.
		releaseResource((byte) 11);
		releaseResource((byte) 12);
		releaseResource((byte) 15);
	}

	private void resumeDialog(int resumeId, int newId)
	{
		open(new BattleStage((byte) 23, 16, 17, 0, 4, 1, 1, true, resumeId, newId, 0));
	}

	public final void handleAction(int action)
	{
		switch(action)
		{
			case 1:
				back();
				break;
			case 2:
			case 101:
			case 126:
				openTop(new ConfirmScreen((byte) 18, true));
				break;
			case 10:
			case 20:
				open(new MusicMenu((byte) 31, true));
				break;
			case 14:
				open(new GameScreen((byte) 14));
				break;
			case 15:
				open(new MenuScreen((byte) 21, true));
				break;
			case 16:
				open(new SelectionScreen((byte) 19));
				break;
			case 18:
				// The game is saved before the confirm screen opens.
				game.save();
				open(new ConfirmScreen((byte) 17, true));
				break;
			case 21:
				open(new ConfirmScreen((byte) 20, true));
				break;
			case 22:
				openTop(new GameScene((byte) 16));
				break;
			case 25:
				open(new BattleStage((byte) 23, 20, 21, 2, 98, 3, 1, false, 0, 0, 0));
				break;
			case 79:
			case 80:
			case 81:
			case 82:
			case 83:
				// Actions 79 to 83 index this table: 79 gives 3, 80 gives 5, 81 gives 8, 82 gives
				// 4 and 83 gives 7.
				byte[] languages = {3, 5, 8, 4, 7};
				setLanguage(languages[action - 79]);
				openTop(new ConfirmScreen((byte) 18, true));
				break;
			case 84:
			case 85:
				// Action 84 is mode 1 and 85 is mode 2. Example: 85 with an unfinished save opens
				// a dialog whose ids 90 (resume, restoring) and 104 (fresh start) return here as
				// actions.
				int gameMode = action - 83;
				if(hasSave(gameMode))
					resumeDialog(gameMode == 1 ? 89 : 90, gameMode == 1 ? 103 : 104);
				else
					startGame(gameMode, false);
				break;
			case 86:
				open(new ItemMenuScreen((byte) 22));
				break;
			case 89:
			case 90:
				startGame(action - 88, true);
				break;
			case 91:
				open(new GameScreen((byte) 24));
				break;
			case 92:
				open(new BattleStage((byte) 23, 18, 19, 2, 88, 3, 1, false, 0, 0, 0));
				break;
			case 102:
				game.save();
				open(new SettingsScreen((byte) 25));
				break;
			case 103:
			case 104:
				startGame(action - 102, false);
				break;
			default:
				break;
		}
	}
}
