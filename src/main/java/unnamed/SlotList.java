package unnamed;

/**
 * SlotList — ElementGroup subclass whose children each occupy a slot:
 * bounds[2i] = start, bounds[2i+1] = length (32767 means open-ended).
 * broadcast() only notifies children whose slots overlap
 * [value - elapsed, value].
 */
public final class SlotList extends ElementGroup {

    public short[] bounds;

    public SlotList() {
        bounds = null;
    }

    public SlotList(int count) {
        bounds = new short[count * 2];
        children.setSize(count);
    }

    /**
     * Set a child into the first free slot with its bounds.
     */
    public final void addSlot(Widget w, int start, int length) {
        int idx = 0;
        // Takes the first null entry. The caller must leave one free: with none, idx equals size
        // and setElementAt throws.
        while (idx < children.size() && (children.elementAt(idx)) != null) {
            idx++;
        }
        children.setElementAt(w, idx);
        // Start and length are cast to short, so both must fit in -32768 to 32767.
        bounds[idx * 2]     = (short) start;
        bounds[idx * 2 + 1] = (short) length;
    }

    /**
     * Reads the base state, then the slot bounds.
     */
    public final void readState(StateDecoder buf) {
        super.readState(buf);

        short n = buf.readShort();
        // n counts shorts, two per slot, so there are n/2 children.
        bounds = buf.readLinear(n);
        children.setSize(n / 2);
    }

    /**
     * Empty slots are kept as null entries so indexes stay aligned
     * with the bounds; they are skipped during broadcast.
     */
    public final void addChild(Widget w) {
        // deliberately empty: slots are assigned via addSlot(), not appended
    }

    /**
     * Nulls every entry holding w instead of removing it, so indexes stay aligned with bounds.
     */
    public final void removeChild(Widget w) {
        for (int i = 0; i < children.size(); i++) {
            if (children.elementAt(i) == w) {
                children.setElementAt(null, i);
            }
        }
    }

    public final void reset() {
    }

    /**
     * broadcast: notifies only the children whose slots overlap the interval.
     * If bounds array is empty, falls back to ElementGroup.broadcast().
     */
    public final void broadcast(int timeToSignal, int lastTime) {
        if (bounds.length == 0) {
            super.broadcast(timeToSignal, lastTime);
            return;
        }

        int i = 0;
        while (i < children.size()) {
            Widget child = (Widget) children.elementAt(i);
            if (child != null) {
                short slotStart  = bounds[i * 2];
                short slotLength = bounds[i * 2 + 1];
                // Example: start 100, length 50 gives end 150.
                short slotEnd = (short) ((slotLength != 0x7FFF) ? (slotStart + slotLength) : 0x7FFF);

                // delta is the start of the interval just passed: the value minus the elapsed
                // time.
                int delta = timeToSignal - lastTime;

                // overlap test: [start, end] vs [delta, timeToSignal]
                if ((timeToSignal >= slotStart && (delta <= slotEnd || slotEnd == 0x7FFF))
                    || (delta >= slotStart && (timeToSignal <= slotEnd || slotEnd == 0x7FFF))) {

                    // Example: slot 100 to 150 and interval 120 to 160 notify the child with 50
                    // (time since the slot start, capped at its end) and 30 (the part of the
                    // interval inside the slot).
                    int relStart = (slotStart > delta) ? slotStart : delta;
                    int relEnd   = (slotEnd != 0x7FFF && slotEnd < timeToSignal) ? slotEnd : timeToSignal;
                    int notifiedValue = relEnd - slotStart;
                    int relativeValue = relEnd - relStart;
                    child.onEvent(notifiedValue, relativeValue);
                }
            }
            i++;
        }
    }
}
