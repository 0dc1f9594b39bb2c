/*
 * Sprite that draws its Frame. When clipped or stretched is set, it uses drawTiled with the whole
 * frame as source over its own box; otherwise it draws the frame once, cut to its size, with
 * drawClipped.
 */
package unnamed;

public class ImageSprite extends Sprite3 {
  public Frame image;
  public boolean clipped;
  public boolean stretched;

  public void render(Surface renderer) {
    Frame sprDrawable = this.image;
    if (sprDrawable == null) {
      return;
    }
    if (this.clipped || this.stretched) {
      renderer.drawTiled(sprDrawable, sprDrawable.width, sprDrawable.height,
          (short) 0, (short) 0, (short) 0, (short) 0,
          sprDrawable.width, sprDrawable.height,
          this.x, this.y, this.width, this.height);
    } else {
      renderer.drawClipped(sprDrawable, this.x, this.y, (short) 0, (short) 0,
          this.width, this.height);
    }
  }

  public void readState(StateDecoder state) {
    super.readState(state);
    this.image = (Frame) state.readRef((short) -22, true, false);
    this.clipped = state.readBool();
    this.stretched = state.readBool();
    // These values are read only to move the stream past them.
    state.readBool();
    state.readBool();
    state.readByte();
  }
}
