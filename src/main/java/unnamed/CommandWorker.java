/*
 * Acts as a worker in two ways: constructors given an action id start a thread whose run switches
 * on that id, and other constructors either update Cache or open a text box with this object as
 * its command listener. In text-box mode commandAction reads the typed string and either runs a
 * draft action (args null) or applies the string to a stored screen and element pair. actionId and
 * args are assigned before the thread starts, so run always sees them.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class CommandWorker implements Runnable, CommandListener {

    /**
     * In thread mode this is the action's argument; in text-box mode commandAction treats null as
     * the draft editor case and anything else as an Object[] with the screen at 0 and the element
     * at 1.
     */
    private Object args;
    private int actionId;
    private Thread thread;

    /**
     * Starts no thread: a non-null record is stored in Cache with its offset and length, and null
     * resets Cache.
     */
    public CommandWorker(Object record, int offset, int length) {
        if (record != null) {
            Cache.store(record, offset, length);
        } else {
            Cache.reset();
        }
    }

    public CommandWorker() {
    }

    /**
     * msg.data must be an Object[] of at least four entries: initial text, maximum length as
     * Integer, input flags as Integer, and a String passed on to the text box.
     */
    public CommandWorker(ScrollMenu screen, RichElement msg) {
        Object[] elements = (Object[]) msg.data;
        args = Lists.collectArgs(screen, msg);
        Object first = elements[0];
        Dispatcher.doNothing();
        String text = (String) first;
        Object second = elements[1];
        Dispatcher.doNothing();
        int maxLength = ((Integer) second).intValue();
        // A MIDP TextBox rejects initial text longer than its maximum size, so the text is first
        // passed through headIntern with maxLength.
        if (text.length() > maxLength) {
            text = TileLoader.headIntern(text, maxLength);
        }
        String title = Registry.getAppName();
        Object third = elements[2];
        Dispatcher.doNothing();
        int inputFlags = ((Integer) third).intValue();
        Object fourth = elements[3];
        Dispatcher.doNothing();
        BufferPool.showTextBox(
                title,
                text,
                maxLength,
                inputFlags,
                (String) fourth,
                1056,
                this
        );
    }

    /**
     * Priority 0 on the command means confirm, and any other priority takes the cancel path.
     */
    public final void commandAction(Command c, Displayable d) {
        if (args == null) {
            String input;
            // The input is stored in slot 1275 and its non-emptiness in flag 1470 before either
            // draft action is called.
            Registry.setString(1275, input = TileLoader.readTextBox((TextBox) d));
            Registry.setBoolean(1470, !TileLoader.isEmpty(input));
            // Priority 0 marks the confirming command (the draft is sent); any other priority counts
            // as cancel (the draft is kept). The loop runs the action each of them returns.
            int next;
            if (c.getPriority() == 0) {
                next = Task.sendDraft();
            } else {
                next = Task.openDraftMenu();
            }
            // The action returned by the draft call reaches a screen only if one is current;
            // otherwise it is dropped.
            ScrollMenu screen;
            if ((screen = Screens.current()) != null) {
                screen.nextAction = next;
            }
        } else {
            // Only confirm applies the typed string to the element; on both paths the canvas's
            // current screen is then set as pending.
            if (c.getPriority() == 0) {
                Object[] pair = (Object[]) args;
                ((RichElement) pair[1]).applyAction((ScrollMenu) pair[0], ((TextBox) d).getString());
            }

            Registry.setPendingScreen(Registry.getMainCanvas().getCurrentScreen());
        }
    }

    public CommandWorker(int actionId) {
        this(actionId, null);
    }

    /**
     * The thread starts inside the constructor, so both fields must be set before start; assigning
     * them after would let run see id 0 and null args.
     */
    public CommandWorker(int actionId, Object args) {
        this.actionId = actionId;
        this.args = args;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Lets callers wait for or check the worker thread started by the constructor.
     */
    public final Thread getThread() {
        return thread;
    }

    /**
     * Each case casts args to the type its target expects; a wrong type throws ClassCastException,
     * which the catch below swallows. Case 25 and ids outside 0 to 39 do nothing.
     */
    public final void run() {
        try {
            switch (actionId) {
                case 0:
                    Cache.flush();
                    break;
                case 1:
                    Task.download((Object[]) args);
                    break;
                case 2:
                    AppCommands.processRequest((Object[]) args);
                    break;
                case 3:
                    Task.pumpListeners();
                    break;
                case 4:
                    TileLoader.pumpInput((Object[]) args);
                    break;
                case 5:
                    HttpRequests.run((Object[]) args);
                    break;
                case 6:
                    Dispatcher.fetchAndLog();
                    break;
                case 7:
                    Task.queueWait(args);
                    break;
                case 8:
                    TileLoader.runLoop();
                    break;
                case 9:
                    Task.wrapHandle(args);
                    break;
                case 10:
                    AppCommands.sendAllPending();
                    break;
                case 11:
                    Dispatcher.doNothing();
                    AppCommands.sendText((String) args);
                    break;
                case 12:
                    AppCommands.buildAll((Object[]) args);
                    break;
                case 13:
                    Encoder.markDone();
                    break;
                case 14:
                    Dispatcher.doNothing();
                    Dispatcher.fetchAndMerge((String) args);
                    break;
                case 15:
                    Dispatcher.doNothing();
                    Dispatcher.fetchAndWrite((String) args);
                    break;
                case 16:
                    Dispatcher.doNothing();
                    Dispatcher.fetchAndStore((String) args);
                    break;
                case 17:
                    PlaceSearch.handle(args);
                    break;
                case 18:
                    TileLoader.uploadData((String) args);
                    break;
                case 19:
                    AppCommands.sendPending((Object[]) args);
                    break;
                case 20:
                    MenuController.download((Object[]) args);
                    break;
                case 21:
                    AppCommands.sendStep((Object[]) args);
                    break;
                case 22:
                    Encoder.encodeAll((Object[]) args);
                    break;
                case 23:
                    Dispatcher.doNothing();
                    GpsTracker.requestPosition((String) args);
                    break;
                case 24:
                    GpsTracker.fetchFields((Object[]) args);
                    break;
                case 25:
                    break;
                case 26:
                    MenuController.sendBackground((Object[]) args);
                    break;
                case 27:
                    Dispatcher.waitForSlots((Object[]) args);
                    break;
                case 28:
                    MainCanvas.handle((Object[]) args);
                    break;
                case 29:
                    Task.pumpReader((Object[]) args);
                    break;
                case 30:
                    Encoder.process((Object[]) args);
                    break;
                case 31:
                    Painter.handle((Object[]) args);
                    break;
                case 32:
                    Task.refreshFlag();
                    break;
                case 33:
                    MapItemGroup.connect((Object[]) args);
                    break;
                case 34:
                    Encoder.resolveHost((Object[]) args);
                    break;
                case 35:
                    RemoteSync.handle((Object[]) args);
                    break;
                case 36:
                    Images.flush();
                    break;
                case 37:
                    PageNavigator.executeTask((Object[]) args);
                    break;
                case 38:
                    TileLoader.releaseQuietly((Object[]) args);
                    break;
                case 39:
                    GpsTracker.runDownload((Object[]) args);
                    break;
            }
        } catch (Throwable t) {
            // Ignore the error.
        }
    }
}
