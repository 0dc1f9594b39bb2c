/*
 * Row of ToggleControl items with at most one checked, selected item; items whose pressed flag is
 * clear are skipped while skipDisabled holds. selectNeighbor works out the next index, and
 * setSelectedIndex commits it: it unchecks the old item, checks and scrolls to the new one and
 * refreshes the arrows. pendingIndex remembers the last committed index so that an uncommitted
 * move can be undone before the next commit.
 */
package unnamed;

public final class SelectionList extends ListMenu
{
	public boolean wrapAround;
	public int pendingIndex;
	public int selectedIndex;
	public boolean skipDisabled;
	
	public final void moveFocus(int i)
	{
		selectNeighbor(i, true);
	}
	
	public SelectionList()
	{
		selectedIndex = -1;
		skipDisabled = true;
		pendingIndex = -1;
		vertical = false;
	}
	
	public final ToggleControl getItem2(int i)
	{
		return (ToggleControl)super.getItem(i);
	}
	
	/**
	 * Does nothing when i is already selected; otherwise i must index an existing item.
	 */
	public final void setSelectedIndex(int i, boolean flag)
	{
		int selected = selectedIndex;
		if(selected == i)
			return;
		
		selectedIndex = i;
		
		if(selected >= 0) 
			((ToggleControl)items[selected]).setChecked(false);
		
		ToggleControl item = (ToggleControl)items[selectedIndex];
		scrollArea.scrollIntoView(item, false);
		item.setChecked(true);
		updateArrows();
		
		if(flag)
			TileMatchGame.game.screen.setCurrent(item);
		
		pendingIndex = selectedIndex;
	}
	
	public final void readState(StateDecoder ds)
	{
		super.readState(ds);
		int i = ds.readInt();
		skipDisabled = ds.readBool();
		wrapAround = ds.readBool();
		// The selection is applied after wrapAround is read, so updateArrows sees the loaded flag.
		if(i >= 0)
			setSelectedIndex(i, false);
	}
	
	public final void updateArrows()
	{
		if(downArrow == null)
			return;
		if(wrapAround)
		{
			downArrow.setPressed(true);
			upArrow.setPressed(true);
			return;
		}
		
		int selected = selectedIndex;
		int last = itemCount - 1;
		int firstDisabled = -1;
		int lastDisabled = -1;
		
		for(int b = 0; b < itemCount; b++)
		{
			if(firstDisabled == -1 && ((ToggleControl)items[b]).pressed)
				firstDisabled = b;
			if(lastDisabled == -1 && ((ToggleControl)items[last - b]).pressed)
				lastDisabled = last - b;
			// The OR stays -1 while either end is still unfound, so the scan stops once the first
			// and last pressed items are both known. With five items where only 1 and 3 are
			// pressed, it stops at b = 1; selecting 2 presses both arrows, selecting 3 only the up
			// arrow.
			if((firstDisabled | lastDisabled) != -1)
				break;
		}
		
		downArrow.setPressed(selected < lastDisabled);
		upArrow.setPressed(selected > firstDisabled);
	}
	
	public final Sprite3 self()
	{
		if(selectedIndex == -1)
			return this;
		else
			return getItem(selectedIndex).self();
	}
	
	public final void selectNeighbor(int dir, boolean flag)
	{
		int selected = selectedIndex; 
		int result = selected;
		int count = itemCount; 
		boolean wrap = wrapAround; 
		boolean skip = skipDisabled;
		
		while(true)
		{
			result = result + dir;
			int prev = result;
			// The index is wrapped into range first; without wrapAround, a wrap shows up as result
			// differing from prev.
			if(result < 0)
				result = count - 1;
			if(result >= count)
				result = 0;
			
			// With wrapAround the search gives up after one full circle back to the start.
			if(wrap)
			{
				if(result == selected)
					break;
			}
			else if(result != prev)
			{
				// hit an end without wrapping: stay on the last reachable item
				result = prev - dir;
				// If that end item can't be selected, the selection stays put: with four items,
				// moving +1 from 1 past unpressed 2 and 3 falls back to 1.
				if(skip && (result < 0 || !((ToggleControl)items[result]).pressed))
					result = selectedIndex;
				break;
			}
			if(!skip || ((ToggleControl)items[result]).pressed)
				break;
		}
		if(flag)
		{
			// Uncommitted moves leave selectedIndex ahead of the checked item; restoring
			// pendingIndex first makes setSelectedIndex uncheck the item that is actually checked,
			// before event -113 is sent.
			if(pendingIndex != selectedIndex)
				selectedIndex = pendingIndex;
			setSelectedIndex(result, true);
			dispatch(this, -113, 0);
		}
		else
			selectedIndex = result;
	}
	
	public final boolean onCustomKey(int param1, int param2)
	{
		for(int i = 0; i < itemCount; i++)
		{
			ToggleControl item = (ToggleControl)items[i];
			if(!item.pressed && skipDisabled)
				continue;
			
			// Matches the key code against each selectable item's frameEnd; the first match wins.
			if(param2 == item.frameEnd)
			{
				setSelectedIndex(i, true);
				// The highlight is cleared for -122, the release event sent by
				// NavigableContainer.pressKey, and set for any other event code.
				item.setHighlighted(param1 != -122);
				return true;
			}
		}
		return false;
	}
}
