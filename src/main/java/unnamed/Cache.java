package unnamed;

/**
 * Static repaint and refresh flags that the sessions set and the canvas tick reads, plus one
 * pending record slice that worker 0 moves into the stream text slot.
 */
final class Cache {
    // set when a screen's content changed and it must be laid out again
    public static boolean changed;
    // set when a list must be repainted
    public static boolean dirty;
    public static boolean modified;
    // ProtocolSession: login progress and roster data changed
    public static boolean progressDirty;
    public static boolean dataDirty;
    // ChatSession: a message arrived
    public static boolean received;
    // the chat screen must be rebuilt, and the status caption redrawn
    public static boolean refreshAll;
    public static boolean refreshStatus;

    private static final Object lock = new Object();
    private static Object record;
    private static int offset;
    private static int length;

    /**
     * Keeps a slice of a record (a byte array, a StringBuffer or a String) until flush or reset.
     */
    public static final void store(Object record, int offset, int length) {
        synchronized (lock) {
            Cache.record = record;
            Cache.offset = offset;
            Cache.length = length;
        }
        // The flag is set outside the lock; it is only a repaint hint.
        dirty = true;
    }

    public static final void reset() {
        synchronized (lock) {
            record = null;
            offset = 0;
            length = 0;
        }
    }

    /**
     * The length of the kept slice, 0 when nothing is kept.
     */
    public static final int size() {
        synchronized (lock) {
            // Only a kept record counts. Offset and length left behind by a flush report 0.
            return record == null ? 0 : length;
        }
    }

    /**
     * Worker 0: copies the kept slice into the stream text slot (Registry.setStreamData). The slice
     * is taken under the lock, so a store made meanwhile waits for the next flush.
     */
    public static final void flush() {
        Object data;
        int from;
        int count;
        synchronized (lock) {
            data = record;
            from = offset;
            count = length;
            // Dropping the record makes each stored slice flush at most once.
            record = null;
        }
        if (data != null) {
            PacketBuffer buffer = BufferPool.newPacket();
            if (data instanceof byte[]) {
                buffer.appendRange((byte[]) data, from, count);
            } else {
                // Other records go through toString, so the slice must fit that text.
                buffer.appendAsciiRaw(data.toString().substring(from, from + count));
            }
            Registry.setStreamData(buffer);
            dirty = true;
        }
    }
}
