/*
 * Scrollable list of item sprites shown inside scrollArea, with optional up and down arrow
 * controls. Navigation keys -122 to -120 take a direction from the event type: 18/19 when
 * vertical, 20/21 otherwise. Only -120 moves, through moveFocus and selectNeighbor, which scroll
 * the area and dispatch -113. Every scroll decision rests on the delta pair that
 * scrollArea.computeScrollOffset fills for an item; scrollToFocus, updateScrollHints and
 * updateArrows turn it into the scroll position, arrow visibility and arrow pressed state.
 */
package unnamed;

public class ListMenu extends WidgetContainer {
  public ToggleControl upArrow;
  public ToggleControl downArrow;
  public WidgetContainer scrollArea;
  public boolean vertical;
  public boolean centerSelection;
  public int capacity;
  public int itemCount;
  public Sprite3[] items = null;

  /**
   * Scans from the end for the last item whose parent lies in scrollArea and falls back to the
   * last item; it needs itemCount > 0.
   */
  public final Sprite3 findLastVisible() {
    Sprite3[] widgets = this.items;
    for (int i = this.itemCount - 1; i >= 0; i--) {
      if (this.scrollArea.contains(widgets[i].parent)) {
        return widgets[i];
      }
    }
    return this.items[this.itemCount - 1];
  }

  public ListMenu() {
    this.vertical = true;
  }

  public final boolean handleKey(Sprite3 sender, int key, int type) {
    // Re-aligns the scroll position and arrows, and consumes the key.
    if (key == -115) {
      this.scrollToFocus();
      return true;
    }
    // A nonzero type checks both arrows and zero unchecks them; returning false lets the key go on
    // unhandled.
    if (key == -128) {
      if (this.downArrow != null) {
        boolean moveFrow = type != 0;
        this.downArrow.setChecked(moveFrow);
        this.upArrow.setChecked(moveFrow);
      }
      return false;
    }
    if (key < -122 || key > -120) {
      return super.handleKey(sender, key, type);
    }
    int direction = 0;
    if (this.vertical) {
      if (type == 18) {
        direction = -1;
      } else if (type == 19) {
        direction = 1;
      }
    } else if (type == 20) {
      direction = -1;
    } else if (type == 21) {
      direction = 1;
    }
    // Keys whose type maps to no direction for this orientation go first to the onCustomKey hook,
    // then to the base class.
    if (direction == 0) {
      if (this.onCustomKey(key, type)) {
        return true;
      }
      return super.handleKey(sender, key, type);
    }
    if (this.itemCount <= 0) {
      return true;
    }
    if (this.downArrow != null) {
      ToggleControl scrollBar = direction == 1 ? this.downArrow : this.upArrow;
      // Key -122 clears the highlight on the arrow for this direction; -121 and -120 set it.
      boolean scrollHidden = key == -122;
      scrollBar.setHighlighted(!scrollHidden);
    }
    // Only -120 moves; -121 just highlights the arrow.
    if (key == -120) {
      this.moveFocus(direction);
    }
    return true;
  }

  public void moveFocus(int direction) {
    this.selectNeighbor(direction, true);
  }

  public final Sprite3 getItem(int index) {
    return this.items[index];
  }

  public void readState(StateDecoder state) {
    super.readState(state);
    this.downArrow = (ToggleControl) state.readRef((short) 16, true, false);
    this.upArrow = (ToggleControl) state.readRef((short) 16, true, false);
    this.scrollArea = (WidgetContainer) state.readRef((short) 13, true, false);
    this.vertical = state.readBool();
    this.centerSelection = state.readBool();
    this.itemCount = state.readInt();
    this.capacity = state.readInt();
    // The array is sized by capacity, but only itemCount references follow in the stream, so
    // capacity must be at least itemCount.
    this.items = new Sprite3[this.capacity];
    for (int i = 0; i < this.itemCount; i++) {
      this.items[i] = (Sprite3) state.readRef((short) -59, true, false);
    }
    this.scrollToFocus();
  }

  public final void scrollToFocus() {
    if (this.itemCount > 0) {
      Sprite3 firstItem = this.findFirstVisible();
      Sprite3 lastItem = this.findLastVisible();
      WidgetContainer area = this.scrollArea;
      boolean scrollable;
      if (this.vertical) {
        // The list is scrollable when the span from the first item's start to the last item's end
        // exceeds the area's size.
        scrollable = (short) (lastItem.y + lastItem.height - 1) - firstItem.y > area.height;
      } else {
        scrollable = (short) (lastItem.x + lastItem.width - 1) - firstItem.x > area.width;
      }
      short scrollX = area.offsetX;
      short scrollY = area.offsetY;
      if (this.centerSelection && !scrollable) {
        if (this.vertical) {
          // Centres content that fits: area height 100, first y 10 and last bottom 69 give -(100 +
          // 10 - 69) / 2 = -20.
          scrollY = (short) (-(area.height + firstItem.y - (short) (lastItem.y + lastItem.height - 1)) / 2);
        } else {
          scrollX = (short) (-(area.width + firstItem.x - (short) (lastItem.x + lastItem.width - 1)) / 2);
        }
      } else if (this.vertical) {
        scrollY = firstItem.y;
      } else {
        scrollX = firstItem.x;
      }
      area.setScroll(scrollX, scrollY);
    }
    this.updateScrollHints();
    this.updateArrows();
  }

  public void updateArrows() {
    if (this.downArrow != null && this.itemCount > 0) {
      short[] scrollDelta = new short[2];

      // The up arrow shows pressed when the first item still needs a negative offset in the second
      // delta component, and the down arrow when the last item needs a positive one.
      this.scrollArea.computeScrollOffset(scrollDelta, this.findFirstVisible(), false);
      this.upArrow.setPressed(scrollDelta[1] < 0);

      this.scrollArea.computeScrollOffset(scrollDelta, this.findLastVisible(), true);
      this.downArrow.setPressed(scrollDelta[1] > 0);
    }
  }

  /**
   * Shows both arrows when either end item needs any scroll on either axis, and hides them for an
   * empty list.
   */
  public final void updateScrollHints() {
    if (this.downArrow != null) {
      boolean showArrows = false;

      if (this.itemCount > 0) {
        short[] scrollDelta = new short[2];

        this.scrollArea.computeScrollOffset(scrollDelta, this.findFirstVisible(), false);
        boolean atMinX = scrollDelta[0] == 0;
        boolean atMinY = scrollDelta[1] == 0;

        this.scrollArea.computeScrollOffset(scrollDelta, this.findLastVisible(), true);
        boolean atMaxX = scrollDelta[0] == 0;
        boolean atMaxY = scrollDelta[1] == 0;

        if (!atMinX || !atMinY || !atMaxX || !atMaxY) {
          showArrows = true;
        }
      }

      this.downArrow.setVisible(showArrows);
      this.upArrow.setVisible(showArrows);
    }
  }

  /**
   * Forward, it searches from the top for the first item needing a positive offset; backward, from
   * the bottom for the first item needing a negative one. If none is found, nothing scrolls and
   * nothing is dispatched.
   */
  public void selectNeighbor(int direction, boolean widgetChanged) {
    int candidate = -1;
    short[] scrollDelta = new short[2];
    Sprite3[] myItems = this.items;
    if (direction == 1) {
      for (int i = 0; i < this.itemCount; i++) {
        this.scrollArea.computeScrollOffset(scrollDelta, myItems[i], true);
        if (scrollDelta[1] > 0) {
          candidate = i;
          break;
        }
      }
    } else {
      for (int i = this.itemCount - 1; i >= 0; i--) {
        this.scrollArea.computeScrollOffset(scrollDelta, myItems[i], false);
        if (scrollDelta[1] < 0) {
          candidate = i;
          break;
        }
      }
    }
    if (candidate < 0) {
      return;
    }
    // Text boxes scroll by one line step (font height 12 with leading 2 moves 14 pixels); other
    // items are scrolled fully into view.
    if (myItems[candidate] instanceof TextBox) {
      Font itemFont = ((TextBox) myItems[candidate]).font;
      int fontHeight = itemFont.getHeight();
      this.scrollArea.scrollBy((short) 0, (short) (direction * (itemFont.leading + fontHeight)));
    } else {
      this.scrollArea.scrollIntoView(myItems[candidate], direction == 1);
    }
    this.updateArrows();
    // Dispatches -113 from this list after the scroll.
    this.dispatch(this, -113, 0);
  }

  /**
   * Hook for subclasses to take keys that map to no direction; returning true consumes the key.
   */
  public boolean onCustomKey(int key, int action) {
    return false;
  }

  /**
   * Forward counterpart of findLastVisible; it falls back to the first item.
   */
  public final Sprite3 findFirstVisible() {
    Sprite3[] widgets = this.items;
    for (int i = 0; i < this.itemCount; i++) {
      if (this.scrollArea.contains(widgets[i].parent)) {
        return widgets[i];
      }
    }
    return widgets[0];
  }
}
