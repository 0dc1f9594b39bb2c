/*
 * Prepares an options screen whose rows each pair a label with a value list. It selects the first
 * row, presets that row's value from the board's sound setting and centres every row's value list
 * in a 60-wide slot. It then places the cursor around the selected row before the base loadScreen
 * runs.
 */
package unnamed;

public final class SelectionScreen extends GameScreen
{
	public SelectionScreen(byte b)
	{
		super(b);
	}
	
	public final void loadScreen()
	{
		ensureCursor();
		((SelectionList)currentScreen).setSelectedIndex(0, false);
		Board b = (Board)TileMatchGame.game.screen;
		int maxLevel = 0;
		int selectedValue;
		// Value 0 stands for sound on, 1 for off.
		if(b.soundOn)
			selectedValue = 0;
		else
			selectedValue = 1;
		SelectionList firstValue = (SelectionList)((SelectionList)currentScreen).getItem2(0).getChildAt(1);
		// Only the first row's widest item sets the width used for every row; a result of 0 or
		// less leaves it at 0.
		int level = TileMatchGame.widestItem(firstValue);
		
		if(level > 0)
			maxLevel = level;
		
		firstValue.setSelectedIndex(selectedValue, false);
		SelectionList list = (SelectionList)currentScreen;
		for(int i = 0; i < list.itemCount; i++)
		{
			SelectionList rowValue = (SelectionList)list.getItem2(i).getChildAt(1);
			TileMatchGame.layoutArrows(rowValue, maxLevel, 60, 0);
			// Centres the value in the 60-unit slot less 26 for the arrows: a width of 20 gives
			// (60 - 20 - 26) / 2 = 7 and a scroll of -7.
			rowValue.setScroll((short)(-((60 - maxLevel - 26) / 2)), (short)0);
		}
		
		WidgetContainer selectedRow = list.getItem2(list.selectedIndex);
		TextBox label = (TextBox)selectedRow.getChildAt(0);
		int labelWidth = label.font.stringWidth(label.text);
		SelectionList valueList = (SelectionList)selectedRow.getChildAt(1);
		int rowLeft = TileMatchGame.widestItem(valueList) + 26;
		ToggleControl arrow = valueList.upArrow;
		cursor.layoutSprites(label, arrow, labelWidth, rowLeft, false);
		super.loadScreen();
	}
	
	public final boolean handleSoftKeys(int key, boolean state)
	{
		// A press of key 16 queues action 10 and consumes the key; anything else goes to the base
		// handler.
		if(state && key == 16)
		{
			queueAction(10);
			return true;
		}
		
		return super.handleSoftKeys(key, state);
	}
}
