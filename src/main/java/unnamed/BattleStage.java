/*
 * Builds a dialog screen from its constructor arguments. When loadScreen runs, it fills two text
 * boxes and two toggles, and selects the volume entry in the list. When paused, it binds soft keys
 * 4 and 5 to children of resource 12. The looping flag picks one of two layouts: either two extra
 * labels with cursor arrows and a visible list, or a taller row 13 with the list hidden.
 */
package unnamed;

public final class BattleStage extends GameScreen
{
	public int startIndex, endIndex, type, offset, textIndex, width2, startX, endX, mode, tempo, volume;
	public boolean looping;
	public ByteText background = new ByteText(), foreground = new ByteText();

	/**
	 * The left, middle and right arguments are stored as type, offset and textIndex. onPause uses
	 * them as child indexes and soft-key values. startX and endX default to children 15 and 14 for
	 * the looping labels.
	 */
	public BattleStage(byte key, int startIndex, int endIndex, int left, int middle, int right, int width2, boolean looping, int mode, int tempo, int volume)
	{
		super(key);
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.type = left;
		this.offset = middle;
		this.textIndex = right;
		this.width2 = width2;
		this.looping = looping;
		this.mode = mode;
		this.tempo = tempo;
		this.volume = volume;
		this.startX = 15;
		this.endX = 14;
		this.inputBlocked = true;
	}

	public final void onPause()
	{
		// The current screen must be a Board, or the cast throws ClassCastException.
		StateDecoder scene = ((Board) TileMatchGame.game.screen).loadResource((byte) 12, true);
		this.setSoftKey(4, ((ByteText) scene.getChild(this.type)), this.offset);
		this.setSoftKey(5, ((ByteText) scene.getChild(this.textIndex)), this.width2);
	}

	public final void loadScreen()
	{
		super.loadScreen();
		((SelectionList) this.currentScreen).setSelectedIndex(this.volume, false);
		TextBox textBox1 = (TextBox) this.pendingDialog.getChild(5);

		// A non-empty background replaces the default text. The upper-casing is applied to a new
		// ByteText filled by assign, rather than to background itself.
		if (TileMatchGame.strlen(this.background.bytes) > 0)
		{
			ByteText text = new ByteText();
			text.assign(this.background);
			TileMatchGame.toUpperCase(text);
			textBox1.setText(text);
		}
		else
		{
			textBox1.setText(new ByteText((ByteText) this.pendingDialog.getChild(this.startIndex)));
		}

		// Child 6 follows the same rule with foreground, and falls back to the child at endIndex.
		textBox1 = (TextBox) this.pendingDialog.getChild(6);

		if (TileMatchGame.strlen(this.foreground.bytes) > 0)
		{
			ByteText text = new ByteText();
			text.assign(this.foreground);
			TileMatchGame.toUpperCase(text);
			textBox1.setText(text);
		}
		else
		{
			textBox1.setText(new ByteText((ByteText) this.pendingDialog.getChild(this.endIndex)));
		}

		((ToggleControl) this.pendingDialog.getChild(7)).frameStart = ((byte) this.mode);
		((ToggleControl) this.pendingDialog.getChild(8)).frameStart = ((byte) this.tempo);

		// In the looping layout, children 9 and 10 take the texts of children startX and endX. The
		// cursor is then laid out around the list's up arrow, using the width that layoutArrows
		// returns for the widest item and 150.
		if (this.looping)
		{
			((TextBox) this.pendingDialog.getChild(9)).setText(new ByteText((ByteText) this.pendingDialog.getChild(this.startX)));
			textBox1 = (TextBox) this.pendingDialog.getChild(10);
			textBox1.setText(new ByteText((ByteText) this.pendingDialog.getChild(this.endX)));
			this.ensureCursor();
			this.waitingForStart = true;
			int width = TileMatchGame.layoutArrows((SelectionList) this.currentScreen, TileMatchGame.widestItem((SelectionList) this.currentScreen), (short) 150, 0);
			this.cursor.layoutSprites(((SelectionList) this.currentScreen).upArrow, null, width, -1, false);
		}
		else
		{
			// Without looping, row 13 grows by 15 pixels in height, for example from 40 to 55.
			Sprite3 row = (WidgetContainer) this.pendingDialog.getChild(13);
			short[] bounds = row.getBounds().clone();
			bounds[3] += 15;
			row.setBoundsArray(bounds);
		}

		// textBox1 is child 10 on the looping path and child 6 otherwise. Its height becomes 15
		// pixels per line, so 3 lines give 45.
		textBox1.setSize(textBox1.width, (short) ((int) (textBox1.lineCount * 15)));
		((ListMenu) this.pendingDialog.getChild(4)).scrollToFocus();
		this.currentScreen.setVisible(this.looping);
	}
}
