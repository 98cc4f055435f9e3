package main;

import static main.MidletTest.call;
import static main.MidletTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import standin.FlapServer;

/**
 * The ProtocolSession account (FLAP/SNAC) of two copies of the program, each with its own
 * record-store folder, against the server stand-in the test starts.
 */
public class ProtocolSessionTest {

    private final Vector<MIDlet> running = new Vector<MIDlet>();

    @Before
    public void server() {
        FlapServer.start();
        FlapServer.reset();
    }

    @After
    public void stop() throws Exception {
        for (MIDlet m : running) {
            call(m, "unnamed.Registry", "getMidlet").getClass().getMethod("destroyApp", boolean.class).invoke(m, true);
        }
    }

    /** A copy of the program with a fresh record-store folder; the host's earlier copy keeps running. */
    private MIDlet copy() throws Exception {
        File home = new File("target/test-home-" + System.nanoTime());
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
        MIDlet first = MIDletBridge.getCurrentMIDlet();
        MIDletBridge.setCurrentMIDlet(null);
        MIDlet midlet = MidletTest.start(first);
        running.add(midlet);
        return midlet;
    }

    /** A kind-1 account made in the copy's account editor; saving starts its login. */
    private static Object account(MIDlet midlet, String uin, String password) throws Exception {
        AccountsTest.saveFromEditor(midlet, uin, password, 1, (Integer) call(midlet, "unnamed.Codec", "count"));
        Object session = call(midlet, "unnamed.Registry", "getContactList");
        assertEquals("unnamed.ProtocolSession", session.getClass().getName());
        return session;
    }

    private static Object ready(Object session) throws Exception {
        assertTrue(until(() -> 100 == (Integer) field(session, "state")));
        return session;
    }


    static Object invoke(Object o, String name, Object... args) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length
                        && (args.length == 0 || !m.getParameterTypes()[0].isPrimitive() || args[0] instanceof Integer)
                        && (args.length == 0 || m.getParameterTypes()[0] != String.class || args[0] instanceof String)) {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static boolean until(Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 80; i++) {
            if (c.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    private static Object group(Object session, String title) throws Exception {
        for (Object g : (Vector<?>) field(session, "groups")) {
            if (title.equals(field(g, "title"))) {
                return g;
            }
        }
        return null;
    }

    private static Object contact(Object session, String uin) throws Exception {
        return invoke(session, "getContact", uin);
    }

    /** The text is among the contact's history records (UTF-16 characters). */
    private static boolean heard(Object contact, String text) throws Exception {
        Object records = contact == null ? null : field(contact, "records");
        if (records == null) {
            return false;
        }
        byte[] data = (byte[]) field(records, "data");
        int offset = (Integer) field(records, "offset");
        int size = Math.min((Integer) field(records, "size"), data.length - offset);
        return new String(data, offset, size, StandardCharsets.UTF_16BE).contains(text)
                || size > 1 && new String(data, offset + 1, size - 1, StandardCharsets.UTF_16BE).contains(text);
    }

    /** A adds B in group Friends: A grants B and asks; B, asked, adds A back, which grants A. */
    private void befriend(Object a, Object b) throws Exception {
        assertEquals(0, invoke(a, "validateName", "Friends"));
        assertTrue(until(() -> group(a, "Friends") != null));
        assertEquals(0, invoke(a, "checkAddContact", "100002", "Bob", "may I", group(a, "Friends"), false));
        assertTrue(until(() -> contact(b, "100001") != null && heard(contact(b, "100001"), "may I")));
        assertEquals(0, invoke(b, "validateName", "Mates"));
        assertTrue(until(() -> group(b, "Mates") != null));
        assertEquals(0, invoke(b, "checkAddContact", "100001", "Alice", "yes", group(b, "Mates"), false));
        assertTrue(until(() -> contact(a, "100002") != null && !(Boolean) invoke(contact(a, "100002"), "isReadable")
                && (Boolean) invoke(contact(a, "100002"), "isOnline") && !(Boolean) invoke(contact(b, "100001"), "isBusy")));
        Thread.sleep(500);
    }

    @Test
    public void twoCopiesLogInListEachOtherChatAndSeeStatus() throws Exception {
        Object a = ready(account(copy(), "100001", "Secret1"));
        Object b = ready(account(copy(), "100002", "Secret2"));
        befriend(a, b);
        Object bob = contact(a, "100002");
        assertEquals(group(a, "Friends"), invoke(a, "findGroup", bob));

        assertEquals(0, invoke(bob, "rename", "hello bob"));
        assertTrue(until(() -> heard(contact(b, "100001"), "hello bob")));
        assertEquals(0, invoke(contact(b, "100001"), "rename", "hi alice"));
        assertTrue(until(() -> heard(bob, "hi alice")));

        // B goes away (status 32): A's entry shows the away icon
        int online = (Integer) field(bob, "type");
        invoke(b, "setMode", 1);
        assertTrue(until(() -> (Integer) field(bob, "type") != online));
        assertEquals(16384256 >> 16, (Integer) field(bob, "type") >> 16);

        // B's typing notice (two-byte type 2, then 0) through the stand-in: A's entry is typing, then not
        typing(b, "100001", 2);
        assertTrue(until(() -> 0 != (Integer) field(bob, "status")));
        typing(b, "100001", 0);
        assertTrue(until(() -> 0 == (Integer) field(bob, "status")));
    }

    /** A typing notice (SNAC 4,20: cookie, channel, name, type) written by the session's own frame builder. */
    private static void typing(Object session, String to, int type) throws Exception {
        ClassLoader loader = session.getClass().getClassLoader();
        Class<?> buffer = loader.loadClass("unnamed.PacketBuffer");
        Object body = buffer.newInstance();
        invoke(invoke(invoke(body, "appendZeros", 10), "appendLengthAndChars", to), "appendShortBE", type);
        Object frame = loader.loadClass("unnamed.Dispatcher").getMethod("buildEmptyPacket", session.getClass(), int.class, buffer)
                .invoke(null, session, 0x0414, body);
        assertEquals(0, invoke(session, "tryWrite", frame));
    }

    @Test
    public void listEditsStayOnTheServerAndSearchInfoAndOfflineMessagesWork() throws Exception {
        MIDlet first = copy();
        Object a = ready(account(first, "100001", "Secret1"));
        Object b = ready(account(copy(), "100002", "Secret2"));
        befriend(a, b);
        Object bob = contact(a, "100002");

        assertEquals(0, invoke(a, "validateName", "Work"));
        assertTrue(until(() -> group(a, "Work") != null));
        assertEquals(0, invoke(a, "checkMoveToGroup", group(a, "Friends"), "Pals"));
        assertTrue(until(() -> group(a, "Pals") != null));
        assertEquals(0, invoke(bob, "executeWith", (Object) new Object[] { "Bobby" }));
        assertEquals(0, invoke(bob, "submit", group(a, "Work")));
        assertTrue(until(() -> group(a, "Work").equals(invoke(a, "findGroup", bob))));
        assertEquals(0, invoke(bob, "removeFrom"));
        assertTrue(until(() -> (Boolean) invoke(bob, "isService")));

        // the server keeps it: after logging in again the list is the same
        invoke(a, "endLoad");
        assertTrue(until(() -> 0 == (Integer) field(a, "state")));
        invoke(a, "start");
        ready(a);
        assertTrue(until(() -> contact(a, "100002") != null && group(a, "Pals") != null));
        Object bobby = contact(a, "100002");
        assertEquals("Bobby", invoke(bobby, "getName"));
        assertEquals(group(a, "Work"), invoke(a, "findGroup", bobby));
        assertTrue((Boolean) invoke(bobby, "isService"));

        // directory search by number, and the user's details
        call(first, "unnamed.AppCommands", "prepare");
        assertEquals(0, invoke(a, "addContactRecord", (Object) new String[] { "100002", "", "", "", "", "", "", "" }));
        assertTrue(until(() -> call(first, "unnamed.Registry", "getVector", 1316) != null));
        assertEquals("100002", invoke(((Vector<?>) call(first, "unnamed.Registry", "getVector", 1316)).elementAt(0), "getLengthText"));
        assertEquals(0, invoke(a, "checkContact", bobby));
        assertTrue(until(() -> call(first, "unnamed.Registry", "getSlot", 1313) != null));
        assertEquals("Bob", invoke(call(first, "unnamed.Registry", "getSlot", 1313), "getDisplayName"));

        // a message to B while B is logged out arrives when B logs in
        invoke(b, "endLoad");
        assertTrue(until(() -> !(Boolean) invoke(bobby, "isOnline")));
        assertEquals(0, invoke(bobby, "rename", "while you were out"));
        Thread.sleep(500);
        invoke(b, "start");
        ready(b);
        assertTrue(until(() -> heard(contact(b, "100001"), "while you were out")));

        // deleting the contact and a group reaches the server too
        assertEquals(0, invoke(a, "checkRemoveContact", bobby));
        assertTrue(until(() -> contact(a, "100002") == null));
        assertEquals(0, invoke(a, "checkGroupRemove", group(a, "Work")));
        assertTrue(until(() -> group(a, "Work") == null));
        invoke(a, "endLoad");
        assertTrue(until(() -> 0 == (Integer) field(a, "state")));
        invoke(a, "start");
        ready(a);
        assertTrue(until(() -> group(a, "Pals") != null));
        assertNull(group(a, "Work"));
        assertNull(contact(a, "100002"));
    }

    @Test
    public void aWrongPasswordIsReportedAndARefusedEditChangesNothing() throws Exception {
        MIDlet first = copy();
        Object wrong = account(first, "100001", "secret9");
        assertTrue(until(() -> 0 == (Integer) field(wrong, "state")));
        assertTrue(until(() -> popup(first).contains((String) call(first, "unnamed.Registry", "getString", 459))));
        assertFalse((Boolean) invoke(wrong, "isReady"));

        MIDlet second = copy();
        Object a = ready(account(second, "100001", "Secret1"));
        assertEquals(0, invoke(a, "validateName", "Friends"));
        assertTrue(until(() -> group(a, "Friends") != null));
        // a second group of the same name: the server refuses it, the list keeps one
        assertEquals(0, invoke(a, "validateName", "Friends"));
        assertTrue(until(() -> popup(second).contains(call(second, "unnamed.Registry", "getString", 456) + "3")));
        assertEquals(1, ((Vector<?>) field(a, "groups")).size());
        assertNotNull(group(a, "Friends"));
    }

    @Test
    public void aNameThatIsNoNumberLogsInThroughTheClientSessionTunnel() throws Exception {
        standin.ClientServer.start();
        MIDlet m = copy();
        AccountsTest.saveFromEditor(m, "bob@local", "bob1", 0);
        Object client = call(m, "unnamed.Registry", "getContactList");
        assertTrue(until(() -> (Boolean) invoke(client, "isReady")));
        // a second account, of kind 1, as the editor's submit makes it (Codec.submit)
        Object record = invoke(call(m, "unnamed.Codec", "buildCode", 1, "bob@local"), "appendAsciiRaw", "Secret2");
        assertEquals(0, call(m, "unnamed.Codec", "submit", record));
        Object session = ready(call(m, "unnamed.Registry", "getContactList"));
        assertEquals("unnamed.ProtocolSession", session.getClass().getName());
        assertEquals(100002, field(session, "serverId"));
    }

    /** The texts of the popup on top, "" without one. */
    private static String popup(MIDlet midlet) throws Exception {
        StringBuilder sb = new StringBuilder();
        texts(call(midlet, "unnamed.Screens", "current"), sb, 0);
        return sb.toString();
    }

    /** Collects the strings held by an element of the program, a few references deep. */
    private static void texts(Object o, StringBuilder sb, int depth) throws Exception {
        if (o instanceof String) {
            sb.append(o);
        } else if (o instanceof Vector) {
            for (Object e : (Vector<?>) o) {
                texts(e, sb, depth + 1);
            }
        } else if (o instanceof Object[]) {
            for (Object e : (Object[]) o) {
                texts(e, sb, depth + 1);
            }
        } else if (o != null && depth < 4 && o.getClass().getName().startsWith("unnamed.")) {
            for (Field f : o.getClass().getDeclaredFields()) {
                if (!java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    texts(f.get(o), sb, depth + 1);
                }
            }
        }
    }
}
