package unnamed;

/**
 * Map focus and repaint state. The overlay layers are painted in a fixed order each frame and the
 * first one that finds an object within 20 units of the centre claims the focus; later layers only
 * claim it while it is free. drawSelectedIcon clears it at the start of every frame.
 */
public final class Focus {

    // set after a tile image arrives, so the map is painted again
    public static boolean ready;
    // set when the server markers (slot 1404) are replaced
    public static boolean changed;
    // time window of the server marker query (BufferPool.buildQuery)
    public static long startTime;
    public static long endTime;
    // version reported by the marker service, checked by SyncRecord.isWithinLimits
    public static long major;
    public static long minor;

    private static MapItem focused;
    // the object the view was last moved down for, so each bubble grows the view only once
    private static MapItem grownFor;

    public static final void set(MapItem item) {
        focused = item;
    }

    public static final MapItem get() {
        return focused;
    }

    public static final void clear() {
        focused = null;
    }

    /**
     * True while some layer holds the focus in this frame.
     */
    public static final boolean isLocked() {
        return focused != null;
    }

    /**
     * The null test keeps this false while nothing is focused and nothing was grown. It is true
     * only while the same object stays focused, so a new focus can grow the view again.
     */
    public static final boolean isGrown() {
        return grownFor != null && grownFor == focused;
    }

    /**
     * Moves the view down by the given number of pixels so a bubble near the top edge fits, and
     * remembers the focused object so it is not moved again for it.
     */
    public static final void grow(int pixels) {
        // Example: when slot 1430 holds 400 and the view spans 2000 metres, growing by 30 pixels
        // adds 150 to centreY. max(1, ..) keeps an unset slot from dividing by zero.
        grownFor = focused;
        // metres per pixel from the current view height
        long metres = (long) (MapState.top() - MapState.bottom()) * pixels / Lists.max(1, Registry.getInt(1430));
        MapState.setPosition(MapState.centreX, MapState.centreY + metres);
        // The map is painted again at the new position.
        ready = true;
    }
}
