package unnamed;

// Map position of the place screens: the live own position while it is followed (source), else
// the stored position (storedFirst, storedSecond); the name of the place last opened; changed asks the map to
// repaint.
final class Tracker {
    public static LivePosition source;
    public static long storedFirst;
    public static long storedSecond;
    public static boolean changed;

    private static String name;

    // Stops following the own position and moves to the place.
    public static final void open(Entry entry) {
        if (source != null) {
            // The live source is dropped, so the map follows the stored position from now on.
            source.stop();
            source = null;
        }
        storedFirst = entry.first;
        storedSecond = entry.second;
        name = entry.name();
        changed = true;
    }

    // Follows the own position again; the place name no longer applies.
    public static final void reset() {
        // The old source is stopped first, so only one runs.
        if (source != null) source.stop();
        source = new LivePosition();
        // Cleared because the map now shows the own position, not that place.
        name = null;
        changed = true;
    }

    public static final String lastName() {
        return name;
    }
}
