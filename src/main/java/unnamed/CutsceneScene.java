/*
 * Draws and animates a horizontal bar made of three frames joined by lines, plus four overlay
 * sprites that play a timed intro. The constructor loads resource 6, takes the frames, a counter
 * group, four scene sprites, four tracks and four waveforms from it, sizes itself by type and adds
 * itself to the timer. layoutSprites stores the left anchor in bounds and an optional right anchor
 * in offsets; render and startIntro read both arrays. startIntro starts a state machine that
 * onEvent advances with elapsed time, and reset detaches everything.
 */
package unnamed;

public final class CutsceneScene extends ImageSprite
{
	/**
	 * bounds holds the left anchor's x, y, width and height. offsets holds the right anchor's,
	 * with width and height set to zero when there is none. Both are separate from this sprite's
	 * own bounds returned by getBounds.
	 */
	public short[] bounds, offsets;
	public ElementGroup counter;
	/**
	 * state is the intro step (0 idle, 1 to 4 running). phase sums the onEvent deltas since
	 * startIntro.
	 */
	public int state, phase;
	public Frame headFrame, leftFrame, rightFrame;
	public ImageSprite[] scenes = new ImageSprite[4];
	public short[][] frames = new short[4][];
	public Waveform[] cursors = new Waveform[4];

	/**
	 * Re-parents the four scene sprites together with this one, so all of them are attached to or
	 * detached from the same container.
	 */
	public final void setOwner(WidgetContainer parent)
	{
		super.setOwner(parent);

		for (int i = 0; i < 4; i++)
		{
			scenes[i].setOwner(parent);
		}
	}

	public final void layoutSprites(Sprite3 left, Sprite3 right, int minWidth, int minHeight, boolean preserveCenter)
	{
		short[] bounds = this.bounds;
		short[] point = TileMatchGame.pair(left.getX(), left.getY());
		bounds[0] = (short) point[0];
		bounds[1] = (short) point[1];
		bounds[2] = (short) left.width;
		bounds[3] = (short) left.height;

		if (right != null)
		{
			short[] offsets = this.offsets;
			short[] rightPoint = TileMatchGame.pair(right.getX(), right.getY());
			offsets[0] = (short) rightPoint[0];
			offsets[1] = (short) rightPoint[1];
			offsets[2] = (short) right.width;
			offsets[3] = (short) right.height;
		}
		else
		{
			// Zero width and height mark offsets as empty; render and the pen path test for this.
			this.offsets[3] = this.offsets[2] = 0;
		}

		bounds = this.getBounds().clone();
		// Centers this sprite vertically on the left anchor. For example, anchor y 10, anchor
		// height 20 and own height 31 give 10 + ((21 - 31) >> 1) = 5.
		bounds[1] = (short) (this.bounds[1] + (((this.bounds[3] + 1) - bounds[3]) >> 1));
		this.setBoundsArray(bounds);

		// A non-negative minWidth replaces the anchor width. With preserveCenter, x shifts by half
		// the difference: x 20, width 60 and minWidth 40 give x 30.
		if (minWidth >= 0)
		{
			if (preserveCenter)
			{
				this.bounds[0] = (short) (this.bounds[0] + ((this.bounds[2] - minWidth) >> 1));
			}

			this.bounds[2] = (short) minWidth;
		}

		// A non-negative minHeight is stored as the right anchor's width, offsets[2].
		if (minHeight >= 0)
		{
			this.offsets[2] = (short) minHeight;
		}

		Pen pen = ((Board) TileMatchGame.game.screen).pen;
		pen.clear();

		// The pen path runs at the anchor's vertical middle. It starts 4 pixels left of the anchor
		// and ends 3 pixels past the anchor's right edge, or past the right anchor's edge when one
		// is set.
		int startX = this.bounds[0] - 4;
		int endX = (this.bounds[0] + this.bounds[2]) + 3;
		int y = this.bounds[1] + (this.bounds[3] >> 1);
		pen.moveTo(startX, y);

		if (this.offsets[2] > 0 && this.offsets[3] > 0)
		{
			pen.moveTo((this.offsets[0] + this.offsets[2]) + 3, y);
		}
		else
		{
			pen.moveTo(endX, y);
		}
	}

	/**
	 * Places scenes 0 and 1 at x 2 and scenes 2 and 3 at x 170, each 13 pixels below this sprite's
	 * top. It then writes track entries at 300 and 500, matching the times at which onEvent
	 * changes state.
	 */
	public final void startIntro()
	{
		for (int i = 0; i < 4; i++)
		{
			Sprite3 sprite = this.scenes[i];
			short[] bounds = sprite.getBounds().clone();

			bounds[0] = (short) (i < 2 ? 2 : 170);
			bounds[1] = (short) (this.getBounds()[1] + 13);
			sprite.setBoundsArray(bounds);
		}

		int[] args = new int[2];
		int startX = this.bounds[0] - 4;
		int endX = (this.bounds[0] + this.bounds[2]) + 3;
		int y = 0;

		// The target x is the path start minus half the right frame's width, relative to scene 0.
		// Anchor x 40, frame width 10 and scene x 2 give 36 - 5 - 2 = 29.
		args[0] = startX - (this.rightFrame.width >> 1) - this.scenes[0].getX();
		args[1] = y;
		TileMatchGame.writeTrackEntry(1, (short) 300, args, this.frames[0]);
		TileMatchGame.writeTrackEntry(2, (short) 500, args, this.frames[1]);

		// Tracks 2 and 3 use the same rule toward the path end, relative to scene 2.
		args[0] = endX - (this.rightFrame.width >> 1) - this.scenes[2].getX();
		args[1] = y;
		TileMatchGame.writeTrackEntry(1, (short) 300, args, this.frames[2]);
		TileMatchGame.writeTrackEntry(2, (short) 500, args, this.frames[3]);

		for (int i = 0; i < 4; i++)
		{
			Waveform cursor = (Waveform) this.cursors[i];
			cursor.setEnabled(true);
			cursor.setEnabled(false);
			cursor.render(0, 0);
		}

		((Sprite3) this.scenes[0]).setVisible(true);
		((Sprite3) this.scenes[2]).setVisible(true);
		// Scenes 0 and 2 start visible. The counter stays hidden until state 4 finishes.
		this.phase = 0;
		this.counter.shown = false;
		this.state = 1;
	}

	/**
	 * State 1 shows scenes 1 and 3 at phase 200. State 2, at 300, draws the pen line across the
	 * anchor, hides scenes 0 and 2 and plays sound 2. State 3 hides scenes 1 and 3 at 500. State
	 * 4, at 1100, rewinds and shows the counter and returns to idle. A call advances at most one
	 * state, even with a large delta.
	 */
	public final void onEvent(int time, int delta)
	{
		if (this.state == 0)
		{
			return;
		}

		this.phase += delta;

		switch (this.state)
		{
			case 1:
				if (this.phase < 200)
				{
					break;
				}

				this.scenes[1].setVisible(true);
				this.scenes[3].setVisible(true);
				this.state = 2;
				break;
			case 2:
				if (this.phase < 300)
				{
					break;
				}

				int startX = this.bounds[0] - 4;
				int endX = ((this.bounds[0] + this.bounds[2]) + 3);
				int y = this.bounds[1] + (this.bounds[3] >> 1);
				Pen pen = ((Board) TileMatchGame.game.screen).pen;
				pen.clear();
				pen.lineTo(startX, y);
				pen.lineTo(endX, y);
				this.scenes[0].setVisible(false);
				this.scenes[2].setVisible(false);
				this.state = 3;
				((Board) TileMatchGame.game.screen).playSound(2, true);
				break;
			case 3:
				if (this.phase < 500)
				{
					break;
				}

				this.scenes[1].setVisible(false);
				this.scenes[3].setVisible(false);
				this.state = 4;
				break;
			case 4:
				if (this.phase < 1100)
				{
					break;
				}

				this.counter.position = 0;
				this.counter.shown = true;
				this.state = 0;
				break;
		}
	}

	/**
	 * Removes this sprite and its counter from the timer, leaves the counter shown at position 0,
	 * clears the pen and nulls all frame, track and sprite references.
	 */
	public final void reset()
	{
		this.setOwner(null);
		this.counter.position = 0;
		this.counter.shown = true;
		TileMatchGame.game.screen.timer.removeChild(this.counter);
		this.counter = null;

		for (int i = 0; i < 4; i++)
		{
			this.scenes[i] = null;
			this.frames[i] = null;
			this.cursors[i] = null;
		}

		TileMatchGame.game.screen.timer.removeChild(this);
		((Board) TileMatchGame.game.screen).pen.clear();
		this.headFrame = null;
		this.leftFrame = null;
		this.rightFrame = null;
	}

	/**
	 * Resource 6 children are read by fixed index: 0 to 2 frames, 3 counter, 4 to 7 tracks, 8 to
	 * 11 waveforms, 12 to 15 scenes.
	 */
	public CutsceneScene(int type)
	{
		this.bounds = new short[4];
		this.offsets = new short[4];
		StateDecoder scene = ((Board) TileMatchGame.game.screen).loadResource((byte) 6, true);
		this.headFrame = ((Frame) scene.getChild(2));
		this.leftFrame = ((Frame) scene.getChild(1));
		this.rightFrame = ((Frame) scene.getChild(0));
		this.counter = ((ElementGroup) scene.getChild(3));
		this.counter.start();
		this.counter.position = 0;
		this.counter.shown = true;

		for (int i = 0; i < 4; i++)
		{
			this.scenes[i] = ((ImageSprite) scene.getChild(12 + i));
			this.frames[i] = ((short[]) ((short[]) scene.getChild(4 + i)));
			this.cursors[i] = ((Waveform) scene.getChild(8 + i));
		}

		short[] bounds = new short[4];
		// Type -1 gives x -11 and width 199. Types 1 and 2 give x -7, y 2 and width 191. Any other
		// type keeps x, y and width at 0. Height is 31 in every case.
		switch (type)
		{
			case -1:
				bounds[0] = -11;
				bounds[2] = 199;
				break;
			case 1:
			case 2:
				bounds[0] = -7;
				bounds[1] = 2;
				bounds[2] = 191;
				break;
		}

		bounds[3] = 31;
		this.setBoundsArray(bounds);
		this.start();
	}

	/**
	 * Skips drawing when hidden or outside the clip. The left frame goes at this sprite's left
	 * edge and the head frame at its right edge. When the anchor has height, a right-frame piece
	 * sits at each end of the anchor span, joined by a line.
	 */
	public final void render(Surface canvas)
	{
		if (!this.visible || !TileMatchGame.rectsIntersect(canvas.clipLeft, canvas.clipTop, canvas.clipWidth, canvas.clipHeight, (short) this.getX(), (short) this.getY(), this.width, this.height))
		{
			return;
		}

		short leftWidth = (short) this.leftFrame.width;
		short leftHeight = (short) this.leftFrame.height;
		short leftHalfWidth = (short) (leftWidth >> 1);
		short rightWidth = (short) this.rightFrame.width;
		short rightHeight = (short) this.rightFrame.height;
		short rightHalfWidth = (short) (rightWidth >> 1);
		short[] bounds = this.getBounds();
		short x = bounds[0];
		short y = bounds[1];
		short height = bounds[3];
		short right = (short) ((bounds[0] + bounds[2]) - 1);
		short midX = this.bounds[0];
		short innerRight = (short) (midX + this.bounds[2]);
		short centerY = (short) (y + ((height - 1) >> 1));
		short[] cursorColor = TileMatchGame.triple((short) 123, (short) 150, (short) 173);
		short leftPieceX = (short) (x + leftHalfWidth);
		short rightPieceX = (short) (right - leftHalfWidth);
		short leftPieceY = (short) (y + ((height - leftHeight) >> 1));
		short rightPieceY = (short) (y + ((height - rightHeight) >> 1));
		short rightPieceStartX = (short) ((midX - rightHalfWidth) - 4);
		// showRight depends only on the left anchor's height taken by layoutSprites.
		boolean showRight = this.bounds[3] > 0;

		if (showRight)
		{
			canvas.drawClipped(this.rightFrame, rightPieceStartX, rightPieceY, (short) 0, (short) 0, rightWidth, rightHeight);
			canvas.drawLine((short) (x + leftWidth), centerY, (short) ((midX - 4) - 1), centerY, cursorColor);
		}

		canvas.drawClipped(this.leftFrame, x, leftPieceY, (short) 0, (short) 0, leftWidth, leftHeight);
		short spanEndX;
		short rightPieceEndX;

		// The second piece is centered 3 pixels past the right anchor when one exists. Otherwise
		// it sits 3 pixels past the left anchor's edge, or at the left frame's middle when no
		// anchor is shown.
		if (this.offsets[2] > 0 && this.offsets[3] > 0)
		{
			spanEndX = (short) (((short) (this.offsets[0] + this.offsets[2])) + 3);
			rightPieceEndX = (short) (spanEndX - rightHalfWidth);
		}
		else
		{
			if (showRight)
			{
				spanEndX = (short) (innerRight + 3);
			}
			else
			{
				spanEndX = leftPieceX;
			}

			rightPieceEndX = (short) (spanEndX - rightHalfWidth);
		}

		if (showRight)
		{
			canvas.drawClipped(this.rightFrame, rightPieceEndX, rightPieceY, (short) 0, (short) 0, rightWidth, rightHeight);
		}

		// The closing line ends at right - leftHalfWidth - leftHalfWidth. With right 180 and
		// leftWidth 10 that is 170, where the head frame starts.
		short startGap = (short) ((spanEndX + (showRight ? 0 : leftHalfWidth)) + 1);
		short endGap = (short) (rightPieceX - leftHalfWidth);
		canvas.drawLine(startGap, centerY, endGap, centerY, cursorColor);
		canvas.drawClipped(this.headFrame, (short) (right - leftWidth), leftPieceY, (short) 0, (short) 0, leftWidth, leftHeight);
	}
}
