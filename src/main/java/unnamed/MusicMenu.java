/*
 * Opens a menu that resets and enables the board's pen, then preselects a list entry from the
 * board's language code.
 */
package unnamed;

public final class MusicMenu extends ConfirmScreen
{
	public MusicMenu(byte parent, boolean loaded)
	{
		super(parent, loaded);
	}

	public final void loadScreen()
	{
		super.loadScreen();
		Pen pen = ((Board) TileMatchGame.game.screen).pen;
		pen.reset();
		pen.enabled = true;
		byte trackIndex = ((Board) TileMatchGame.game.screen).language;
		int selIndex = 0;

		// Codes 3, 5, 8, 4 and 7 map to entries 0 to 4; code 1 and any other value select entry 0.
		switch (trackIndex)
		{
			case 1:
				break;
			case 3:
				selIndex = 0;
				break;
			case 5:
				selIndex = 1;
				break;
			case 8:
				selIndex = 2;
				break;
			case 4:
				selIndex = 3;
				break;
			case 7:
				selIndex = 4;
				break;
		}

		((SelectionList) this.currentScreen).setSelectedIndex(selIndex, true);
	}
}
