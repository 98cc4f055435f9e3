package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import main.Midlet;

/**
 * Starts and stops the program. new Engine(midlet, true) loads the constant table and the stored
 * settings, puts up the main canvas, runs the first action and starts the loop; new Engine(null,
 * false) saves the settings and stops the loop.
 *
 * Actions: every screen row carries an action id (its value). 0 means stay, -1 close and 4 back
 * (both close the top screen), 6 OK (the form is done and closes); any other id runs its hook in
 * the switch of action(int), and the id the hook returns runs next. A screen whose description
 * names an action (word n+1, which callers may patch) hands the chosen row's value to that
 * action's select hook instead.
 */
public final class Engine implements Runnable {

    // Milliseconds between two ticks of the loop
    private static final long TICK = 50L;

    private static volatile boolean running;

    // The row chosen on a screen, waiting for the loop thread
    private static ScrollMenu selectedScreen;
    private static int selectedValue;

    public Engine(Midlet midlet, boolean start) {
        if (start) {
            start(midlet);
            new Thread(this).start();
        } else {
            stop();
        }
    }

    private static void start(Midlet midlet) {
        Dispatcher.initTimers();
        Registry.init(midlet);
        // Font holders 0..5: small, medium and large, each plain then bold
        for (int i = 0; i < 6; i++) {
            Registry.setSlot(1269 + i, new Canvas2(Font.getFont(Font.FACE_SYSTEM,
                    (i & 1) != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                    i < 2 ? Font.SIZE_SMALL : i < 4 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE)));
        }
        Registry.setInt(1464, Registry.getFontHolder(0).font.getHeight());
        Handler canvas = new Handler();
        Registry.setHandler(canvas);
        Registry.setPendingScreen(canvas);
        running = true;
        new CommandWorker(28, new Object[] { canvas });
        Dispatcher.showMainScreen();
        perform(Dispatcher.getStartupCode());
    }

    private static void stop() {
        running = false;
        Registry.saveAll(true);
        Vector accounts = Codec.accounts();
        for (int i = accounts.size(); --i >= 0; ) {
            ((ContactList) accounts.elementAt(i)).resetTaskState();
        }
        Registry.setHandler(null);
    }

    /**
     * Called on the UI thread when a row is chosen; the loop thread runs it.
     */
    public static final void select(ScrollMenu screen, int value) {
        synchronized (Engine.class) {
            selectedScreen = screen;
            selectedValue = value;
        }
    }

    public final void run() {
        while (running) {
            try {
                tick();
            } catch (Throwable t) {
                // One failing hook must not stop the program
            }
            try {
                Thread.sleep(TICK);
            } catch (Throwable t) {
            }
        }
    }

    private static void tick() {
        Registry.updateClock();
        Registry.showPending();
        // The backlight timeout (deadline 0) has run out
        if (Dispatcher.resetDeadlineCheck()) {
            Dispatcher.deadlines[0] = 0L;
            Dispatcher.flashBacklight2(0);
        }
        if (Dispatcher.checkSixDeadline()) {
            InputState.repaintNeeded = true;
        }
        Vector accounts = Codec.accounts();
        for (int i = accounts.size(); --i >= 0; ) {
            ((ContactList) accounts.elementAt(i)).resetTask();
        }
        ScrollMenu screen;
        int value;
        synchronized (Engine.class) {
            screen = selectedScreen;
            value = selectedValue;
            selectedScreen = null;
        }
        if (screen != null) {
            int handler = screen.baseIndex != 0 ? Registry.getInt(screen.baseIndex + 1) : 0;
            perform(handler != 0 ? select(handler, value) : value);
        }
        if ((screen = Screens.current()) != null && (value = screen.nextAction) != 0) {
            screen.nextAction = 0;
            perform(value);
        }
    }

    /**
     * Runs an action and then each action its hook returns, until one stays (0) or closes.
     */
    static final void perform(int action) {
        while (action != 0) {
            if (action == -1 || action == 4 || action == 6) {
                Navigator.back();
                return;
            }
            action = action(action);
        }
        InputState.repaintNeeded = true;
    }

    /**
     * The select hook of a screen's action, given the chosen row's value; returns the next action.
     * An action that takes no value hands the value on as the action itself.
     */
    static final int select(int action, int value) {
        switch (action) {
            case 3:
                return Dispatcher.handleSelectCode(value);
            default:
                return value;
        }
    }

    /**
     * The hook of an action id; returns the next action (0 when the hook opens a screen or has
     * nothing to follow).
     */
    static final int action(int id) {
        switch (id) {
            case 1:
                Dispatcher.showMainScreen();
                return 0;
            case 2:
                Dispatcher.updateFlags();
                return 0;
            case 147:
                Dispatcher.initWorkflow();
                return 0;
            default:
                return 0;
        }
    }
}
