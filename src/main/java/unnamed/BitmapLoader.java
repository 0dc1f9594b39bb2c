/*
 * Builds this image from a serialized Frame and a byte palette. It copies the frame's size first,
 * then clears the inherited data field.
 */
package unnamed;

public final class BitmapLoader extends ImageAsset {
  public final void readImage(StateDecoder state) {
    Frame newFrame = (Frame) state.readRef((short) -22, true, false);
    this.width = newFrame.width;
    this.height = newFrame.height;
    byte[] newPalette = (byte[]) state.readRef((short) 4, false, false);
    this.buildImage(newFrame.data, newPalette);
    this.data = null;
  }
}
