/*
 * Mutable zero-terminated byte string. The text in bytes ends at the first 0, found with
 * TileMatchGame.strlen, so the array can be longer than the text. Constructors and assign replace
 * the buffer through copyFrom, while insert and append grow it in place through ensureCapacity.
 */
package unnamed;

public final class ByteText {
  public byte[] bytes;

  /**
   * Shifts the text and its terminator one place right from index, then stores c; an index beyond
   * the text end is ignored.
   */
  public final void insert(int index, byte c) {
    int count = TileMatchGame.strlen(this.bytes);
    if (index <= count) {
      // The shift writes bytes[count + 1], so there must be room for count + 1 characters plus the
      // terminator.
      this.ensureCapacity(count + 1);
      for (int i = count + 1; i > index; i--) {
        this.bytes[i] = this.bytes[i - 1];
      }
      this.bytes[index] = c;
    }
  }

  public ByteText() {
    this.copyFrom(new byte[] { 0 }, 0, 0);
  }

  private ByteText appendBytes(byte[] other) {
    this.ensureCapacity(TileMatchGame.strlen(this.bytes) + TileMatchGame.strlen(other));
    byte[] bytes_copy = this.bytes;
    // Copies strlen(other) + 1 bytes, so other's terminator is carried over to the new end.
    TileMatchGame.copyString(bytes_copy, other, TileMatchGame.strlen(bytes_copy), 0,
        TileMatchGame.strlen(other) + 1);
    return this;
  }

  /**
   * Always allocates a fresh buffer of len + 1 and forces its last byte to 0, so the result is
   * terminated even if source has no 0 in range.
   */
  public final void copyFrom(byte[] source, int offset, int len) {
    this.bytes = null;
    this.bytes = new byte[len + 1];
    TileMatchGame.copyString(this.bytes, source, 0, offset, len);
    this.bytes[this.bytes.length - 1] = 0;
  }

  private void ensureCapacity(int requested) {
    if (requested + 1 > this.bytes.length) {
      byte[] old_buffer = this.bytes;
      // Rounds up to a multiple of 8 with spare room; for example, requested 10 gives (11 >> 3) +
      // 1 = 2, times 8 = 16 bytes.
      this.bytes = new byte[((((requested + 1) >> 3) + 1) << 3)];
      byte[] new_buffer = this.bytes;
      // copy up to and including the terminating zero
      for (int i = 0; (new_buffer[i] = old_buffer[i]) != 0; i++) {
      }
    }
  }

  public ByteText(int value) {
    byte[] buffer = new byte[16];
    // Copies from the returned offset to the buffer's end, so the digits are taken to end at the
    // last of the 16 bytes.
    int len = TileMatchGame.formatInt(buffer, value);
    this.copyFrom(buffer, len, buffer.length - len);
  }

  public ByteText(byte[] source) {
    this.copyFrom(source, 0, TileMatchGame.strlen(source));
  }

  public final boolean equals(Object other) {
    if (other instanceof ByteText) {
      return this.contentEquals((ByteText) other);
    }
    return false;
  }

  public ByteText(ByteText source) {
    this.copyFrom(source.bytes, 0, TileMatchGame.strlen(source.bytes));
  }

  public ByteText(ByteText source, int offset, int len) {
    this.copyFrom(source.bytes, offset, len);
  }

  public ByteText(byte value) {
    byte[] buffer = new byte[16];
    int len = TileMatchGame.formatInt(buffer, value);
    this.copyFrom(buffer, len, buffer.length - len);
  }

  public ByteText(short value) {
    byte[] buffer = new byte[16];
    int len = TileMatchGame.formatInt(buffer, value);
    this.copyFrom(buffer, len, buffer.length - len);
  }

  public final ByteText assign(ByteText other) {
    this.copyFrom(other.bytes, 0, TileMatchGame.strlen(other.bytes));
    return this;
  }

  public final ByteText append(ByteText other) {
    return this.appendBytes(other.bytes);
  }

  /**
   * Returns a new object and leaves this text unchanged.
   */
  public final ByteText concat(ByteText other) {
    byte[] otherBytes = other.bytes;
    ByteText result = new ByteText(this.bytes);
    result.appendBytes(otherBytes);
    return result;
  }

  /**
   * Compares only up to the terminator, so spare buffer capacity never affects equality.
   */
  public final boolean contentEquals(ByteText other) {
    int len1 = TileMatchGame.strlen(this.bytes);
    if (TileMatchGame.strlen(other.bytes) != len1) {
      return false;
    }
    for (int i = 0; i < len1; i++) {
      if (this.bytes[i] != other.bytes[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Shifts everything after index one place left, the terminator included; index must lie within
   * the text.
   */
  public final void deleteAt(int index) {
    for (int i = index; this.bytes[i] != 0; i++) {
      this.bytes[i] = this.bytes[i + 1];
    }
  }
}
