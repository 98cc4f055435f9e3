package unnamed;

// Startup loader: reads the file-based data (image cache, screen background) on its own thread so
// the first screen is not held up. waitForSlots polls ready.
final class Loader implements Runnable {
    public static boolean ready;

    public static final void start() {
        // Cleared before the thread starts, not inside it, so no stale true is seen.
        ready = false;
        new Thread(new Loader()).start();
    }

    public final void run() {
        // A failure is swallowed so ready still turns true.
        try {
            ImageCache.init();
            MenuController.loadBackground();
        } catch (Throwable t) {
        }
        ready = true;
        // the screens are painted again over the background picture
        InputState.repaintNeeded = true;
    }
}
