package unnamed;

// A capture on the full screen. start() hides the title bar (setting 71, kept in 218 so that
// Dispatcher.stopCapture can restore it) and makes this capture the current one, which
// Registry.capture() returns; stop() ends it.
final class Camera {
    static Camera current;

    private Camera() {
    }

    public static final void start() {
        if (current != null) current.stop();
        Registry.setBoolean(218, Registry.isTrue(71));
        Registry.setInt(71, 0);
        current = new Camera();
    }

    public final void stop() {
        if (current == this) current = null;
    }
}
