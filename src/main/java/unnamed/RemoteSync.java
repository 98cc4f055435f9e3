package unnamed;

/**
 * Sends the pending remote request in the background: start() clears the last outcome, then
 * worker 35 runs handle(); the screen polls progress() and result().
 */
final class RemoteSync {
    // the request RequestTask.syncStatus took from slot 1416
    public static String pendingUrl;

    private static final Object lock = new Object();
    private static Object progress;
    private static Object result;

    public static final void start() {
        synchronized (lock) {
            progress = null;
            result = null;
        }
    }

    /**
     * Worker 35: fetches the pending request and keeps the reply text as the result. The byte count
     * read so far is the progress; a failure becomes the result text instead.
     */
    public static final void handle(Object[] args) {
        String request;
        HttpClient conn = null;
        Object outcome;
        synchronized (lock) {
            // Taken and cleared under the lock, so each request is sent once; a second run finds
            // null.
            request = pendingUrl;
            pendingUrl = null;
        }
        try {
            // Lock 0 is held for the whole exchange and released in finally, also when the request
            // fails.
            Dispatcher.acquireLock(0);
            conn = HttpClient.openFollowingRedirects(request, Registry.getContactList(), 3);
            if (200 != conn.getResponseCode()) {
                // The status code becomes the failure message, so the result text carries it.
                throw new Throwable(Integer.toString(conn.getResponseCode()));
            }
            PacketBuffer reply = BufferPool.newPacket();
            byte[] chunk = BufferPool.newBuffer(512);
            int n;
            while ((n = conn.readCounted(chunk)) >= 0) {
                reply.appendRange(chunk, 0, n);
                synchronized (lock) {
                    // Bytes received so far, e.g. 1024 after two full 512-byte chunks; a negative
                    // read count ends the loop.
                    progress = AppCommands.boxInteger(reply.size);
                }
            }
            BufferPool.releaseBuffer(chunk);
            outcome = reply.takeString();
        } catch (Throwable t) {
            outcome = BufferPool.buildNameString(BufferPool.acquireStringBuffer().append(t));
        } finally {
            try {
                // conn is still null when opening failed; the empty catch absorbs that as well as
                // close errors.
                conn.close();
            } catch (Throwable closeError) {
            }
            Dispatcher.releaseLock(0);
        }
        synchronized (lock) {
            // Published only after the connection is closed and lock 0 is released.
            result = outcome;
        }
    }

    /**
     * The finished outcome, handed out once; null while the request runs.
     */
    public static final Object result() {
        synchronized (lock) {
            Object r = result;
            result = null;
            return r;
        }
    }

    public static final Object progress() {
        synchronized (lock) {
            return progress;
        }
    }
}
