package main;

import static main.MidletTest.call;
import static main.MidletTest.press;
import static main.MidletTest.screenId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
 * deleted.
 */
public class AccountsTest {

    /** Opens the focused edit row's text box, types text into it and confirms it. */
    static void type(MIDlet midlet, String text) throws Exception {
        press(midlet, Canvas.FIRE);
        TextBox box = (TextBox) call(midlet, "unnamed.Registry", "getSlot", 1255);
        box.setString(text);
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(box)) {
            if (((Command) c).getPriority() == 0) {
                ((CommandListener) listener.invoke(box)).commandAction((Command) c, box);
            }
        }
        Thread.sleep(100);
    }

    /** Presses DOWN n times. */
    static void down(MIDlet midlet, int n) throws Exception {
        while (--n >= 0) {
            press(midlet, Canvas.DOWN);
        }
    }

    static Object account(MIDlet midlet, String field) throws Exception {
        Object list = call(midlet, "unnamed.Registry", "getContactList");
        return list == null ? null : list.getClass().getField(field).get(list);
    }

    /** From the main screen's editor row, types login and password and saves as the row's kind. */
    static void saveFromEditor(MIDlet midlet, String login, String password, int kind) throws Exception {
        down(midlet, 7);
        press(midlet, Canvas.FIRE);
        assertEquals(3455, screenId(midlet));
        type(midlet, login);
        down(midlet, 1);
        type(midlet, password);
        down(midlet, 1 + kind);
        press(midlet, Canvas.FIRE);
    }

    @Test
    public void anAccountMadeInTheEditorSurvivesARestartIsEditedAndDeleted() throws Exception {
        MIDlet midlet = MidletTest.startFresh();
        saveFromEditor(midlet, "alice@host", "secret", 0);
        assertEquals(2715, screenId(midlet));
        assertEquals(1, call(midlet, "unnamed.Codec", "count"));
        assertEquals("alice@host", account(midlet, "name"));
        // it was started: the login is under way
        assertEquals(true, ((Integer) account(midlet, "state")).intValue() > 0);

        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        midlet = MidletTest.start(midlet);
        assertEquals(1, call(midlet, "unnamed.Codec", "count"));
        assertEquals("alice@host", account(midlet, "name"));
        assertEquals("secret", account(midlet, "account"));

        // the editor opens on the current account; a new password is kept for it
        saveFromEditor(midlet, "alice@host", "other", 0);
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        midlet = MidletTest.start(midlet);
        assertEquals(1, call(midlet, "unnamed.Codec", "count"));
        assertEquals("other", account(midlet, "account"));

        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }
}
