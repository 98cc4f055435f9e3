package main;

import static main.MidletTest.call;
import static main.MidletTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.TextBox;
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

    /**
     * Every copy started by copy(), so that stop() can end each one after the test.
     */
    private final Vector<MIDlet> running = new Vector<MIDlet>();

    @Before
    public void server() {
        FlapServer.start();
        FlapServer.reset();
    }

    @After
    public void stop() throws Exception {
        for (MIDlet m : running) {
            // destroyApp(boolean) is looked up on the class of the registry's midlet, which lives
            // in the program's class loader, and is then called on each copy.
            call(m, "unnamed.Registry", "getMidlet").getClass().getMethod("destroyApp", boolean.class).invoke(m, true);
        }
    }

    /** A copy of the program with a fresh record-store folder; the host's earlier copy keeps running. */
    private MIDlet copy() throws Exception {
        // nanoTime keeps the folders of copies started within one test apart.
        File home = new File("target/test-home-" + System.nanoTime());
        home.mkdirs();
        // This must come before start(), because the copy's record stores go under user.home.
        System.setProperty("user.home", home.getAbsolutePath());
        MIDlet first = MIDletBridge.getCurrentMIDlet();
        // The current MIDlet is cleared so that start() makes a new copy, while the earlier one
        // keeps running.
        MIDletBridge.setCurrentMIDlet(null);
        MIDlet midlet = MidletTest.start(first);
        running.add(midlet);
        return midlet;
    }

    /** A kind-1 account made in the copy's account editor; saving starts its login. */
    private static Object account(MIDlet midlet, String uin, String password) throws Exception {
        AccountsTest.saveFromEditor(midlet, uin, password, 1, (Integer) call(midlet, "unnamed.AccountStore", "count"));
        Object session = call(midlet, "unnamed.Registry", "getContactList");
        // The class is compared by name because it is loaded by the program's class loader, not
        // the test's.
        assertEquals("unnamed.ProtocolSession", session.getClass().getName());
        return session;
    }

    private static Object ready(Object session) throws Exception {
        // State 100 is what every test here takes as logged in. until gives up after about 8 s.
        assertTrue(until(() -> 100 == (Integer) field(session, "state")));
        return session;
    }


    /**
     * Methods are matched by name and argument count, from the object's class up through its
     * superclasses. The first declared match wins.
     */
    static Object invoke(Object o, String name, Object... args) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Only the first parameter is checked: a primitive one needs an Integer argument
                // and a String one needs a String argument, so overloads that differ only there
                // are told apart.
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

    /**
     * 80 tries 100 ms apart, about 8 s in all. An exception thrown by c is not retried.
     */
    static boolean until(Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 80; i++) {
            if (c.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /**
     * The first group with the title is returned, or null when none has it.
     */
    private static Object group(Object session, String title) throws Exception {
        for (Object g : (Vector<?>) field(session, "groups")) {
            if (title.equals(field(g, "title"))) {
                return g;
            }
        }
        return null;
    }

    /** On the contact page: the entry focused, its menu (#) and the menu's row of the action. */
    private static void edit(MIDlet m, Object entry, int action) throws Throwable {
        // The focus search has to start on the contact page, so the screen is brought back there
        // first.
        back(m, 2590);
        XmppTest.focus(m, entry);
        key(m, Canvas.KEY_POUND);
        AccountsTest.choose(m, action);
    }

    private static Object contact(Object session, String uin) throws Exception {
        return invoke(session, "getContact", uin);
    }

    /** The text is among the contact's history records (UTF-16 characters). */
    private static boolean heard(Object contact, String text) throws Exception {
        // A contact not yet created, or one with no records, counts as not having heard the text.
        Object records = contact == null ? null : field(contact, "records");
        if (records == null) {
            return false;
        }
        byte[] data = (byte[]) field(records, "data");
        int offset = (Integer) field(records, "offset");
        // The size is clamped to the bytes past the offset. For example, offset 3, size 10 and 8
        // bytes of data give 5.
        int size = Math.min((Integer) field(records, "size"), data.length - offset);
        // The text may start at an odd byte, so both byte alignments of the UTF-16 data are
        // searched.
        return new String(data, offset, size, StandardCharsets.UTF_16BE).contains(text)
                || size > 1 && new String(data, offset + 1, size - 1, StandardCharsets.UTF_16BE).contains(text);
    }

    /** From the main screen's editor row, up to the last row: the contact page 2590. */
    static void page(MIDlet m) throws Exception {
        // Eight UP presses are taken to reach the last row. The assert below checks that the
        // contact page really opened.
        for (int i = 0; i < 8; i++) {
            MidletTest.press(m, Canvas.UP);
        }
        MidletTest.press(m, Canvas.FIRE);
        assertEquals(2590, MidletTest.screenId(m));
    }

    /** On the contact page: the focused entry's chat, its editor, the text sent from the editor menu's first row. */
    static void say(MIDlet m, String text) throws Exception {
        // The first FIRE opens the chat, the second opens its editor.
        MidletTest.press(m, Canvas.FIRE);
        MidletTest.press(m, Canvas.FIRE);
        TextBox box = (TextBox) call(m, "unnamed.Registry", "getSlot", 1255);
        box.setString(text);
        // getCommandListener is not public in Displayable, so the command is handed to the
        // listener directly, as the menu row would hand it.
        Method listener = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(box)).commandAction((Command) call(m, "unnamed.Registry", "getSlot", 1257), box);
        // This gives the send time to finish before the screen is checked.
        Thread.sleep(300);
        assertEquals(2328, MidletTest.screenId(m));
        MidletTest.press(m, Canvas.FIRE);
        back(m, 2590);
    }

    static void key(MIDlet m, int code) throws Exception {
        Method keyPressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        keyPressed.setAccessible(true);
        keyPressed.invoke(call(m, "unnamed.Registry", "getMainCanvas"), code);
        // Each key is followed by 400 ms so the program has handled it before the next key or
        // check.
        Thread.sleep(400);
    }

    static void back(MIDlet m, int screen) throws Exception {
        // At most five presses of key -7. The loop stops as soon as the screen is reached, and the
        // assert fails if it never is.
        for (int i = 0; i < 5 && MidletTest.screenId(m) != screen; i++) {
            key(m, -7);
        }
        assertEquals(screen, MidletTest.screenId(m));
    }

    /** The status menu (main row 252) of the account, and its row of the value. */
    static void status(MIDlet m, int value) throws Exception {
        // The status menu is opened from row 252 of screen 2715, so the program is taken back
        // there first.
        back(m, 2715);
        AccountsTest.choose(m, 252);
        AccountsTest.choose(m, value);
    }

    /** Jobs 8 and 6 from the screens: each page lists the other, a message each way, away, one kept while logged out. */
    @Test
    public void twoCopiesListEachOtherChatAndSeeStatusFromTheScreens() throws Exception {
        MIDlet ma = copy();
        Object a = ready(account(ma, "100001", "Secret1"));
        // The second copy starts only after the first has logged in.
        MIDlet mb = copy();
        Object b = ready(account(mb, "100002", "Secret2"));
        // Both rosters must hold each other before the pages open, or the entry would be missing
        // from the page.
        assertTrue(until(() -> contact(a, "100002") != null && contact(b, "100001") != null));
        page(ma);
        page(mb);
        Object bob = contact(a, "100002");
        // The page opens with B's entry focused, so say() on A's copy talks to B.
        assertEquals(bob, field(call(ma, "unnamed.Screens", "getFocused"), "data"));
        assertTrue(until(() -> (Boolean) invoke(bob, "isOnline")));

        say(ma, "hello bob");
        assertTrue(until(() -> heard(contact(b, "100001"), "hello bob")));
        say(mb, "hi alice");
        assertTrue(until(() -> heard(bob, "hi alice")));

        // B goes away (status 32): A's entry shows the away icon
        int online = (Integer) field(bob, "type");
        status(mb, 1);
        assertTrue(until(() -> (Integer) field(bob, "type") != online));
        // Only the upper 16 bits of type are compared.
        assertEquals(16384256 >> 16, (Integer) field(bob, "type") >> 16);

        // B logs out: A's message waits on the server until B logs in again
        status(mb, 12);
        assertTrue(until(() -> !(Boolean) invoke(bob, "isOnline")));
        say(ma, "while you were out");
        // Status 0 brings B back, and ready(b) waits for the login before the queued message is
        // looked for.
        status(mb, 0);
        ready(b);
        assertTrue(until(() -> heard(contact(b, "100001"), "while you were out")));
    }

    /**
     * Job 9 from the screens: A finds C in the directory and adds C with a request, C grants it from
     * the entry menu's first row (714); a second group of a name in use is refused; the user info of B
     * shows; the list edits of the entry menu reach the server and stay after logging in again.
     */
    @Test
    public void searchAddAuthorizationRefusedGroupUserInfoAndListEditsFromTheScreens() throws Throwable {
        MIDlet ma = copy();
        Object a = ready(account(ma, "100001", "Secret1"));
        MIDlet mc = copy();
        Object c = ready(account(mc, "100003", "Secret3"));
        page(ma);
        key(ma, Canvas.KEY_POUND);
        AccountsTest.choose(ma, 391);
        assertEquals(3080, MidletTest.screenId(ma));
        AccountsTest.type(ma, "100003");
        AccountsTest.choose(ma, 44);
        assertTrue(until(() -> MidletTest.screenId(ma) == 3110));
        MidletTest.press(ma, Canvas.FIRE);
        assertEquals(4454, MidletTest.screenId(ma));
        AccountsTest.down(ma, 2);
        AccountsTest.type(ma, "may I");
        AccountsTest.choose(ma, 387);
        assertTrue(until(() -> contact(c, "100001") != null && heard(contact(c, "100001"), "may I")));

        page(mc);
        key(mc, Canvas.KEY_POUND);
        MidletTest.press(mc, Canvas.FIRE);
        assertEquals(2590, MidletTest.screenId(mc));
        // C's entry at A must come online but not readable.
        assertTrue(until(() -> contact(a, "100003") != null && !(Boolean) invoke(contact(a, "100003"), "isReadable")
                && (Boolean) invoke(contact(a, "100003"), "isOnline")));

        // the add-group form with the name of the group A started with: the server refuses it
        back(ma, 2590);
        key(ma, Canvas.KEY_POUND);
        AccountsTest.choose(ma, 380);
        AccountsTest.type(ma, "Friends");
        AccountsTest.choose(ma, 64);
        // The popup must hold registry string 456 followed by "3". The group count staying 1 shows
        // the refused group was never added.
        assertTrue(until(() -> popup(ma).contains(call(ma, "unnamed.Registry", "getString", 456) + "3")));
        assertEquals(1, ((Vector<?>) field(a, "groups")).size());
        MidletTest.press(ma, Canvas.FIRE);
        assertEquals(2590, MidletTest.screenId(ma));

        // the entry menu's info row: the details panel with B's nick
        back(ma, 2590);
        // Up to five DOWN presses, until B's entry is focused.
        for (int i = 0; i < 5 && field(call(ma, "unnamed.Screens", "getFocused"), "data") != contact(a, "100002"); i++) {
            MidletTest.press(ma, Canvas.DOWN);
        }
        key(ma, Canvas.KEY_POUND);
        AccountsTest.choose(ma, 85);
        assertTrue(until(() -> MidletTest.screenId(ma) == 3898));
        assertTrue(popup(ma).contains("Bob"));

        // a group Work, C (granted) moved there, B deleted and added by number beside C (an item id of
        // its own), B renamed, Work renamed Pals, C deleted, Friends deleted
        edit(ma, contact(a, "100002"), 380);
        AccountsTest.type(ma, "Work");
        AccountsTest.choose(ma, 64);
        assertTrue(until(() -> group(a, "Work") != null));
        edit(ma, contact(a, "100003"), 384);
        XmppTest.focus(ma, group(a, "Work"));
        MidletTest.press(ma, Canvas.FIRE);
        assertTrue(until(() -> group(a, "Work").equals(invoke(a, "findGroup", contact(a, "100003")))));
        edit(ma, contact(a, "100002"), 383);
        assertTrue(until(() -> contact(a, "100002") == null));
        edit(ma, contact(a, "100003"), 386);
        AccountsTest.type(ma, "100002");
        AccountsTest.down(ma, 1);
        AccountsTest.type(ma, "Bob");
        AccountsTest.down(ma, 1);
        AccountsTest.type(ma, "again");
        AccountsTest.choose(ma, 387);
        // B, added again by number, must land in Work beside C.
        assertTrue(until(() -> contact(a, "100002") != null && group(a, "Work").equals(invoke(a, "findGroup", contact(a, "100002")))));
        edit(ma, contact(a, "100002"), 382);
        AccountsTest.type(ma, "Bobby");
        AccountsTest.choose(ma, 213);
        edit(ma, contact(a, "100002"), 389);
        XmppTest.focus(ma, group(a, "Work"));
        MidletTest.press(ma, Canvas.FIRE);
        AccountsTest.type(ma, "Pals");
        AccountsTest.choose(ma, 385);
        assertTrue(until(() -> group(a, "Pals") != null));
        edit(ma, contact(a, "100003"), 383);
        assertTrue(until(() -> contact(a, "100003") == null));
        edit(ma, contact(a, "100002"), 388);
        XmppTest.focus(ma, group(a, "Friends"));
        MidletTest.press(ma, Canvas.FIRE);
        assertTrue(until(() -> group(a, "Friends") == null));
        // Logging out and in again shows that the edits were kept by the server, not only in the
        // local list.
        status(ma, 12);
        status(ma, 0);
        ready(a);
        assertTrue(until(() -> contact(a, "100002") != null && "Bobby".equals(invoke(contact(a, "100002"), "getName"))
                && group(a, "Pals").equals(invoke(a, "findGroup", contact(a, "100002")))));
        assertEquals(1, ((Vector<?>) field(a, "groups")).size());
        assertEquals(null, contact(a, "100003"));

        // the list view form's grouped row (second check row, OK 32): the page opened again shows Pals with B, then flat
        AccountsTest.choose(ma, 370);
        // The first pass expects the grouped view (Pals first), the second the flat view (B
        // first).
        for (int grouped = 1; grouped >= 0; grouped--) {
            edit(ma, contact(a, "100002"), 30);
            AccountsTest.down(ma, 1);
            MidletTest.press(ma, Canvas.FIRE);
            AccountsTest.choose(ma, 32);
            back(ma, 2715);
            AccountsTest.choose(ma, 370);
            Object first = field(((Vector<?>) field(call(ma, "unnamed.Screens", "current"), "items")).elementAt(0), "data");
            assertEquals(grouped == 1 ? group(a, "Pals") : contact(a, "100002"), first);
        }
    }

    @Test
    public void aWrongPasswordIsReported() throws Exception {
        MIDlet first = copy();
        Object wrong = account(first, "100001", "secret9");
        // A refused login ends in state 0, with registry string 459 in the popup.
        assertTrue(until(() -> 0 == (Integer) field(wrong, "state")));
        assertTrue(until(() -> popup(first).contains((String) call(first, "unnamed.Registry", "getString", 459))));
        assertFalse((Boolean) invoke(wrong, "isReady"));
    }

    @Test
    public void aNameThatIsNoNumberLogsInThroughTheClientSessionTunnel() throws Exception {
        standin.ClientServer.start();
        MIDlet m = copy();
        AccountsTest.saveFromEditor(m, "bob@local", "bob1", 0);
        Object client = call(m, "unnamed.Registry", "getContactList");
        assertTrue(until(() -> (Boolean) invoke(client, "isReady")));
        // a second account, of kind 1, as the editor's submit makes it (AccountStore.submit)
        Object record = invoke(call(m, "unnamed.AccountStore", "buildCode", 1, "bob@local"), "appendAsciiRaw", "Secret2");
        assertEquals(0, call(m, "unnamed.AccountStore", "submit", record));
        Object session = ready(call(m, "unnamed.Registry", "getContactList"));
        assertEquals("unnamed.ProtocolSession", session.getClass().getName());
        // The name is no number, yet the session ends with a numeric serverId.
        assertEquals(100002, field(session, "serverId"));
    }

    /** The texts of the popup on top, "" without one. */
    static String popup(MIDlet midlet) throws Exception {
        StringBuilder sb = new StringBuilder();
        texts(call(midlet, "unnamed.Screens", "current"), sb, 0);
        return sb.toString();
    }

    /** Collects the strings held by an element of the program, a few references deep. */
    private static void texts(Object o, StringBuilder sb, int depth) throws Exception {
        // Only strings are collected. Vectors and arrays are walked item by item.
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
                // Static and primitive fields hold no text of the element and are skipped.
                if (!java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    texts(f.get(o), sb, depth + 1);
                }
            }
        }
    }
}
