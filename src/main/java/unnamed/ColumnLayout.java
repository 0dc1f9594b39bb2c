/*
 * Draws a frame over its owner from up to nine frames of a sprite sheet: fixed pieces at the four
 * corners, stretched pieces between them and, when hasExtra is set, a stretched centre piece.
 * layoutRows reads each frame's sizes from the sheet and derives every position and stretched
 * length from the current bounds. render only replays those cached numbers, so layoutRows must run
 * again after any change of size or of the indexes table. The constructor and onEvent both place
 * the layout at (0, 0) with the parent's full width and height before laying out.
 */
package unnamed;

public class ColumnLayout extends ImageSprite
{
	public short extraX;
	public short bottomH;
	public short labelY;
	public short valueW;
	public short iconW;
	public short valueY;
	public short spacerY;
	public short iconH;
	public short iconX;
	public short labelX;
	public short indent;
	public short rightEdge;
	public short spacingX;
	public short offsetY;
	public short valueTop;
	public short barW;
	public short barH;
	public short leftPad;
	public SpriteSheet rowItems;
	public short extraH;
	public short bottomPad;
	public short innerHeight;
	public short itemX;
	/**
	 * Maps each of the nine drawing slots to a sheet frame; render and layoutRows read frames only
	 * through this table.
	 */
	public int[] indexes = new int[9];
	public short innerGapY;
	public boolean sizeMode;
	public boolean hasExtra;
	public short iconY;
	public short barX;
	public short barY;
	public short topY;
	
	public ColumnLayout(WidgetContainer owner, SpriteSheet rowSheet, boolean hasExtra)
	{
		rowItems = rowSheet;
		sizeMode = true;
		this.hasExtra = hasExtra;
		x = 0;
		y = 0;
		width = owner.width;
		height = owner.height;
		setOwner(owner);
		// Adding at the head of the parent's child list makes WidgetContainer.paintChildren draw
		// this frame before its siblings, so they are painted over it.
		parent.addChildFirst(this);
		invalidate();
		// The identity table must be filled before layoutRows reads it.
		for(int b = 0; b < 9; b++)
			indexes[b] = b;
		layoutRows();
	}
	
	public final void detach2()
	{
		setOwner(null);
	}
	
	public final void render(Surface canvas)
	{
		short posX = getX();
		short posY = getY();
		short canvasX = canvas.clipLeft;
		short canvasY = canvas.clipTop;
		short canvasWidth = canvas.clipWidth;
		short canvasHeight = canvas.clipHeight;
		// Skips all drawing when the clip rectangle and this layout's on-screen rectangle don't
		// overlap.
		if(!TileMatchGame.rectsIntersect(canvasX, canvasY, canvasWidth, canvasHeight, posX, posY, width, height))
			return;
		
		int iCheckOutline = indexes[1];
		int frameZeroIndex = indexes[2];
		int iRightArrow = indexes[3];
		int iBatteryOutline = indexes[4];
		int frameOutlineIndex = indexes[5];
		int frameLeftArrow = indexes[6];
		int frameCheckIndex = indexes[7];
		int frame9Index = indexes[8];
		// Positions are relative to the canvas offset set by the parent; the corner frames keep
		// their sheet sizes while the pieces between them get the lengths computed in layoutRows.
		rowItems.draw(indexes[0], canvas, (short)0, (short)0, labelX, topY, false, false);
		rowItems.draw(iCheckOutline, canvas, labelX, (short)0, spacingX, labelY, true, false);
		rowItems.draw(frameZeroIndex, canvas, barX, (short)0, valueW, valueTop, false, false);
		rowItems.draw(iRightArrow, canvas, indent, topY, leftPad, spacerY, false, true);
		rowItems.draw(frameOutlineIndex, canvas, innerGapY, valueTop, barH, innerHeight, false, true);
		rowItems.draw(frameLeftArrow, canvas, indent, barY, itemX, valueY, false, false);
		rowItems.draw(frameCheckIndex, canvas, iconX, iconY, iconH, iconW, true, false);
		rowItems.draw(frame9Index, canvas, rightEdge, bottomPad, barW, bottomH, false, false);
		// Slot 4 is drawn only with hasExtra, the only case in which layoutRows computes its
		// position and width.
		if(hasExtra)
			rowItems.draw(iBatteryOutline, canvas, extraX, topY, extraH, innerHeight, true, true);
	}
	
	public final void layoutRows()
	{
		int frame0Index = indexes[0];
		int iCheckOutline = indexes[1];
		int frameZeroIndex = indexes[2];
		int iRightArrow = indexes[3];
		int frameOutlineIndex = indexes[5];
		int frameLeftArrow = indexes[6];
		int frameCheckIndex = indexes[7];
		int frame9Index = indexes[8];
		SpriteSheet rowSheet = rowItems;
		SpriteSheet sheet = rowSheet;
		labelX = sheet.getFrameX(frame0Index);
		topY = sheet.getFrameY(frame0Index);
		labelY = sheet.getFrameY(iCheckOutline);
		valueW = sheet.getFrameX(frameZeroIndex);
		valueTop = sheet.getFrameY(frameZeroIndex);
		leftPad = sheet.getFrameX(iRightArrow);
		barH = sheet.getFrameX(frameOutlineIndex);
		itemX = sheet.getFrameX(frameLeftArrow);
		valueY = sheet.getFrameY(frameLeftArrow);
		iconW = sheet.getFrameY(frameCheckIndex);
		barW = sheet.getFrameX(frame9Index);
		bottomH = sheet.getFrameY(frame9Index);
		// Without sizeMode the side pieces sit at offset zero; with it, indent and offsetY shift
		// them by the difference between corner and side frame sizes, e.g. a corner of 8 and a
		// left piece of 4 give indent 4.
		indent = 0;
		offsetY = 0;
		if(sizeMode)
		{
			indent = (short)(labelX - leftPad);
			offsetY = (short)(valueW - barH);
		}
		short[] bounds = getBounds();
		short boundsW = bounds[2];
		short boundsH = bounds[3];
		// Stretched lengths are what is left of the bounds after the fixed corners: with a bounds
		// width of 100 and both top corners 8 wide, the top piece gets 84 and the right corner
		// starts at 92. Bounds smaller than the corners give negative lengths.
		spacingX = (short)(boundsW - labelX - valueW);
		barX = (short)(boundsW - valueW);
		spacerY = (short)(boundsH - topY - valueY);
		innerGapY = (short)(boundsW - barH - offsetY);
		innerHeight = (short)(boundsH - valueTop - bottomH);
		barY = (short)(boundsH - valueY);
		iconX = (short)(itemX + indent);
		iconY = (short)(boundsH - iconW);
		iconH = (short)(boundsW - indent - itemX - barW - offsetY);
		rightEdge = (short)(boundsW - barW - offsetY);
		bottomPad = (short)(boundsH - bottomH);
		// Without hasExtra, extraX and extraH keep their old values; render does not read them in
		// that case.
		if(hasExtra)
		{
			extraX = (short)(indent + leftPad);
			extraH = (short)(boundsW - indent - leftPad - barH - offsetY);
		}
	}
	
	public ColumnLayout(WidgetContainer owner, SpriteSheet sheet)
	{
		this(owner, sheet, true);
	}
	
	/**
	 * The event arguments are ignored; any event re-fits the layout to the parent and recomputes
	 * it.
	 */
	public void onEvent(int e, int arg)
	{
		x = 0;
		y = 0;
		width = parent.width;
		height = parent.height;
		layoutRows();
	}
}
