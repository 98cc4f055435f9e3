package unnamed;

// The live own position as a source for the place screens. Its two coordinates are those of the
// current fix (Painter), projected as ClientSession publishes them (MenuController.toRadians and
// meridianDistance). Once stopped it keeps the last coordinates it gave.
final class LivePosition {
    private long first;
    private long second;
    private boolean running;

    LivePosition() {
        running = true;
        firstCoordinate();
        secondCoordinate();
    }

    public final long firstCoordinate() {
        // With no fix (time 0) the cached value stays, which is 0 until a fix arrives.
        if (running && Painter.time != 0L) first = MenuController.toRadians(Painter.lon);
        return first;
    }

    public final long secondCoordinate() {
        if (running && Painter.time != 0L) second = MenuController.meridianDistance(Painter.lat);
        return second;
    }

    // Running and holding a fix.
    public final boolean isRunning() {
        return running && Painter.time != 0L;
    }

    /**
     * Refreshes both coordinates before clearing running, so later reads keep the latest fix.
     */
    public final void stop() {
        firstCoordinate();
        secondCoordinate();
        running = false;
    }
}
