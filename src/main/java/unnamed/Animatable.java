/*
 * Draws one frame of its renderer inside its own box, tiled or not. The frame is set directly,
 * restored from a state decoder, or driven through property 7 by a data record.
 */
package unnamed;

public final class Animatable extends Sprite3
{
	public Renderer renderer;
	public int frame;
	public boolean tiled;

	public final void setFrame(int index)
	{
		// Invalidated both before and after the change, so that the old area and the possibly
		// resized new area are both redrawn.
		this.invalidate();
		this.frame = index;

		// a sprite made in code takes the size of its frame
		if (!this.tiled && this.width == 0 && this.height == 0 && this.renderer != null)
		{
			// This path casts the renderer to SpriteSheet whenever the sprite is untiled and has
			// zero size.
			SpriteSheet sheet = (SpriteSheet) this.renderer;
			this.setSize(sheet.getFrameX(index), sheet.getFrameY(index));
		}

		this.invalidate();
	}

	public final void render(Surface canvas)
	{
		if (this.renderer != null)
		{
			this.renderer.draw(this.frame, canvas, this.x, this.y, this.width, this.height, this.tiled, this.tiled);
		}
	}

	public final void readState(StateDecoder dec)
	{
		super.readState(dec);
		this.renderer = (Renderer) dec.readRef((short) 11, true, false);
		this.frame = dec.readShort();
		this.tiled = dec.readBool();
		this.setFrame(this.frame);
	}

	public final void applyState(int property, boolean apply, DataRecord record)
	{
		if (property == 7)
		{
			int[] data = record.samples;

			if (apply)
			{
				// Samples are 16.16 fixed point: with scale set, data[0] = 0x30000 and base
				// data[4] = 0x20000 give frame 5.
				this.setFrame((data[0] + (record.scale != 0 ? data[4] : 0)) >> 16);
			}
			else
			{
				// When reading rather than applying, the current frame becomes the base that later
				// samples are added to.
				data[4] = this.frame << 16;
			}

			return;
		}

		super.applyState(property, apply, record);
	}
}
