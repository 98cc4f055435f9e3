package unnamed;

// The live own position as a source for the place screens. Its two coordinates are those of the
// current fix (Canvas2), projected as ClientSession publishes them (MenuController.toRadians and
// meridianDistance). Once stopped it keeps the last coordinates it gave.
final class TimeSource {
    private long first;
    private long second;
    private boolean running;

    TimeSource() {
        running = true;
        start();
        end();
    }

    public final long start() {
        if (running && Canvas2.time != 0L) first = MenuController.toRadians(Canvas2.lat);
        return first;
    }

    public final long end() {
        if (running && Canvas2.time != 0L) second = MenuController.meridianDistance(Canvas2.lon);
        return second;
    }

    // Running and holding a fix.
    public final boolean isRunning() {
        return running && Canvas2.time != 0L;
    }

    public final void stop() {
        start();
        end();
        running = false;
    }
}
