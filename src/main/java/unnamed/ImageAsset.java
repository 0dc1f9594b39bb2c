package unnamed;

import javax.microedition.lcdui.Image;

public class ImageAsset extends Frame
{
	public Image image;

	public void readImage(StateDecoder dec)
	{
		int length = dec.readInt();
		short frameLen = dec.readShort();
		short extraLen = dec.readShort();
		boolean alpha = dec.readBool();

		int offsetstr = 33;
		int frameBytes = frameLen * 3;

		if (frameLen > 0)
		{
			frameBytes += 12;
			offsetstr = 33 + frameBytes;
		}

		if (extraLen > 0)
		{
			offsetstr += extraLen + 12;
			length -= (extraLen + 4);
		}

		byte[] copy = new byte[offsetstr + (4 + length - 21 + 10 + 4)];
		int offset = TileMatchGame.writeChars("\u8950\u4E47\u0D0A\u1A0A\u0000\r\u4948\u4452", copy, 0);
		dec.stream.read(copy, offset, 17);
		offset += 17;
		offset += frameBytes;

		if (extraLen > 0)
		{
			copy[offset++] = 0;
			copy[offset++] = 0;
			copy[offset++] = ((byte) (extraLen >>> 8));
			copy[offset++] = ((byte) (extraLen & 255));
			offset = TileMatchGame.writeChars("\u7452\u4E53", copy, offset);
			dec.stream.read(copy, offset, (extraLen + 4));
			offset += (extraLen + 4);
		}

		dec.stream.read(copy, offset, 4);
		offset = TileMatchGame.writeChars("\u4944\u4154", copy, offset + 4);
		dec.stream.read(copy, offset, length - 21);
		offset += (length + 4) - 25;
		TileMatchGame.writeChars("\u0000\u4945\u4E44\uAE42\u6082", copy, offset);
		byte[] data = (byte[]) dec.readRef((short) 4, false, false);
		this.buildImage(copy, data);

		if (!alpha)
		{
			copy = null;
		}

		this.data = copy;
	}

	// Writes the chunk length at offset 33, appends the chunk data and decodes the image
	public final void buildImage(byte[] copy, byte[] data)
	{
		int size = data.length + -4;
		int offset = 33;
		copy[offset++] = 0;
		copy[offset++] = 0;
		copy[offset++] = ((byte) (size >>> 8));
		copy[offset++] = ((byte) (size & 255));
		TileMatchGame.writeChars("\u504C\u5445", copy, 37);
		System.arraycopy(data, 0, copy, 41, data.length);
		Image image = Image.createImage(copy, 0, copy.length);
		this.width = ((short) image.getWidth());
		this.height = ((short) image.getHeight());
		this.image = image;
	}
}
