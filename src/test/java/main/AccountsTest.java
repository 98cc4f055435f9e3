package main;

import static main.MidletTest.call;
import static main.MidletTest.press;
import static main.MidletTest.screenId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Accounts (job 11): made from the program's own editor, kept across a restart, edited and
 * deleted; the rules and error paths they rest on; the traffic and cost counters.
 */
public class AccountsTest {

    /** Opens the focused edit row's text box, types text into it and confirms it. */
    static void type(MIDlet midlet, String text) throws Exception {
        // FIRE on the focused edit row opens its text box, which the program keeps in slot 1255.
        press(midlet, Canvas.FIRE);
        TextBox box = (TextBox) call(midlet, "unnamed.Registry", "getSlot", 1255);
        box.setString(text);
        // These Displayable methods are not public, so they are reached by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(box)) {
            // The priority-0 command is the confirm; other commands, such as the editor's other
            // soft key, are left alone.
            if (((Command) c).getPriority() == 0) {
                ((CommandListener) listener.invoke(box)).commandAction((Command) c, box);
            }
        }
        // Gives the program time to act on the command before the next key.
        Thread.sleep(100);
    }

    /** Presses DOWN n times. */
    static void down(MIDlet midlet, int n) throws Exception {
        while (--n >= 0) {
            press(midlet, Canvas.DOWN);
        }
    }

    /** Moves down to the row whose value is the action, and chooses it. */
    static void choose(MIDlet midlet, int action) throws Exception {
        Object screen = call(midlet, "unnamed.Screens", "current");
        Method value = screen.getClass().getMethod("getFocusedValue");
        // At most 40 presses; if the action is never focused, FIRE lands on whatever row has focus
        // by then.
        for (int i = 0; i < 40 && (Integer) value.invoke(screen) != action; i++) {
            press(midlet, Canvas.DOWN);
        }
        press(midlet, Canvas.FIRE);
    }

    /** Stops the program (its stop runs) and starts it again; a started account's notices go. */
    static MIDlet restart(MIDlet midlet) throws Exception {
        // destroyApp(true) so the program's stop runs and writes what it keeps before the new
        // start.
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        return MidletTest.start(midlet);
    }

    /**
     * Reads a public field of the current account; null when no account is current.
     */
    static Object account(MIDlet midlet, String field) throws Exception {
        Object list = call(midlet, "unnamed.Registry", "getContactList");
        return list == null ? null : list.getClass().getField(field).get(list);
    }

    /**
     * From the main screen's editor row (with accounts, through the chooser's row: an account, or
     * after them the new-account row), types login and password and saves as the row's kind.
     */
    static void saveFromEditor(MIDlet midlet, String login, String password, int kind, int row) throws Exception {
        choose(midlet, 255);
        // Chooser 2600 shows only when accounts exist; without one, the choice goes straight to
        // editor 3455.
        if (screenId(midlet) == 2600) {
            down(midlet, row);
            press(midlet, Canvas.FIRE);
        }
        assertEquals(3455, screenId(midlet));
        type(midlet, login);
        down(midlet, 1);
        type(midlet, password);
        // The kind rows follow the password row, so kind 0 is one row down.
        down(midlet, 1 + kind);
        press(midlet, Canvas.FIRE);
    }

    /** The same, as a new account (with accounts, the chooser's new-account row). */
    static void saveFromEditor(MIDlet midlet, String login, String password, int kind) throws Exception {
        // The new-account row comes after the accounts, at index count.
        saveFromEditor(midlet, login, password, kind, (Integer) call(midlet, "unnamed.AccountStore", "count"));
    }

    @Test
    public void anAccountMadeInTheEditorSurvivesARestartIsEditedAndDeleted() throws Exception {
        MIDlet midlet = MidletTest.startFresh();
        // Row 0 goes unused here, since with no accounts no chooser shows.
        saveFromEditor(midlet, "alice@host", "secret", 0, 0);
        assertEquals(1, call(midlet, "unnamed.AccountStore", "count"));
        assertEquals("alice@host", account(midlet, "name"));

        midlet = restart(midlet);
        assertEquals(1, call(midlet, "unnamed.AccountStore", "count"));
        assertEquals("alice@host", account(midlet, "name"));
        assertEquals("secret", account(midlet, "password"));

        // the editor opens on the current account; a new password is kept for it
        saveFromEditor(midlet, "alice@host", "other", 0, 0);
        // The restart makes the check read the password back from the store, not from memory.
        midlet = restart(midlet);
        assertEquals(1, call(midlet, "unnamed.AccountStore", "count"));
        assertEquals("other", account(midlet, "password"));
        // the chooser's new-account row makes a second one
        saveFromEditor(midlet, "bob@host", "pw", 0, 1);
        assertEquals(2, call(midlet, "unnamed.AccountStore", "count"));
        midlet = restart(midlet);

        // the account menu's delete row takes it out, also from the store
        choose(midlet, 18);
        // Account menu 3294; its third row (two down) deletes.
        assertEquals(3294, screenId(midlet));
        down(midlet, 2);
        press(midlet, Canvas.FIRE);
        assertEquals(1, call(midlet, "unnamed.AccountStore", "count"));
        // The deleted account was current, so afterwards none is.
        assertNull(call(midlet, "unnamed.Registry", "getContactList"));
        midlet = restart(midlet);
        assertEquals(1, call(midlet, "unnamed.AccountStore", "count"));
        assertEquals("bob@host", account(midlet, "name"));
        // Stopped so no program is left running for the next test.
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    /** The first text run of a row of the top screen (a notice shows its text in the first). */
    static String row(MIDlet midlet, int index) throws Exception {
        Object screen = call(midlet, "unnamed.Screens", "current");
        Object row = ((Vector<?>) screen.getClass().getField("items").get(screen)).elementAt(index);
        Field runs = row.getClass().getDeclaredField("items");
        runs.setAccessible(true);
        for (Object run : (Vector<?>) runs.get(row)) {
            // A text run is an Object[] whose element 0 is a String; other runs are skipped.
            if (run instanceof Object[] && ((Object[]) run)[0] instanceof String) {
                return (String) ((Object[]) run)[0];
            }
        }
        // Null when the row has no text run.
        return null;
    }

    @Test
    public void emptyFieldsAndRowsWithoutAnAccountEndInTheirNotice() throws Exception {
        MIDlet midlet = MidletTest.startFresh();
        // no password: notice 305, and no account is made
        saveFromEditor(midlet, "carol@host", "", 0, 0);
        assertEquals(4526, screenId(midlet));
        // A notice row's text begins with its number, so only the first four characters are
        // compared.
        assertEquals("#305", row(midlet, 0).substring(0, 4));
        assertEquals(0, call(midlet, "unnamed.AccountStore", "count"));
        // Back to main screen 2715 before the next choice.
        ProtocolSessionTest.back(midlet, 2715);
        // a row that works on the account: notice 303 without one, its form with one
        choose(midlet, 25);
        assertEquals("#303", row(midlet, 0).substring(0, 4));
        ProtocolSessionTest.back(midlet, 2715);
        saveFromEditor(midlet, "carol@host", "pw", 0, 0);
        midlet = restart(midlet);
        choose(midlet, 25);
        assertEquals(4334, screenId(midlet));
        // with none current (the chooser's new-account row), the only account becomes current for the row
        ProtocolSessionTest.back(midlet, 2715);
        choose(midlet, 255);
        down(midlet, 1);
        press(midlet, Canvas.FIRE);
        assertEquals(3455, screenId(midlet));
        ProtocolSessionTest.back(midlet, 2715);
        // Opening the chooser's new-account row left no account current.
        assertNull(call(midlet, "unnamed.Registry", "getContactList"));
        choose(midlet, 25);
        assertEquals(4334, screenId(midlet));
        // The row made the only stored account current again.
        assertEquals("carol@host", account(midlet, "name"));
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    @Test
    public void trafficAndCostCountersShowForTheAccount() throws Exception {
        // Started before the program so the new account's login finds its server.
        standin.Table.load();
        standin.ClientServer.start();
        MIDlet midlet = MidletTest.startFresh();
        saveFromEditor(midlet, "alice@local", "alice1", 0, 0);
        // the login's bytes count for the account's day (period 1), which is kept across a restart
        Object list = call(midlet, "unnamed.Registry", "getContactList");
        // Up to 50 waits of 100 ms for state 100, the logged-in state ClientSessionTest.ready
        // waits for.
        for (int i = 0; i < 50 && !Integer.valueOf(100).equals(account(midlet, "state")); i++) {
            Thread.sleep(100);
        }
        // Argument 1 is the period; 0 picks the sent counter, which row 0 of the screen shows
        // below.
        int sent = (Integer) list.getClass().getMethod("getCounter", int.class, int.class).invoke(list, 1, 0);
        assertTrue(sent > 0);
        midlet = restart(midlet);
        // Choice 138, then its second row opens counters screen 4005.
        choose(midlet, 138);
        down(midlet, 1);
        press(midlet, Canvas.FIRE);
        assertEquals(4005, screenId(midlet));
        Object screen = call(midlet, "unnamed.Screens", "current");
        // sent, received and the cost of both
        assertEquals(3, ((Vector<?>) screen.getClass().getField("items").get(screen)).size());
        assertEquals(call(midlet, "unnamed.Lists", "formatSize", sent), row(midlet, 0));
        // Row 2 is the cost, 0.00 even though bytes were sent.
        assertEquals("0.00 #117", row(midlet, 2));
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }
}
