/*
 * Text sprite that draws a ByteText with a Font, either as one line or word-wrapped to its width.
 * layoutLines builds lineStarts (lineCount + 1 offsets, the last being the text end) and
 * lineWidths, then sets the height to fit the lines. Without wrapping, measureFirstLine fills only
 * the single width. setText, setFont, readState and onResized rerun layout, and render uses the
 * stored offsets and widths to draw only lines within the renderer's clip area, each shifted by
 * its alignment offset.
 */
package unnamed;

public final class TextBox extends Sprite3 {
  public Font font;
  public ByteText text;
  public byte alignment;
  public short firstLine;
  public short lineCount;
  public short wrapWidth;
  public short[] lineWidths;
  public short[] lineStarts;
  public boolean wordWrap;

  public TextBox() {
    this.text = new ByteText();
    this.lineCount = 1;
    this.alignment = 0;
  }

  public final void setText(ByteText txt) {
    this.text = txt;
    this.layoutLines();
    if (!this.wordWrap) {
      this.measureFirstLine(true);
    }
    short lastLineExtent = 0;
    if (lastLineExtent >= this.lineCount && this.lineCount > 0) {
      lastLineExtent = (short) (this.lineCount - 1);
    }
    // firstLine ends up 0, so new text is drawn from its top line.
    this.firstLine = lastLineExtent;
    this.invalidate();
  }

  public final void setFont(Font newFont) {
    if (this.font != newFont) {
      this.font = newFont;
      this.layoutLines();
      if (!this.wordWrap) {
        this.measureFirstLine(true);
      }
      this.invalidate();
    }
  }

  private void layoutLines() {
    short targetWidth = this.width;
    Font layoutFont = this.font;
    // Without a width or a font, the previous layout is kept.
    if (targetWidth == 0 || layoutFont == null) {
      return;
    }
    if (!this.wordWrap) {
      // Unwrapped text is one line; its width comes from measureFirstLine.
      this.lineCount = 1;
      return;
    }
    ByteText currentText = this.text;
    short pos = 0;
    short newWordInc = -1;
    int lineWidth = 0;
    int wordWidth = 0;
    // Scratch capacity is strlen / 8 + 32 entries; for example, 100 bytes give 44 line slots.
    int maxLines = (TileMatchGame.strlen(currentText.bytes) >> 3) + 32;
    short[] newLines_1 = new short[maxLines];
    short[] newLineWidths_1 = new short[maxLines];
    short lineCount = 1;
    newLines_1[0] = 0;
    while (true) {
      byte currentChar = currentText.bytes[pos];
      if (currentChar == 0) {
        break;
      }
      // A space or carriage return (13) marks a possible break, and wordWidth keeps the line width
      // before it.
      if (currentChar == 13 || currentChar == 32) {
        newWordInc = pos;
        wordWidth = lineWidth;
      }
      // The fit test measures with the third argument true, while the advance uses false; a
      // carriage return always forces a break.
      if (currentChar != 13
          && lineWidth + layoutFont.measureChar(currentChar, lineWidth == 0, true) <= targetWidth) {
        lineWidth += layoutFont.measureChar(currentChar, lineWidth == 0, false);
      } else {
        // break the line at the last word boundary, or before the current char
        byte breakChar = 0;
        if (newWordInc == -1) {
          newWordInc = (short) (pos - 1);
          wordWidth = lineWidth;
          breakChar = currentText.bytes[newWordInc];
        } else if (newWordInc > 0) {
          breakChar = currentText.bytes[newWordInc - 1];
        }
        // Adds the difference between the two measures of the last character kept on the line to
        // its width.
        wordWidth += (layoutFont.measureChar(breakChar, wordWidth == 0, true)
            - layoutFont.measureChar(breakChar, wordWidth == 0, false));
        newLineWidths_1[lineCount - 1] = (short) wordWidth;
        newLines_1[lineCount++] = (short) (newWordInc + 1);
        // The pos++ below resumes the scan at the new line's first character.
        pos = newWordInc;
        newWordInc = -1;
        lineWidth = 0;
      }
      pos++;
    }
    // Trimmed copies; lineStarts gets one extra slot holding the text end, so each line's length
    // is the difference of neighbouring starts.
    short[] newLines_2 = new short[lineCount + 1];
    short[] newLineWidths_2 = new short[lineCount];
    for (int i = 0; i < lineCount; i++) {
      newLines_2[i] = newLines_1[i];
      newLineWidths_2[i] = newLineWidths_1[i];
    }
    if (pos > 0) {
      byte finalBreak = currentText.bytes[pos - 1];
      lineWidth += (layoutFont.measureChar(finalBreak, lineWidth == 0, true)
          - layoutFont.measureChar(finalBreak, lineWidth == 0, false));
    }
    newLines_2[lineCount] = pos;
    newLineWidths_2[lineCount - 1] = (short) lineWidth;
    this.lineStarts = newLines_2;
    this.lineWidths = newLineWidths_2;
    this.lineCount = lineCount;
    this.wrapWidth = targetWidth;
    // Height is lineCount - 1 line steps plus one font height; for example, 3 lines of height 10
    // with leading 2 give 34.
    this.setSize(targetWidth,
        (short) ((lineCount - 1) * (layoutFont.getHeight() + layoutFont.leading)
            + layoutFont.getHeight()));
  }

  /**
   * Measures the whole text as one width into lineWidths[0]; it is skipped when wrapping is on but
   * no layout exists yet.
   */
  public final void measureFirstLine(boolean trimTrailing) {
    Font layoutFont = this.font;
    ByteText currentText = this.text;
    if (currentText == null || layoutFont == null) {
      return;
    }
    if (this.wordWrap && this.lineStarts == null) {
      return;
    }
    short[] widths = new short[this.lineCount];
    int lineSize = TileMatchGame.strlen(currentText.bytes);
    widths[0] = (short) layoutFont.measureText(currentText, 0, lineSize, trimTrailing);
    this.lineWidths = widths;
  }

  public final void render(Surface renderer) {
    ByteText currentText = this.text;
    Font layoutFont = this.font;
    // Nothing is drawn for empty text or without a font.
    if (currentText.bytes[0] == 0 || layoutFont == null) {
      return;
    }
    if (this.wordWrap && this.lineCount > 1) {
      short[] lineStarts = this.lineStarts;
      short lineCount = this.lineCount;
      short x = this.x;
      short y = this.y;
      short width = this.width;
      short height = this.height;
      short firstLine = this.firstLine;
      byte alignment = this.alignment;
      short[] lineWidths = this.lineWidths;
      if (layoutFont == null) {
        return;
      }
      int lineHeight = layoutFont.getHeight();
      int lineStep = lineHeight + layoutFont.leading;
      short screenX = (short) (x + renderer.offsetX);
      short offsetY = renderer.offsetY;
      short screenY = (short) (y + offsetY);
      // Whether the box lies horizontally inside the clip rectangle.
      boolean insideX = screenX >= renderer.clipLeft
          && (short) (screenX + width - 1) <= (short) (renderer.clipLeft + renderer.clipWidth - 1);
      short clipTop = renderer.clipTop;
      short clipBottom = (short) (renderer.clipTop + renderer.clipHeight - 1);
      short bottom = (short) (screenY + height - 1);
      // skip the lines hidden above the clip area
      int hiddenAbove = clipTop - screenY;
      int line = firstLine;
      int visibleTop = screenY;
      // Skips lines above the clip: with height 10, leading 2 and 30 hidden pixels, drawing starts
      // at firstLine + 1 + 20 / 12 = firstLine + 2.
      if (hiddenAbove > 0) {
        visibleTop = screenY + hiddenAbove;
        if (hiddenAbove > lineHeight) {
          line = firstLine + 1 + (hiddenAbove - lineHeight) / lineStep;
          lineHeight = lineStep;
        }
      }
      if (line > lineCount - 1) {
        return;
      }
      short visibleBottom = bottom;
      if (bottom > clipBottom) {
        visibleBottom = clipBottom;
      }
      int skipped = (line - firstLine) * lineStep;
      short drawY = (short) (screenY - renderer.offsetY + skipped);
      int visibleTopRel = visibleTop - offsetY;
      int visibleBottomRel = visibleBottom - offsetY;
      int lineTop = y + skipped;
      int lineBottom = lineTop + lineHeight;
      do {
        // clipping is set only for lines lying wholly inside the visible band, and it is cleared
        // again before returning.
        renderer.clipping = insideX && lineTop >= visibleTopRel && lineBottom - 1 <= visibleBottomRel;
        // Uses the next start offset, which is why lineStarts has lineCount + 1 entries.
        int lineLength = lineStarts[line + 1] - lineStarts[line];
        layoutFont.drawLine(renderer, currentText,
            (short) (x + TileMatchGame.alignOffset(alignment, width, lineWidths[line])), drawY,
            lineStarts[line], lineLength);
        drawY += lineStep;
        line++;
        lineTop = lineBottom;
        lineBottom += lineStep;
      } while (line < lineCount && lineTop <= visibleBottomRel);
      renderer.clipping = false;
      return;
    }
    short x = this.x;
    short y = this.y;
    short width = this.width;
    short height = this.height;
    byte alignment = this.alignment;
    int length = TileMatchGame.strlen(this.text.bytes);
    // Unwrapped drawing reads lineWidths[0], so measureFirstLine or layout must have run.
    short lineWidth = this.lineWidths[0];
    if (currentText.bytes[0] == 0) {
      return;
    }
    short screenX = (short) (x + renderer.offsetX);
    short screenY = (short) (y + renderer.offsetY);
    short clipLeft = renderer.clipLeft;
    short clipTop = renderer.clipTop;
    short clipWidth = renderer.clipWidth;
    short clipHeight = renderer.clipHeight;
    // A box wholly inside the clip sets clipping, one that misses it entirely draws nothing, and a
    // partial overlap draws with clipping left false.
    if (screenX >= clipLeft && screenY >= clipTop
        && (short) (screenX + width - 1) <= (short) (clipLeft + clipWidth - 1)
        && (short) (screenY + height - 1) <= (short) (clipTop + clipHeight - 1)) {
      renderer.clipping = true;
    } else if (!TileMatchGame.rectsIntersect(clipLeft, clipTop, clipWidth, clipHeight, screenX, screenY,
        width, height)) {
      return;
    }
    layoutFont.drawLine(renderer, currentText,
        (short) (x + TileMatchGame.alignOffset(alignment, width, lineWidth)), y, 0, length);
    renderer.clipping = false;
  }

  public final void readState(StateDecoder state) {
    super.readState(state);
    this.text = null;
    // Fields follow the stream order: text, font, alignment, a discarded byte and the wrap flag.
    // Layout runs only after all of them are read.
    this.text = (ByteText) state.readRef((short) 1, false, false);
    this.font = (Font) state.readRef((short) 8, false, false);
    this.alignment = state.readByte();
    state.readByte();
    this.wordWrap = state.readBool();
    this.layoutLines();
    if (!this.wordWrap) {
      this.measureFirstLine(true);
    }
  }

  public final void onMoved() {
    // Visible wrapped text is invalidated before the base class handles the move.
    if (this.visible && this.wordWrap) {
      this.invalidate();
    }
    super.onMoved();
  }

  public final void onResized() {
    // Relayout happens only when the width differs from the one the current wrap used.
    if (this.wordWrap && this.wrapWidth != this.width) {
      this.layoutLines();
    }
  }
}
