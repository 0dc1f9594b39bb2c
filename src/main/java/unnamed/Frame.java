package unnamed;

public abstract class Frame
{
	/**
	 * Width and height are shorts, so each is at most 32767.
	 */
	public short width, height;
	// the rebuilt PNG bytes, kept only when the image asks for it
	public byte[] data;
}
