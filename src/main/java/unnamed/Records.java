package unnamed;

import java.util.Vector;

// Records opened on the map (a looked-up record is handed over by handleFetchedCode 74) and the
// text of a map coordinate as it is sent with a position.
final class Records {
    private static Vector records;
    // the records are shown until stop()
    private static boolean showing;

    public static final void open(Object record) {
        // The vector comes from the pool on first use only. The record must be a MapRecord or the
        // cast below throws.
        if (records == null) records = BufferPool.acquireVector();
        records.addElement(record);
        GpsTracker.addJob((MapRecord)record, true);
        showing = true;
        Tracker.changed = true;
    }

    public static final void stop() {
        showing = false;
        Tracker.changed = true;
    }

    // Hides and forgets the opened records.
    public static final void clear() {
        if (records != null) {
            // Each record keeps its own visible flag, so it is hidden before the list forgets it.
            for (int i = records.size(); --i >= 0;) ((MapRecord)records.elementAt(i)).visible = false;
            records.removeAllElements();
        }
        Tracker.changed = true;
    }

    // Number of records shown, 0 when none are.
    public static final int level() {
        // stop() keeps the records but reports 0; clear() empties them and leaves showing as it
        // was.
        if (!showing || records == null) return 0;
        return records.size();
    }

    public static final String formatStart(long first) {
        return TileLoader.internString(Long.toString(first));
    }

    public static final String formatEnd(long second) {
        return TileLoader.internString(Long.toString(second));
    }
}
