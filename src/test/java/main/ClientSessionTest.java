package main;

import static main.MidletTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The ClientSession account against its server stand-in (stubs/standin/ClientServer): login with
 * the retry of a rejected password, list edits kept by the server, messages, presence and
 * location records between two accounts. Accounts are made in the program's own editor.
 */
public class ClientSessionTest {

    static {
        System.setProperty("clientserver.users",
                "alice@local:alice1,bob@local:bob1,carol@local:carol1,dave@local:dave1,erin@local:erin1");
    }

    private MIDlet midlet;

    @After
    public void stop() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    /** Starts the program and makes a ClientSession account in its editor; it starts logging in. */
    private Object account(String login, String password) throws Exception {
        standin.ClientServer.start();
        if (midlet == null) {
            midlet = MidletTest.startFresh();
        } else {
            // the account chooser's new-account row: no current account, so the editor adds one
            call(midlet, "unnamed.Registry", "clearSlot", 1277);
        }
        AccountsTest.saveFromEditor(midlet, login, password, 0);
        return call(midlet, "unnamed.Registry", "getContactList");
    }

    static int state(Object list) throws Exception {
        return list.getClass().getField("state").getInt(list);
    }

    static Object ready(Object list) throws Exception {
        for (int i = 0; i < 100 && state(list) != 100; i++) {
            Thread.sleep(100);
        }
        assertEquals(100, state(list));
        return list;
    }

    /** Calls a method of the program's object by name and argument count. */
    static Object invoke(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object field(Object target, Class<?> type, String name) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static Object field(Object target, String name) throws Exception {
        return target.getClass().getField(name).get(target);
    }

    /** The text of the notice on top, waiting for it. */
    private String notice() throws Exception {
        for (int i = 0; i < 50; i++) {
            Object top = call(midlet, "unnamed.Screens", "current");
            if (field(top, "baseIndex").equals(0) && ((Vector<?>) field(top, "items")).size() > 0) {
                return String.valueOf(field(((Vector<?>) field(top, "items")).elementAt(0), "text"));
            }
            Thread.sleep(100);
        }
        return null;
    }

    private String text(int id) throws Exception {
        return (String) call(midlet, "unnamed.Registry", "getString", id);
    }

    /** Job 3: redirector, login, keep-alive; a password the server refuses is retried lower-cased. */
    @Test
    public void logsInThroughTheRedirectorAndRetriesARefusedPasswordLowerCased() throws Exception {
        Object list = ready(account("alice@local", "Alice1"));
        assertEquals(4, ((java.util.Hashtable<?, ?>) field(list, "contacts")).size());
        assertTrue((Long) field(list, "timeout") > 0);
    }

    @Test
    public void aWrongPasswordEndsInTheRejectionNotice() throws Exception {
        Object list = account("bob@local", "wrong");
        String notice = notice();
        assertTrue(notice, notice.endsWith(text(459)));
        assertEquals(0, state(list));
    }
}
