/*
 * Fills the sprite's rectangle on the target surface with one solid colour, cut to the surface's
 * clip rectangle. readState loads the three colour components from a decoder, and applyState
 * property 8 copies the colour to or from a DataRecord's samples.
 */
package unnamed;

public final class ColorBlock extends Sprite3
{
	public short red,green,blue;

	public final void render( Surface target ) {

		Surface ren = target;
		short drawX = x; short drawY = y; short w = width; short h = height;
		((LineRenderer)ren).graphics.setColor(red, green, blue);
		// The surface offset is added and the sum is cut back to short range.
		int x = (short)(drawX + ren.offsetX);
		int y = (short)(drawY + ren.offsetY);
		int myx = x;
		int myy = y;
		int right = (ren.clipLeft + ren.clipWidth);
		int bottom = (ren.clipTop + ren.clipHeight);
		x += w;
		y += h;
		// Clamp the left and top edges to the clip box. For example, with clipLeft 10, drawX 4 and
		// w 20, myx becomes 10, x stays at 24, and the fill is 14 wide.
		if ( ren.clipLeft > myx ) {
			myx = ren.clipLeft;
		}
		if ( ren.clipTop > myy ) {
			myy = ren.clipTop;
		}
		if ( right < x )
			x = right;
		if ( bottom < y )
			y = bottom;
		((LineRenderer)ren).graphics.setClip( myx, myy, (short)(x - myx), (short)(y - myy) );
		((LineRenderer)ren).graphics.fillRect( myx, myy, (short)(x - myx), (short)(y - myy) );
	}
	
	public final void readState(StateDecoder ds) {
		super.readState(ds);
		ds.readBool();
		red = ds.readShort(); green = ds.readShort(); blue = ds.readShort();
	}
	
	public final void applyState(int property, boolean fromRecord, DataRecord record) {
		if ( property == 8 ) {
			if ( fromRecord ) {
				short[] nShort = new short[3];
				// A non-zero scale adds samples 4..6 to 0..2 before each channel takes bits
				// 16..23. For example, 0x00800000 plus 0x00100000 gives 0x90, which is 144.
				if ( (record.scale != 0) ) {
					nShort[0] = (short)(((record.samples[0] + record.samples[4]) >> 16) & 255);
					nShort[1] = (short)((record.samples[1] + record.samples[5]) >> 16 & 255);
					nShort[2] = (short)((record.samples[2] + record.samples[6]) >> 16 & 255);
				} else {
					nShort[0] = (short)((record.samples[0] >> 16) & 255);
					nShort[1] = (short)((record.samples[1] >> 16) & 255);
					nShort[2] = (short)((record.samples[2] >> 16) & 255);
				}
				final short r = nShort[0]; final short g = nShort[1]; final short b2 = nShort[2];
				// Only a real colour change calls invalidate.
				if ( (r != red) || (g != green) || (b2 != blue) ) {
					red = (r);
					green = (g);
					blue = (b2);
					invalidate();
				}
			} else {
				// Writing back stores each component shifted left by 8 into samples 4..6.
				short[] values = TileMatchGame.triple( red, green, blue );
				record.samples[4] = (values[0] << 8);
				record.samples[5] = (values[1] << 8);
				record.samples[6] = (values[2] << 8);
			}
			return;
		}
		super.applyState(property, fromRecord, record);
	}
	
}
