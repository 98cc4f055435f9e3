package unnamed;

/**
 * A job that the socket pump (Task.pumpListeners) steps every pass.
 */
interface Pollable {
    /**
     * Called again on every pump pass, so work is done in steps across calls.
     */
    void poll();
}
