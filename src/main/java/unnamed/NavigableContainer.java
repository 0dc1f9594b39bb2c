/*
 * Root screen container that tracks the focused widget and the one held key, and sends presses to
 * the focused widget as events -121 and -120 and releases as -122. keyBindings remaps raw key
 * codes before dispatch, and activeKey holds the key currently down. setCurrent moves focus and
 * passes TileMatchGame.propagate the change in tree depth. Constructing one makes it the game's
 * current screen and sizes it to the sprite canvas layout.
 */
package unnamed;

public class NavigableContainer extends WidgetContainer
{
	public int activeKey;
	public int pendingTime;
	public byte depth;
	/**
	 * Indexed by raw key code, so keys must be 0..23; a zero entry means the key is dispatched
	 * under its own code.
	 */
	public short[] keyBindings = new short[0x18];
	public byte mode;
	public byte pressed;
	public boolean visibleFlag;
	public boolean expanded;
	public boolean wrapEnabled;
	public Sprite3 currentWidget;
	public ElementGroup timer;
	public FocusNode focusNode;
	
	public final boolean inTransition()
	{
		return pressed != 0 ? true : false;
	}
	
	public NavigableContainer()
	{
		mode = 0;
		depth = 0;
		activeKey = 0;
		wrapEnabled = true;
		pressed = 0;
		System.currentTimeMillis();
		timer = new ElementGroup();
		TileMatchGame.game.screen = this;
		currentWidget = this;
		short[] bounds = TileMatchGame.spriteCanvas.layout;
		setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
	}
	
	public void onOpen()
	{
	}
	
	public void onClose()
	{
	}
	
	public final void setExpanded(boolean b)
	{
		if(expanded != b)
		{
			expanded = b;
			if(expanded)
			{
				if(activeKey != 0)
					pressKey(activeKey, true);
				onClose();
			}
		}
	}
	
	public final void bindKey(int param1, int param2)
	{
		// Clears the held key without dispatching a release for it.
		activeKey = 0;
		keyBindings[param1] = (short)param2;
	}
	
	public final void pressKey(int key, boolean flag)
	{
		System.currentTimeMillis();
		int nKey = key;
		if(keyBindings[key] != 0)
			nKey = keyBindings[key];	
		
		int prev = activeKey;
		Sprite3 current = currentWidget;
		// flag set: release the key; otherwise press it, releasing any active key first
		if(flag)
		{
			// Releasing a key other than the held one releases the held key instead when
			// wrapEnabled is set; otherwise, and when no key is held, a release does nothing.
			if(prev == key)
			{
				activeKey = 0;
				current.dispatch(current, -122, nKey);
				return;
			}
			
			if(prev != 0 && wrapEnabled)
			{
				pressKey(prev, true);
				return;
			}
		}
		else if(prev != 0)
		{
			// With wrapEnabled the new key is dropped: holding 3 and pressing 5 only releases 3;
			// without wrapEnabled, 5 is pressed afterwards.
			pressKey(prev, true);
			if(!wrapEnabled)
				pressKey(key, false);
			return;
		}
		else
		{
			activeKey = key;
			pendingTime = Integer.MAX_VALUE;
			current.dispatch(current, -121, nKey);
			// The -121 handler may move focus, so -120 is sent only if focus is still on the same
			// widget.
			if(currentWidget == current)
				current.dispatch(current, -120, nKey);
		}
	}
	
	public void onEvent(int e, int arg)
	{
	}
	
	public final void setCurrent(Sprite3 widget)
	{
		// self() resolves to the innermost focus target; a SelectionList, for example, yields its
		// selected item.
		Sprite3 selected = widget.self();
		Sprite3 old = currentWidget;
		currentWidget = selected;
		
		Sprite3 wc = selected;
		int newDepth = 0;
		// Both depths count the node itself up to the root, so a root widget has depth 1; the
		// difference is positive when focus moves deeper.
		do
			newDepth++;
		while((wc = wc.parent) != null);
		
		wc = old;
		int oldDepth = 0;
		do
			oldDepth++;
		while((wc = wc.parent) != null);
		
		int depth = newDepth - oldDepth;
		TileMatchGame.propagate(old, selected, depth);
	}
}
