package main;

import javax.microedition.midlet.MIDlet;

import unnamed.Engine;

/**
 * Entry point; hands off to the engine once the platform calls startApp().
 */
public final class Midlet extends MIDlet {

    /**
     * Set on the first startApp() so that a resume after pauseApp() does not create a second
     * Engine.
     */
    private boolean started;

    public final void startApp() {
        if (!started) {
            started = true;
            new Engine(this, true);
        }
    }

    public final void pauseApp() {
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        new Engine(null, false);
        notifyDestroyed();
    }
}
