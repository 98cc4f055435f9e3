package unnamed;

/**
 * Base of the background sources (JSR-179 provider, Bluetooth NMEA reader): execute() stops the
 * source and sets connected, which the source's callbacks and loops check before doing work.
 * The statics hand the outcome of the current update request to the polling screen
 * (Task.handleUpdateResult): the reply handler stores a Throwable or the new name in
 * resultValue, and progress text in progressValue while it runs.
 */
abstract class PositionSource {
    // Set once the source is stopped; read by the source's own thread.
    protected volatile boolean connected;

    static Object resultValue;
    static Object progressValue;

    /**
     * Stops the source; later callbacks are ignored.
     */
    public abstract void execute();

    /**
     * The finished result, taken once: the next call returns null until another result arrives.
     * Taking it also clears the progress text.
     */
    public static final synchronized Object result() {
        // Read and clear happen under the class lock, so two pollers cannot both take the same
        // result.
        Object value = resultValue;
        if (value != null) {
            resultValue = null;
            // Progress is cleared only together with a taken result, so it stays readable while
            // the update runs.
            progressValue = null;
        }
        return value;
    }

    /**
     * The latest progress text, or null while there is none.
     */
    public static final synchronized Object progress() {
        return progressValue;
    }
}
