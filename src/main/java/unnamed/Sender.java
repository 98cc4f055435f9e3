package unnamed;

// Sends the own position for a ClientSession: submit() sends the current fix once, start() also
// keeps sending it every Connection.interval seconds while setting 285 (publish position) is on,
// stop() ends that.
final class Sender implements Runnable {
    private static ClientSession account;
    private static Thread thread;

    public static final void start(boolean now, ClientSession session) {
        // The session is stored before apply() so that a newly started thread finds it.
        account = session;
        apply();
        if (now) submit(session);
    }

    public static final void stop() {
        thread = null;
        account = null;
    }

    // Sends the current fix, when there is one, as the session's position record.
    public static final void submit(ClientSession session) {
        if (session != null && Painter.time != 0L && session.isReady()) {
            String none = Registry.getAppName();
            session.updateRecords(Painter.latitudeText(), Painter.longitudeText(), none, none);
            session.refreshStatus();
        }
    }

    // Follows setting 285: the periodic sending runs only while it is on.
    public static final void apply() {
        if (Registry.isTrue(285) && account != null) {
            // At most one thread: a running one is kept, and an interval of 0 starts none.
            if (thread == null && PositionAccount.interval > 0) (thread = new Thread(new Sender())).start();
        } else {
            // Clearing the field is the stop signal; the thread exits after its current sleep.
            thread = null;
        }
    }

    // Slots an image send fills in: 0 error, 2 image or icon id, 3 payload, 20 comment.
    public static final Object[] createSlots() {
        return new Object[21];
    }

    // Ends when stopped, replaced or when the service sets no interval.
    public final void run() {
        Thread self = Thread.currentThread();
        int interval;
        try {
            while (thread == self && (interval = PositionAccount.interval) > 0) {
                // 1000L keeps the product in long; e.g. an interval of 30 sleeps 30000 ms.
                Thread.sleep(1000L * interval);
                ClientSession session;
                // Checked again after the sleep, since stop() or setting 285 may have ended
                // sending meanwhile.
                if (thread == self && (session = account) != null) submit(session);
            }
        } catch (Throwable t) {
        }
        // Clears only its own entry, so a thread started in its place keeps running.
        if (thread == self) thread = null;
    }
}
