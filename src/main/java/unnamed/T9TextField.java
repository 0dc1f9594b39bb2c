/*
 * Implements multi-tap text entry into a byte buffer shown through a TextBox. A digit key inserts
 * the first character of its group at cursorPos. Pressing the same key again while pendingTimer
 * runs replaces that character with the next one in the group. The character is committed, with
 * the cursor moving past it, when the timer runs out or another key is pressed. onEvent counts
 * down both this timer and the cursor blink timer, and every edit rebuilds the TextBox text and
 * moves the cursor sprite to the matching pixel spot.
 */
package unnamed;

public final class T9TextField extends WidgetContainer {
    public boolean active;
    public boolean locked;
    public boolean capitalize;
    public boolean numeric;
    public int charIndex;        // current index into textBuffer
    public int keyIndex;         // which T9 digit key is active (6-15)
    public int pendingTimer;     // countdown timer, for cycling characters on same key
    public int repaintTimer;     // blink counter for the cursor indicator sprite
    public int cursorPos;         // insertion position in buffer

    public TextBox font;          // text display widget

    public short maxWidth = 255;     // maximum character count

    public ByteText buffer = new ByteText();
    public ByteText textBuffer = new ByteText();

    // Each entry gives the index at which keyCode N's characters start in textBuffer;
    // the end is keyStarts[N+1] (sentinel at [17] = 38)
    public int[] keyStarts = new int[18];

    // cursor sprite
    public Sprite3 targetView;

    public T9TextField() {
        textBuffer.assign(TileMatchGame.toByteString("0@1abc2def3ghi4jkl5mno6pqrs7tuv8wxyz9 "));
        keyStarts[6] = 0;
        keyStarts[7] = 1;
        keyStarts[8] = 3;
        keyStarts[9] = 7;
        keyStarts[10] = 11;
        keyStarts[11] = 15;
        keyStarts[12] = 19;
        keyStarts[13] = 23;
        keyStarts[14] = 28;
        keyStarts[15] = 32;
        keyStarts[17] = 37;
        keyStarts[16] = 37;
        keyStarts[17] = 38;
    }

    public final boolean handleKey(Sprite3 m1, int cmd, int key) {
        // Key 1 activates and any other key deactivates. On a change the cursor jumps to the end
        // of the text; start() is called on activation, and the field is removed from the screen's
        // timer on deactivation.
        if (cmd == -128) {
            boolean prevActive = active;
            boolean newActive = !(key != 1);

            if (newActive != prevActive) {
                active = newActive;
                pendingTimer = 0;

                int lastBufLen = TileMatchGame.strlen(buffer.bytes);
                cursorPos = lastBufLen;
                moveCursor(0);
                if (targetView != null) {
                    repaintTimer = 0x320;
                    targetView.setVisible(newActive);
                }
                if (active) {
                    TileMatchGame.game.screen.setCurrent(this);
                    start();
                } else {
                    TileMatchGame.game.screen.timer.removeChild(this);
                }
            }
            return true;
        }

        // Only commands -122 to -120 reach the editing code, and of those only -122 edits; -121
        // and -120 are still consumed for accepted keys.
        if (cmd < -0x7a || cmd > -0x78) {
            return super.handleKey(m1, cmd, key);
        }

        // Only keys 6-17 and 23 are handled here
        int isOk = 0;
        if (key >= 6) {
            switch (key) {
                case 0x12:
                case 0x13:
                case 0x16:
                    break;
                case 0x14:
                case 0x15:
                    break;
                default:
                    if (key > 0x15 && key != 0x17) {
                        break;
                    }
                    isOk = 1;
                    break;
            }
        }
        if (isOk == 0) {
            return super.handleKey(m1, cmd, key);
        }
        // Delete on an empty buffer commits any pending character and returns false, so the key is
        // not consumed.
        if (key == 0x17 && TileMatchGame.strlen(buffer.bytes) == 0) {
            // Delete in an empty text
            if (pendingTimer > 0) {
                pendingTimer = -1;
                moveCursor(1);
            }
            return false;
        }
        if (cmd == -0x7a) {
            switch (key) {
                // Key 17 commits any pending character, then flips capitalize unless locked.
                case 0x11:

                    if (pendingTimer > 0) {
                        pendingTimer = -1;
                        moveCursor(1);
                    }
                    // Invert case unless locked
                    boolean upper = !capitalize;
                    if (!locked) {
                        capitalize = upper;
                    }
                    break;

                // Key 23 commits a pending character first, so that the cursor is past it and that
                // character is the one deleted.
                case 0x17:
                    if (pendingTimer > 0) {
                        pendingTimer = -1;
                        moveCursor(1);
                    }
                    if (cursorPos > 0)    {
                        buffer.deleteAt(cursorPos - 1);
                        redrawText();
                        moveCursor(-1);
                        dispatch(this, -0x70, 0);
                    }
                    break;

                default:
                    // In numeric mode only keys 6 to 15 type, so key 16 is ignored.
                    if (numeric && (key < 6 || key > 15)) {
                        break;
                    }
                    // T9 digit key pressed — select the key and optionally
                    // cycle through its characters via pendingTimer
                    if (pendingTimer > 0) {
                        // pendingTimer countdown active: same key re-press cycles
                        // characters; different key selects directly
                        if (key != keyIndex) {
                            // Different key selection
                            selectKey(key);
                            break;
                        }
                        // Same key: cycle to the next character
                        charIndex++;
                        pendingTimer = 0x320;
                        // Wraps within the key's group: on key 8, index 6 (the 2) becomes 7, which
                        // is keyStarts[9], and goes back to 3 (a).
                        if (charIndex == keyStarts[keyIndex + 1]) {
                            charIndex = keyStarts[keyIndex];
                        }
                        // The pending character sits at cursorPos, so it is swapped in place and
                        // the cursor stays.
                        buffer.deleteAt(cursorPos);
                        byte ch = currentChar();
                        buffer.insert(cursorPos, ch);
                        redrawText();
                        moveCursor(0);
                        dispatch(this, -0x70, 2);
                        break;
                    }
                    // Idle: new key selection
                    selectKey(key);
                    break;
            }
        }
        return true;
    }

    /**
     * Does nothing once the buffer holds maxWidth characters. Otherwise it commits any pending
     * character, inserts the key's first character at the cursor and dispatches 1.
     */
    private void selectKey(int code) {
        int bufLen = TileMatchGame.strlen(buffer.bytes);
        if (bufLen >= maxWidth) return;

        if (pendingTimer > 0) {
            pendingTimer = -1;
            moveCursor(1);
        }
        keyIndex = code;
        charIndex = keyStarts[keyIndex];
        if (charIndex == keyStarts[keyIndex + 1]) return;

        byte ch = currentChar();
        buffer.insert(cursorPos, ch);
        redrawText();
        boolean multiChar;
        // A key with one character, or any key in numeric mode, is committed at once, for example
        // key 6 with only 0. A key with more characters keeps the cursor on it for 0x320 units, so
        // repeats can cycle it.
        if (!numeric && keyStarts[keyIndex] != keyStarts[keyIndex + 1] - 1) {
            multiChar = true;
        } else {
            multiChar = false;
        }
        if (multiChar) {
            pendingTimer = 0x320;
            moveCursor(0);
        } else {
            moveCursor(1);
        }
        dispatch(this, -0x70, 1);
    }

    /**
     * In numeric mode key 6 gives '0', on through key 15 giving '9'; otherwise it returns the byte
     * at charIndex, with lowercase letters raised to uppercase when capitalize is set.
     */
    private byte currentChar() {
        if (numeric) {
            return (byte) (48 + (keyIndex - 6));
        }
        byte c1 = textBuffer.bytes[charIndex];
        if (capitalize) {
            int diff = c1 - 97;
            if (diff >= 0 && diff <= 26) {
                return (byte) (65 + diff);
            }
        }
        return c1;
    }

    /**
     * Reads the cursor sprite and text box references, then maxWidth and the three flags in that
     * order; the cursor sprite is then owned by this field, and its visibility follows active.
     */
    public final void readState(StateDecoder u1) {
        super.readState(u1);

        Object obj1 = u1.readRef((short) -59, true, false);
        targetView = (Sprite3) obj1;

        Object obj2 = u1.readRef((short) 14, true, false);
        font = (TextBox) obj2;

        buffer.assign(font.text);

        font.setOwner(this);

        maxWidth = u1.readShort();
        capitalize = u1.readBool();
        locked = u1.readBool();
        numeric = u1.readBool();

        // Re-link target view reference
        Sprite3 old = targetView;
        if (targetView != null) {
            targetView.setOwner(null);
            targetView = null;
        }
        targetView = old;
        if (targetView != null) {
            targetView.setOwner(this);
            targetView.setVisible(active);
            moveCursor(0);
        }
    }

    /**
     * Reloads the buffer from the text box and puts the cursor at the end.
     */
    public final void refresh() {
        buffer.assign(font.text);

        int bufLen = TileMatchGame.strlen(buffer.bytes);
        cursorPos = bufLen;
        redrawText();
        moveCursor(0);
    }

    /**
     * Shifts cursorPos by delta, restarts the blink with the cursor shown while active, and places
     * the cursor sprite at the pixel spot of cursorPos.
     */
    private void moveCursor(int delta) {
        int newPos = cursorPos + delta;
        cursorPos = newPos;
        boolean show = active;
        if (targetView != null) {
            repaintTimer = 0x320;
            targetView.setVisible(show);
        }
        // Column and line of the cursor
        TextBox lines = font;
        int pos = cursorPos;
        short[] delta1;
        if (!lines.wordWrap) {
            delta1 = TileMatchGame.pair((short) pos, (short) 0);
        } else {
            short line;
            for (line = 0; line < lines.lineCount && pos >= lines.lineStarts[line + 1]; line++) {}
            if (line == lines.lineCount) {
                line--;
            }
            delta1 = TileMatchGame.pair((short) (pos - lines.lineStarts[line]), line);
        }
        short[] childPos = TileMatchGame.copyPair(delta1);

        TextBox tb = font;
        short idx = childPos[1];
        ByteText src;
        if (!tb.wordWrap) {
            src = tb.text;
        } else {
            int startPos = tb.lineStarts[idx];
            int endPos = tb.lineStarts[idx + 1];
            int length = endPos - startPos;
            ByteText txt = tb.text;
            src = new ByteText(txt, startPos, length);
        }
        ByteText lineText = new ByteText(src);

        int textCount = TileMatchGame.strlen(lineText.bytes);
        int fullWidth = font.font.measureText(lineText, 0, textCount, false);

        int colNum = childPos[0];
        int charOffset = font.font.measureText(lineText, 0, colNum, false);
        short linePixels = (short) fullWidth;
        // x is the width of the first colNum characters plus the offset that the text box
        // alignment gives the whole line, capped at the box width; y is the line index times the
        // line height.
        int alignmentOffset = TileMatchGame.alignOffset(font.alignment, font.width, linePixels);

        int rawX = charOffset + alignmentOffset;
        int x = rawX;
        int maxX = font.width;
        if (rawX < maxX)
            x = rawX;
        else
            x = maxX;

        int y = childPos[1] * font.font.getLineHeight();
        if (targetView != null) {
            targetView.setPosition((short) x, (short) y);
        }
    }

    private void redrawText() {
        ByteText buf = buffer;
        ByteText stripped = new ByteText(buf);

        font.setText(stripped);

        TextBox input = font;

        // Without wrapping only the first line is measured; with wrapping the field takes the text
        // box's size, widened by the cursor sprite's width.
        if (!input.wordWrap) {
            input.measureFirstLine(false);
        } else {
            int totalWidth = input.width + (targetView != null ? targetView.width : 0);
            int fontHeight = input.height;
            short colNum = (short) totalWidth;
            setSize(colNum, (short) fontHeight);
            return;
        }
    }

    /**
     * Both timers count down by txt. The blink timer flips the cursor sprite and restarts at
     * 0x320, and a running commit timer moves the cursor past the pending character when it
     * reaches zero or below.
     */
    public final void onEvent(int m, int txt) {
        if (!active) return;

        boolean timerExpired;

        repaintTimer -= txt;
        timerExpired = repaintTimer <= 0;
        if (timerExpired) {
            boolean currentlyVisible = targetView != null && targetView.visible;

            boolean shouldShow = !currentlyVisible;
            if (targetView != null) {
                repaintTimer = 0x320;
                targetView.setVisible(shouldShow);
            }
        }

        if (pendingTimer > 0) {
            pendingTimer -= txt;
            if (pendingTimer <= 0) {
                moveCursor(1);
            }
        }
    }
}
