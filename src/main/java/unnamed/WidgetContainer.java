/*
 * Holds child sprites in a singly linked list (firstChild, nextSibling, lastChild) and draws them
 * in list order under a scroll offset, optionally clipped to its own area. The add and insert
 * methods unlink the child with removeChild first. render shifts the canvas origin by position
 * minus scroll for the children and undoes the shift afterwards, so nested containers compose.
 * computeScrollOffset uses the same position-minus-scroll sum to find how far to scroll a
 * descendant into view.
 */
package unnamed;

public class WidgetContainer extends Sprite3
{
	public boolean clipped;

	public Sprite3 firstChild;

	public short offsetX;

	public byte layer;

	public short offsetY;

	public Sprite3 lastChild;

	public final void scrollBy(short param1, short param2)
	{
		// Shifts the scroll by a delta, while setScroll sets it outright; both invalidate so the
		// new offset gets redrawn.
		offsetX += param1;
		offsetY += param2;
		super.invalidate();
	}
	
	public final void setScroll(short nX, short nY)
	{
		offsetX = nX;
		offsetY = nY;
		super.invalidate();
	}
	
	public final void scrollIntoView(Sprite3 child, boolean full)
	{
		short[] offset = new short[2];
		computeScrollOffset(offset, child, full);
		scrollBy(offset[0], offset[1]);
	}
	
	public final void paintChildren(Surface canvas)
	{
		Sprite3 child = firstChild;
		
		while(child != null)
		{
			if(child.visible)
				child.render(canvas);
			
			child = child.nextSibling;
		}
	}
	
	public final void addChildFirst(Sprite3 child)
	{
		// Does nothing when first and last are the same, that is with no child or a single child.
		if(lastChild == firstChild)
			return;
		
		removeChild(child);
		child.nextSibling = firstChild;
		firstChild = child;
	}
	
	public final void addChildLast(Sprite3 child)
	{
		if(lastChild == firstChild)
			return;
		
		removeChild(child);
		appendChild(child);
	}
	
	public final void insertChildBefore(Sprite3 child, Sprite3 next)
	{
		if(lastChild == firstChild || child == next)
			return;
		removeChild(child);
		
		// findPreviousSibling returns null when next is the head, and child then becomes the new
		// head.
		Sprite3 preceding = findPreviousSibling(next);
		child.nextSibling = next;
		if(preceding != null)
			preceding.nextSibling = child;
		else
			firstChild = child;
	}
	
	/**
	 * No bounds check: index must be below the child count, or the walk dereferences null.
	 */
	public final Sprite3 getChildAt(int index)
	{
		Sprite3 child = firstChild;
		for(int b = 0; b < index; b++)
			child = child.nextSibling;
		
		return child;
	}
	
	public final void appendChild(Sprite3 child)
	{
		Sprite3 last = lastChild;
		child.nextSibling = null;
		if(last != null)
			last.nextSibling = child;
		else
			firstChild = child;
		lastChild = child;
		child.invalidate();
	}
	
	public final void removeChild(Sprite3 child)
	{
		Sprite3 next = child.nextSibling;
		// For the head, prev is null and the head moves to next; for the tail, lastChild moves
		// back to prev.
		Sprite3 prev = findPreviousSibling(child);
		if(next == null)
			lastChild = prev;
		if(prev != null)
			prev.nextSibling = next;
		else
			firstChild = next;
		child.nextSibling = null;
		child.invalidate();
	}
	
	public final Sprite3 findPreviousSibling(Sprite3 child)
	{
		Sprite3 prev = null;
		// Returns null for the first child, and the last child when the given one is not in the
		// list.
		for(Sprite3 scan = firstChild; scan != null && child != scan; scan = scan.nextSibling)
			prev = scan;
		
		return prev;
	}
	
	public final void onActiveChanged(boolean flag)
	{
		super.onActiveChanged(flag);
		// The base runs first, then every child, then event -123 with 1 for active or 0 for
		// inactive.
		for(Sprite3 scan = firstChild; scan != null; scan = scan.nextSibling)
			scan.onActiveChanged(flag);
		int param = flag ? 1 : 0;
		dispatch(this, -123, param);
	}
	
	@Override
	public void render(Surface canvas)
	{
		// Children draw relative to this origin minus the scroll: x 10 with offsetX 4 puts a
		// child's 0 at 6 in the parent's coordinates.
		short dX = (short)(x - offsetX);
		short dY = (short)(y - offsetY);
		canvas.offsetX += dX;
		canvas.offsetY += dY;
		
		if(clipped)
		{
			// intersect the current clip with this container's scrolled area
			short clipLeft = (short)(canvas.clipLeft - canvas.offsetX);
			short clipTop = (short)(canvas.clipTop - canvas.offsetY);
			short clipWidth = canvas.clipWidth;
			short clipHeight = canvas.clipHeight;
			int clipRight = clipWidth + clipLeft;
			int clipBottom = clipHeight + clipTop;
			short width = offsetX;
			short height = offsetY;
			int scrollRight = width + this.width;
			int scrollBottom = height + this.height;
			width = clipLeft > width ? clipLeft : width;
			height = clipTop > height ? clipTop : height;
			clipRight = clipRight < scrollRight ? clipRight : scrollRight;
			clipBottom = clipBottom < scrollBottom ? clipBottom : scrollBottom;
			short visibleWidth = (short)(clipRight - width);
			short visibleHeight = (short)(clipBottom - height);
			
			// An empty intersection paints nothing; the saved clip is restored after painting.
			if(visibleWidth > 0 && visibleHeight > 0)
			{
				canvas.moveTo(width, height, visibleWidth, visibleHeight);
				paintChildren(canvas);
				canvas.moveTo(clipLeft, clipTop, clipWidth, clipHeight);
			}
		}
		else
			paintChildren(canvas);
		
		// Undoes the translation so that siblings drawn later see the parent's origin.
		canvas.offsetX = (short)(-dX + canvas.offsetX);
		canvas.offsetY = (short)(-dY + canvas.offsetY);
	}
	
	@Override
	public void readState(StateDecoder ds)
	{
		// Fields follow the stream order: base state, scroll x and y, clipped, layer, then a child
		// count and that many references, each attached by setOwner.
		super.readState(ds);
		offsetX = ds.readShort();
		offsetY = ds.readShort();
		clipped = ds.readBool();
		layer = ds.readByte();
		short i = ds.readShort();
		for(int b = 0; b < i; b++)
			((Sprite3)ds.readRef((short)-59, true, false)).setOwner(this);
	}
	
	public final void computeScrollOffset(short[] offset, Sprite3 child, boolean full)
	{
		int offX = 0;
		int offY = 0;
		
		int dX = 0;
		int dY = 0;
		
		WidgetContainer wc = child.parent;
		// Sums each intermediate container's position minus its scroll; reaching null means this
		// is not an ancestor, which gives a zero offset.
		while(wc != null && wc != this)
		{
			dX += wc.x - wc.offsetX;
			dY += wc.y - wc.offsetY;
			wc = wc.parent;
		}
		
		if(wc == null)
		{
			offset[0] = 0;
			offset[1] = 0;
			return;
		}
		
		// top and right are horizontal, left and bottom vertical, all measured against the visible
		// area. With width 100 and offsetX 0, a 30-wide child at 120 gives right 50, so scrolling
		// by 50 shows it at 70..100.
		int top = dX + child.x - offsetX;
		int left = dY + child.y - offsetY;
		int right = top + child.width - width;
		int bottom = left + child.height - height;
		
		boolean wider = child.width > width;
		boolean taller = child.height > height;
		// A child starting before the view or wider than it is aligned to its leading edge;
		// otherwise any overflow past the trailing edge is scrolled in. With full set, the
		// trailing overflow wins even over leading alignment.
		if(top < 0 || wider)
			offX = top;
		if(full || (top >= 0 && !wider))
			if(right > 0)
				offX = right;
		if(left < 0 || taller)
			offY = left;
		if(full || (left >= 0 && !taller))
			if(bottom > 0)
				offY = bottom;
		
		offset[0] = (short)offX;
		offset[1] = (short)offY;
	}
}
