/*
 * Keeps an unordered list of child widgets and drives them from a shared clock. Each onEvent call
 * turns the incoming step into a scaled step, adds it to position, and passes the new position and
 * the step to every child. A child is removed by nulling its slot, so indices stay stable while a
 * broadcast runs, and the null slots are swept out at the end of onEvent.
 */
package unnamed;

import java.util.Vector;

public class ElementGroup extends Widget {
    public Vector children;  // child widgets
    public int scale;       // playback scale (16.16 fixed point)
    public boolean dirty;       // children contains null placeholders
    public int position;       // current position within the group
    public int fraction;       // fractional part of the scaled position (16.16 fixed point)
    public boolean shown;       // when set, the group is not advanced

    public ElementGroup() {
        this.scale = 0x10000;
        children = new Vector(0, 0x20);
        fraction = 0;
    }

    /**
     * Duplicates are ignored, matched through indexOf, so a widget is not queued twice.
     */
    public void addChild(Widget m2) {
        if (!containsChild(m2)) {
            children.addElement(m2);
        }
    }

    /**
     * Nulls the slot instead of shrinking the vector, so a broadcast walking by index neither
     * skips nor repeats a child; removeNulls drops the slot later.
     */
    public void removeChild(Widget o) {
        int index = children.indexOf(o);
        if (index >= 0) {
            children.setElementAt(null, index);
            dirty = true;
        }
    }

    public final void compact() {
        Vector sourceVec = children;
        Vector removedVec = new Vector(sourceVec.capacity(), 0x20);
        Vector retainedVec = new Vector(sourceVec.size(), 0x20);
        Widget[] items = new Widget[sourceVec.size()];
        sourceVec.copyInto(items);
        for (int i = 0; i < items.length; i++) {
            retainedVec.addElement(items[i]);
        }
        sourceVec = removedVec;
        sourceVec.removeAllElements();
        for (int i = 0; i < sourceVec.size(); i++) {
            removeChild((Widget) sourceVec.elementAt(i));
        }
    }

    public final boolean containsChild(Widget o) {
        int index = children.indexOf(o);
        return index >= 0;
    }

    /**
     * Reads position, shown, scale, a count and that many widget references, which replace the old
     * children; dirty is cleared because the old null slots are gone.
     */
    public void readState(StateDecoder u1) {
        position = u1.readInt();
        shown = u1.readBool();
        scale = u1.stream.readInt();
        Vector vec = children;
        int count = u1.readInt();
        vec.removeAllElements();
        vec.ensureCapacity(count);
        for (int i = 0; i < count; i++) {
            Object obj = u1.readRef((short) -1, true, false);
            vec.addElement((Widget) obj);
        }
        dirty = false;
    }

    /**
     * True when the group must not be advanced: it is held by shown, or its scale is zero.
     */
    public final boolean isActive() {
        return (shown || scale == 0);
    }

    /**
     * Fills each null slot with the last element and drops the last slot, so order is not kept;
     * e.g. [A, null, B, C] becomes [A, C, B].
     */
    public void removeNulls() {
        if (!dirty) return;

        Vector vec = children;
        boolean compacted_flag;
        do {
            int index = vec.indexOf(null);
            if (compacted_flag = (index == -1)) break;
            Object last = vec.elementAt(vec.size() - 1);
            vec.setElementAt((Widget) last, index);
            vec.removeElementAt(vec.size() - 1);
        } while (!compacted_flag);
        dirty = false;
    }

    public void broadcast(int m, int _txt) {
        // Children appended during the loop, at an index at or past the starting size, are reached
        // in the same pass but get a step of 0.
        int baseCount = children.size();
        for (int i = 0; i < children.size(); i++) {
            Widget element = (Widget) children.elementAt(i);
            if (element != null) {
                int arg = (i >= baseCount) ? 0 : _txt;
                element.onEvent(m, arg);
            }
        }
    }

    public final void setScale(int s) {
        scale = s >> 0;
    }

    public void onEvent(int m, int txt) {
        if (!isActive()) {
            int deltaInt;

            // At 1x the step is used as is; otherwise it is multiplied in 16.16 and the leftover
            // is carried in fraction, which stays in [0, 0x10000) because >> rounds down. With
            // scale 0x8000 and txt 3 the product is 0x18000, so the step is 1 and fraction is
            // 0x8000; a second txt 3 gives 0x20000, step 2, fraction 0.
            boolean noScale = (scale == 0x10000);
            if (!noScale) {
                long product = (long) (txt << 0x10) * (long) scale;
                int scaledPriority = fraction + (int) (product >> 0x10);
                deltaInt = scaledPriority >> 0x10;
                fraction = scaledPriority - (deltaInt << 0x10);
            } else {
                deltaInt = txt;
            }
            m = position;
            m += deltaInt;
            position = m;
            broadcast(m, deltaInt);
        }
        removeNulls();
    }
}
