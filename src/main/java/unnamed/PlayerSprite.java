/*
 * A grid cursor whose row and column, each from 0 to 7, are turned into a screen position by
 * placeOnScreen. With ready set, one or two contacts move the cursor with wraparound, and three
 * contacts start a shift toward a neighbour cell that is not -1. onEvent runs the frame loop and
 * drives the shift until the size reaches its target, then resets to idle. The ready flag blocks
 * input for the whole shift.
 */
package unnamed;

public final class PlayerSprite extends ColumnLayout
{
	public int row;
	public int column;
	public int speed;
	public boolean opening;
	public int frameIndex;
	public int frameTimer;
	public int cellSize;
	public int originX;
	public int originY;
	public int maxX;
	public int minX;
	public int maxY;
	public int minY;
	public int offsetY2;
	public short[] tileData;
	public int moveState;
	public int offsetX;
	public boolean turning;
	public boolean ready;
	public int lastKey;
	public ElementGroup animator;
	public final void setAnimation( int mode ) {
		SpriteSheet comp;
		// Mode 3 picks child 2 at speed 50, and any other mode picks child 1 at speed 100.
		StateDecoder sd = ((Board)TileMatchGame.game.screen).loadResource( (byte)15, true );
		if ( mode != 3 ) {
			speed = 100;
			comp = (SpriteSheet)sd.getChild(1);
		} else {
			speed = 50;
			comp = (SpriteSheet)sd.getChild(2);
		}
		rowItems = comp;
		invalidate();
	}
	
	public final void placeOnScreen() {
		Sprite3 subcomp = parent;
		// The position is origin plus index times cellSize plus any turning offset. For example,
		// originX 10, column 3, cellSize 20 and offsetX 0 give x 70.
		short[] sval = TileMatchGame.pair( (short)((originX + (column * cellSize)) + offsetX), (short)((originY + (row * cellSize)) + offsetY2) );
		subcomp.setPosition( sval[0], sval[1] );
	}
	
	public final void setActive( boolean flag ) {
		// While the scene is locked, the cursor can only be turned off.
		if ( (!((Board)TileMatchGame.game.screen).sceneLocked) || (!flag) ) {
			parent.setVisible( flag );
			ready = flag;
		}
	}
	
	public final void onKey(int nContacts,int keyCode) {
		if ( ready ) {
			if ( (nContacts == 2) || (nContacts == 1) ) {
				switch ( keyCode ) {
					case -20: {
						column++;
						// Stepping past either edge wraps around, so column 8 becomes 0 and -1
						// becomes 7.
						if ( column == 8 )
							column = 0;
						placeOnScreen();
						return;
					}
					case -18: {
						row++;
						if ( row == 8 )
							row = 0;
						placeOnScreen();
						return;
					}
					case 18: {
						row--;
						if ( row == -1 )
							row = 7;
						placeOnScreen();
						return;
					}
					case 20: {
						column--;
						if ( column == -1 )
							column = 7;
						placeOnScreen();
						return;
					}
				}
				// Other keys change nothing but still place the cursor again.
				placeOnScreen();
			} else if ( nContacts == 3 ) {
				TileMatchGame grid = ((Board)TileMatchGame.game.screen).game;
				// a shift needs a neighbouring cell in that direction whose value is not -1
				if ( ((keyCode != 20) || ((column != 0) && (grid.cellAt((row), (column - 1)) != -1)))
						&& ((keyCode != -20) || ((column != 7) && (grid.cellAt((row), (column + 1)) != -1)))
						&& ((keyCode != 18) || ((row != 0) && (grid.cellAt((row - 1), (column)) != -1)))
						&& ((keyCode != -18) || ((row != 7) && (grid.cellAt((row + 1), column) != -1))) ) {
					turning = false;
					int[] sval = new int[2];
					// both keys of one axis share the same target; only one of them turns
					switch ( keyCode ) {
						case 20:
							turning = true;
						case -20:
							sval[0] = maxX;
							sval[1] = minY;
							break;
						case 18:
							turning = true;
						case -18:
							sval[0] = minX;
							sval[1] = maxY;
							break;
						default:
							break;
					}
					// The target pair in sval is passed with 300 into tileData, which animator
					// then plays.
					TileMatchGame.writeTrackEntry( 1, (short)300, sval, tileData );
					animator.setScale(65536);
					animator.shown = false;
					// Input stays blocked until onEvent's minimum-size branch sets ready again.
					ready = false;
					lastKey = keyCode;
					moveState = 0;
				}
			}
		}
	}
	
	public PlayerSprite(WidgetContainer p, SpriteSheet comps,int x_pos,int y_pos,int cellSize,int offset_)
	{		
		super(p, comps);
		originX = x_pos;
		originY = y_pos;
		row = 3;column = 3;
		this.cellSize = cellSize;
		speed = 100;
		opening = true;
		moveState = 2;
		lastKey = 0;
		int offset = offset_;
		// The max value is one cellSize above the min value. For example, cellSize 40 and offset
		// 10 give min 36 and max 76.
		minX = (cellSize - offset) + 6;
		maxX = ((cellSize*2) - offset) + 6;
		minY = (cellSize - offset) + 6;
		maxY = ((cellSize*2) - offset) + 6;
		sizeMode = false;
		hasExtra = false;
		indexes[0] = 4;
		indexes[1] = 0;
		indexes[2] = 12;
		indexes[3] = 3;
		indexes[5] = 1;
		indexes[6] = 20;
		indexes[7] = 2;
		indexes[8] = 28;

		StateDecoder sd = ((Board)TileMatchGame.game.screen).loadResource((byte)15, true);
		animator = (ElementGroup)sd.getChild(51);
		ElementGroup ani = animator;
		ani.position = 0;ani.shown = true;
		tileData = (short[])sd.getChild(52);
		
		int[] sval = new int[2];
		sval[0] = minX;
		sval[1] = minY;
		// The first track entry starts the sprite at its minimum size.
		TileMatchGame.writeTrackEntry( 0, (short)0, sval, tileData );
		
		((Board)TileMatchGame.game.screen).show( this, true );
		layoutRows();
	}
	
	public final void release() {
		super.detach2();
		((Board)TileMatchGame.game.screen).hide( this, true );
		ElementGroup ani = animator;		
		// The animator is reset before its reference is dropped.
		ani.position = 0;ani.shown = true;
		animator = null;
		tileData = null;		
	}

	public final void onEvent(int type,int elapsed) {
		int dt = elapsed;
		frameTimer += dt;
		// The frame index bounces between 0 and 7. At 8 it turns back to 6, and below 0 it goes on
		// to 1, so the end frames are not shown twice.
		if ( frameTimer >= speed ) {
			if ( opening ) {
				frameIndex++;
				if ( frameIndex >= 8 ) {
					frameIndex = 6;
					opening = false;
				}
			} else {
				frameIndex--;
				if ( frameIndex < 0 ) {
					frameIndex = 1;
					opening = true;
				}
			}
			indexes[0] = 4 + frameIndex;
			indexes[2] = 12 + frameIndex;
			indexes[6] = 20 + frameIndex;
			indexes[8] = 28 + frameIndex;
			// The area the sprite covers is redrawn with the new frame.
			short nr = getX(); short nc= getY(); TileMatchGame.spriteCanvas.placeRect(nr, nc, width, height);
			frameTimer = 0;
		}
		// A moveState of 2 means idle, so there is nothing to animate.
		if ( moveState != 2 ) {
			animator.onEvent(type, elapsed);
			super.onEvent(type, elapsed);
			final short offX = width;
			final short offY = height;
			if ( turning ) {
				// While turning, the grow is offset so that the opposite edge stays fixed. offsetX
				// becomes minX minus the current width.
				offsetX = (minX - offX);
				offsetY2 = (minY - offY);
				placeOnScreen();
			}
			if ( moveState == 0 ) {
				// The growing phase ends as soon as either dimension reaches its maximum.
				if ( (offX == maxX) || (offY == maxY) ) {
					ElementGroup ani = animator;		
					ani.position = 0;ani.shown = true;
					offsetX = offsetY2 = 0;
					moveState = 2;
				}
			} else if ( (offX == minX) && (offY == minY) ) {
				ElementGroup ani = animator;		
				ani.position = 0;ani.shown = true;
				offsetX = offsetY2 = 0;
				moveState = 2;
				setAnimation( 2 );
				ready = true;
				return;
			}
		}
		
	}
	
}
