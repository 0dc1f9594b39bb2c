/*
 * A node in a sprite tree. Each sprite stores its position and size relative to its parent
 * container; screen coordinates add each parent's position minus its scroll offset. Every bounds
 * or visibility change marks the old and new areas dirty on the shared sprite canvas through
 * invalidate, which acts only for nodes attached to the current screen. Events bubble up the
 * parent chain until a handler returns true. applyState copies values between the sprite and an
 * animator record in either direction.
 */
package unnamed;

public abstract class Sprite3 extends Widget
{
	public Sprite3 nextSibling;
	public WidgetContainer parent;
	public boolean visible = true;
	public short x, y,          width, height;

	/**
	 * True when node is this sprite or one of its descendants, found by walking up node's parents.
	 */
	public final boolean contains(Sprite3 node)
	{
		for (Sprite3 current = node; current != null; current = current.parent)
		{
			if (current == this)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Each sprite up the chain tries handleEvent and then handleKey. The first true stops the
	 * walk; otherwise the event is dropped after the root.
	 */
	public final void dispatch(Sprite3 target, int key, int event)
	{
		Sprite3 current = this;

		do
		{
			if (current.handleEvent(target, key, event))
			{
				return;
			}

			if (current.handleKey(target, key, event))
			{
				return;
			}

			current = current.parent;
		}
		while (current != null);
	}

	public boolean handleEvent(Sprite3 source, int key, int value)
	{
		return false;
	}

	public boolean handleKey(Sprite3 source, int event, int value)
	{
		return false;
	}

	public final void setBounds(short x, short y, short width, short height)
	{
		// Invalidating before and after the change makes both the old and new rectangles redraw,
		// with onResized run in between.
		this.invalidate();
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.onResized();
		this.invalidate();
	}

	public final void setPosition(short x, short y)
	{
		this.invalidate();
		this.x = x;
		this.y = y;
		this.onResized();
		this.invalidate();
	}

	public final void setSize(short width, short height)
	{
		this.invalidate();
		this.width = width;
		this.height = height;
		this.onResized();
		this.invalidate();
	}

	public final void setVisible(boolean visible)
	{
		// An unchanged value causes no redraw.
		if (this.visible != visible)
		{
			this.visible = visible;
			this.onMoved();
			this.invalidate();
		}
	}

	/**
	 * When a previous parent exists and this sprite is on the screen, it is invalidated and told
	 * it is inactive before removal. After being appended to a new parent, it is reported active
	 * only if that parent reaches the screen. Passing null only detaches.
	 */
	public void setOwner(WidgetContainer parent)
	{
		WidgetContainer previousParent = this.parent;

		if (previousParent != null)
		{
			if (this.isActive())
			{
				this.invalidate();
				this.onActiveChanged(false);
			}

			previousParent.removeChild(this);
		}

		this.parent = parent;

		if (parent != null)
		{
			parent.appendChild(this);

			if (this.isActive())
			{
				this.invalidate();
				this.onActiveChanged(true);
			}
		}
	}

	public Sprite3 self()
	{
		return this;
	}

	public void onMoved()
	{
	}

	public void onResized()
	{
	}

	public final short getY()
	{
		// For example, y 5 inside a parent at screen y 100 that is scrolled by 20 gives 85.
		return (short) (parent == null ? this.y : (this.y + parent.getY()) - parent.offsetY);
	}

	public final short getX()
	{
		return (short) (parent == null ? this.x : (this.x + parent.getX()) - parent.offsetX);
	}

	public final boolean isActive()
	{
		Sprite3 current = this;
		Sprite3 previous;

		do
		{
			previous = current;
			current = current.parent;
		}
		while (current != null);

		// Active means the root of this sprite's parent chain is the current screen.
		return previous == TileMatchGame.game.screen;
	}

	public void onActiveChanged(boolean active)
	{
		// On deactivation, focus returns to the screen itself if this sprite held it.
		if (!active)
		{
			NavigableContainer screen = TileMatchGame.game.screen;

			if (screen.currentWidget == this)
			{
				screen.setCurrent(screen);
			}
		}
	}

	/**
	 * Moves the rectangle outward through each ancestor, clipping it where clipped is set. It
	 * stops without marking anything when an ancestor is hidden, when the clip leaves no area, or
	 * when the root is not the current screen.
	 */
	public final void invalidate()
	{

		Sprite3 node = this;
		Surface canvas = TileMatchGame.spriteCanvas;

		short x = this.x;
		short y = this.y;
		short width = this.width;
		short height = this.height;

		WidgetContainer current = this.parent;

		if (current != null)
		{
			while (current != null)
			{
				if (!current.visible)
				{
					return;
				}

				short nextX = current.x;
				short nextY = current.y;
				short nextWidth = current.width;
				short nextHeight = current.height;

				x = (short) (x + current.x - current.offsetX);
				y = (short) (y + current.y - current.offsetY);

				// Clip the dirty rectangle to a clipping ancestor
				if (current.clipped)
				{
					// For example, a rectangle at x 90, width 20, clipped to a parent spanning 0
					// to 100, becomes x 90, width 10.
					int parentRight = (nextX + nextWidth);
					int right = (x + width);
					int parentBottom = (nextY + nextHeight);
					int bottom = (y + height);

					if (nextX > x)
					{
						x = nextX;
					}

					if (nextY > y)
					{
						y = nextY;
					}

					if (parentRight < right)
					{
						right = parentRight;
					}

					if (parentBottom < bottom)
					{
						bottom = parentBottom;
					}

					width = (short) (right - x);
					height = (short) (bottom - y);

					if (width <= 0 || height <= 0)
					{
						return;
					}
				}

				node = current;
				current = current.parent;
			}

			if (TileMatchGame.game.screen != node)
			{
				return;
			}
		}
		else if (this != TileMatchGame.game.screen)
		{
			return;
		}

		canvas.placeRect(x, y, width, height);
	}

	public abstract void render(Surface canvas);

	/**
	 * Reads x, y, width and height as shorts, then a flag byte whose low bit sets visibility.
	 */
	public void readState(StateDecoder dec)
	{
		this.x = dec.readShort();
		this.y = dec.readShort();

		this.width = dec.readShort();
		this.height = dec.readShort();

		this.visible = (dec.readByte() & 1) != 0;
	}

	/**
	 * With direction true, the animator's samples are applied after shifting right 16 bits, with
	 * slots 4 to 7 added when scale is non-zero. Mask 1 sets position, 2 size, 3 size around the
	 * center, 4 full bounds and 5 visibility. With direction false, the current values go back
	 * into the animator. Other masks fall through to Widget.
	 */
	public void applyState(int mask, boolean direction, DataRecord animator)
	{
		short x = 0;
		short y = 0;

		if (direction)
		{
			if (mask == 1 || mask == 2 || mask == 3)
			{
				int[] data = animator.samples;

				if (animator.scale != 0)
				{
					x = (short) ((data[0] + data[4]) >> 16);
				}
				else
				{
					x = (short) (data[0] >> 16);
				}

				data = animator.samples;

				if (animator.scale != 0)
				{
					y = (short) ((data[1] + data[5]) >> 16);
				}
				else
				{
					y = (short) (data[1] >> 16);
				}
			}

			switch (mask)
			{
				case 1:
					this.setPosition(x, y);
					return;

				case 2:
					this.setSize(x, y);
					return;

				case 3:
					// Keeps the center fixed. For example, x 10 and width 40 resized to 20 give x
					// 10 + 20 - 10 = 20.
					this.setBounds((short) ((this.x + (this.width >> 1)) - (x >> 1)), ((short) ((this.y + (this.height >> 1)) - (y >> 1))), x, y);
					return;

				case 4:
					int[] data = animator.samples;
					short x1, y1, width, height;

					if (animator.scale != 0)
					{
						x1 = (short) ((data[0] + data[4]) >> 16);
						y1 = (short) ((data[1] + data[5]) >> 16);
						width = (short) ((data[2] + data[6]) >> 16);
						height = (short) ((data[3] + data[7]) >> 16);
					}
					else
					{
						x1 = (short) (data[0] >> 16);
						y1 = (short) (data[1] >> 16);
						width = (short) (data[2] >> 16);
						height = (short) (data[3] >> 16);
					}

					this.setBounds(x1, y1, width, height);
					return;

				case 5:
					data = animator.samples;
					this.setVisible((data[0] + (animator.scale != 0 ? data[4] : 0) >> 16 & 1) != 0);
					return;
			}
		}
		else
		{
			switch (mask)
			{
				case 1:
					animator.setPair(this.x, this.y);
					return;

				case 2:
				case 3:
					animator.setPair(this.width, this.height);
					return;

				case 4:
					int[] data = animator.samples;

					// Values are shifted left 16 into slots 4 to 7.
					data[4] = (this.x << 16);
					data[5] = (this.y << 16);
					data[6] = (this.width << 16);
					data[7] = (this.height << 16);

					return;

				case 5:
					data = animator.samples;
					data[4] = (this.visible ? 1 : 0) << 16;
					return;
			}
		}

		super.applyState(mask, direction, animator);
	}

	public final short[] getBounds()
	{
		return TileMatchGame.quad(this.x, this.y, this.width, this.height);
	}

	public final void setBoundsArray(short[] bounds)
	{
		this.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
	}
}
