package unnamed;

/**
 * Shows the finished match's score and three other totals in text boxes, a back label from
 * resource 25 and, when the match qualifies, a high-score prompt. init takes the dialog's children
 * in order, exit drops those references, and loadScreen fills them from the current Board's game.
 */
public final class SettingsScreen extends GameScreen
{
	/**
	 * Five slots, but init fills only the first four.
	 */
	public TextBox[] buttons = new TextBox[5];
	public TextBox backButton;
	
	public SettingsScreen(byte b)
	{
		super(b);
		
		for(int i = 0; i < buttons.length; i++)
			buttons[i] = null;
	}
	
	public final void exit()
	{
		backButton = null;
		
		for(int i = 0; i < buttons.length; i++)
			buttons[i] = null;
		
		super.exit();
	}
	
	public final void init()
	{
		super.init();
		
		// getChild(-1) is called five times in a row, so the first child becomes backButton and
		// the next four the stat boxes; changing the order shifts every assignment.
		backButton = (TextBox)pendingDialog.getChild(-1);
		for(int i = 0; i < 4; i++)
			buttons[i] = (TextBox)pendingDialog.getChild(-1);
	}
	
	public final void loadScreen()
	{
		super.loadScreen();
		TileMatchGame match = ((Board)TileMatchGame.game.screen).game;
		buttons[0].setText(new ByteText(match.score));
		buttons[1].setText(new ByteText(match.totalCleared));
		buttons[2].setText(new ByteText(match.cascadeCount));
		buttons[3].setText(new ByteText(match.longestRun));
		
		ByteText backText = (ByteText)((Board)TileMatchGame.game.screen).loadResource((byte)25, true).getChild(9);
		backButton.setText(backText);
		
		int frame = 0;
		boolean visible = false;
		ByteText softText = new ByteText();
		// Mode 3 skips the high-score test, which leaves the prompt hidden and
		// bottomItem.frameStart unchanged.
		if(match.mode != 3)
		{
			boolean shouldShow;
			Board b = (Board)TileMatchGame.game.screen;
			// Qualifies outside debugMode when the score reaches the fifth entry of the mode's
			// block of five highScores; mode 2 compares against index 4 + 5 = 9.
			if(b.game.debugMode)
				shouldShow = false;
			else if(b.game.score >= b.highScores[4 + (b.game.mode - 1) * 5])
				shouldShow = true;
			else
				shouldShow = false;
			if(shouldShow)
			{
				frame = 91;
				visible = true;
				softText.assign((ByteText)((Board)TileMatchGame.game.screen).loadResource((byte)12, true).getChild(9));
				bottomItem.frameStart = 126;
			}
			else
				bottomItem.frameStart = 2;
		}
		topItem.setPressed(visible);
		topItem.setVisible(visible);
		topItem.frameStart = (byte)frame;
		// Soft key 4 always gets text: the prompt from resource 12 when the match qualifies,
		// otherwise an empty ByteText.
		setSoftKeyText(4, softText);
	}
	
	public final boolean handleKey(int p)
	{
		return super.handleKey(p);
	}
}
