package main;

import static main.MidletTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The XMPP accounts (ChatSession, kind 2; the preset MenuController account, kind 4) of the program
 * started through main.Midlet, against the XMPP and DNS stand-ins. Two users talk through two
 * accounts of one copy (a second host in one JVM would end the first).
 */
public class XmppTest {

    /**
     * The domain of the preset kind-4 account, read from the program's string table.
     */
    static String preset;

    @BeforeClass
    public static void standIns() {
        // The table must be loaded before getString is called.
        standin.Table.load();
        preset = unnamed.Registry.getString(1055842);
        // Users must be set before the server starts. Each entry is jid:password:name, and entries
        // are separated by ';'.
        System.setProperty("xmpp.users", "alice@chat.test:secret:Alice Archer;erin@chat.test:secret:Erin;"
                + "gina@chat.test:secret:Gina;carol@plain.test:secret:Carol;dave@" + preset + ":secret:Dave Dunn;"
                + "frank@" + preset + ":secret:Frank;henry@" + preset + ":secret:Henry;ivy@chat.test:secret:Ivy;jack@" + preset + ":secret:Jack");
        standin.XmppServer.start();
    }

    static MIDlet start() throws Throwable {
        return MidletTest.startFresh();
    }

    /** A new account of the kind through the program's account creation (AccountStore.submit), which starts it. */
    static Object login(MIDlet midlet, int kind, String login, String password) throws Throwable {
        // submit starts the new account, and the registry's contact list is then that account.
        Object record = call(midlet, "unnamed.AccountStore", "buildCode", kind, login);
        run(record, "appendAsciiRaw", password);
        call(midlet, "unnamed.AccountStore", "submit", record);
        return call(midlet, "unnamed.Registry", "getContactList");
    }

    /** Calls a public method by name and argument count, through a method handle (a repeated
     * Method.invoke defines an accessor class in the program's class loader, which the host refuses). */
    static Object run(Object target, String name, Object... args) throws Throwable {
        // A Class target means its static methods. getMethods covers only public methods,
        // inherited ones included.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                MethodHandle h = MethodHandles.lookup().unreflect(m);
                // The first public method with this name and argument count is used. Instance
                // methods are bound to the target first.
                return (Modifier.isStatic(m.getModifiers()) ? h : h.bindTo(target)).invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object call(MIDlet midlet, String type, String name, Object... args) throws Throwable {
        // The class is loaded through the midlet's loader so the program's own copy of it is used.
        return run(midlet.getClass().getClassLoader().loadClass(type), name, args);
    }


    static boolean waitFor(Object o, String name, Object value) throws Exception {
        // 150 tries 100 ms apart, about 15 s. value must be of the field's boxed type, or equals
        // never holds.
        for (int i = 0; i < 150 && !value.equals(field(o, name)); i++) {
            Thread.sleep(100);
        }
        return value.equals(field(o, name));
    }

    /** The session's contact, looked up afresh (a roster push replaces it), once it has the state. */
    static Object contact(Object session, String jid, int state) throws Throwable {
        for (int i = 0; i < 150; i++) {
            // The contact is looked up each time because a roster push replaces the object.
            Object e = run(session, "getContact", jid);
            // A state below 0 accepts any state. null is returned after about 15 s.
            if (e != null && (state < 0 || (Integer) field(e, "state") == state)) {
                return e;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** a asks b to subscribe, b accepts and asks back, a accepts: both see the other online. */
    static void befriend(Object a, String aJid, Object b, String bJid) throws Throwable {
        // The order matters: the request, b accepting it, then a accepting b's request back. Only
        // then do both reach state 1.
        run(a, "sendCommand", bJid, 0);
        assertEquals(0, run(contact(b, aJid, -1), "applyMode", 0));
        assertEquals(0, run(contact(a, bJid, -1), "applyMode", 0));
        assertNotNull(contact(a, bJid, 1));
        assertNotNull(contact(b, aJid, 1));
    }

    @Test
    public void findsTheServerLogsInAndTalksToAnotherUser() throws Throwable {
        MIDlet midlet = start();
        // compression on (setting 297): both log in through the compressed stream
        call(midlet, "unnamed.Registry", "setInt", 297, 1);
        // kind 2, no host stored: the service lookup finds the server (digest login)
        Object alice = login(midlet, 2, "alice@chat.test", "secret");
        assertTrue(waitFor(alice, "state", 100));
        // The port comes from the service lookup, since no host is stored.
        assertEquals(standin.XmppServer.PORT, field(alice, "port"));
        assertNotNull(field(alice, "encoder"));
        // the preset kind 4 with its own mechanism
        Object dave = login(midlet, 4, "dave", "secret");
        assertTrue(waitFor(dave, "state", 100));
        String daveJid = "dave@" + preset;

        befriend(alice, "alice@chat.test", dave, daveJid);
    }

    /**
     * Jobs 10 and 6 from the screens: alice (kind 2, the editor) and dave (the preset account's form)
     * start as contacts and show online on the page; a message each way from the chat editor; the entry
     * menu's info row shows dave's picture and name.
     */
    @Test
    public void thePresetAccountChatsAndContactInfoShowsTheNameFromTheScreens() throws Throwable {
        MIDlet midlet = start();
        AccountsTest.saveFromEditor(midlet, "alice@chat.test", "secret", 2, 0);
        Object alice = call(midlet, "unnamed.Registry", "getContactList");
        AccountsTest.choose(midlet, 36);
        AccountsTest.type(midlet, "dave");
        AccountsTest.down(midlet, 1);
        AccountsTest.type(midlet, "secret");
        AccountsTest.down(midlet, 1);
        MidletTest.press(midlet, javax.microedition.lcdui.Canvas.FIRE);
        Object dave = call(midlet, "unnamed.Registry", "getContactList");
        String daveJid = "dave@" + preset;
        assertNotNull(contact(alice, daveJid, 1));
        assertNotNull(contact(dave, "alice@chat.test", 1));

        AccountsTest.choose(midlet, 370);
        // Each received message is expected to raise contactCount by one.
        int count = (Integer) field(alice, "contactCount");
        focus(midlet, contact(dave, "alice@chat.test", 1));
        ProtocolSessionTest.say(midlet, "hello alice");
        assertTrue(waitFor(alice, "contactCount", count + 1));
        count = (Integer) field(dave, "contactCount");
        focus(midlet, contact(alice, daveJid, 1));
        ProtocolSessionTest.say(midlet, "hi dave");
        assertTrue(waitFor(dave, "contactCount", count + 1));

        // dave, the current account, goes away from the status menu (its row 640, 4): alice sees it
        ProtocolSessionTest.status(midlet, 4);
        // Going away must show at alice as state 4.
        assertNotNull(contact(alice, daveJid, 4));
        AccountsTest.choose(midlet, 370);
        focus(midlet, contact(alice, daveJid, -1));

        key(midlet, javax.microedition.lcdui.Canvas.KEY_POUND);
        AccountsTest.choose(midlet, 85);
        assertTrue(ProtocolSessionTest.until(() -> MidletTest.screenId(midlet) == 3898));
        assertTrue(ProtocolSessionTest.popup(midlet).contains("Dave Dunn"));
    }

    @Test
    public void rosterEditsReachTheServerAndStayAfterLoggingInAgain() throws Throwable {
        MIDlet midlet = start();
        Object erin = login(midlet, 2, "erin@chat.test", "secret");
        assertTrue(waitFor(erin, "state", 100));
        Object frank = login(midlet, 4, "frank", "secret");
        assertTrue(waitFor(frank, "state", 100));
        String frankJid = "frank@" + preset;
        befriend(erin, "erin@chat.test", frank, frankJid);

        // rename, then move to a new group
        assertEquals(0, run(contact(erin, frankJid, 1), "submitEdit", (Object) new Object[] { "Franky" }));
        Object franky = null;
        // franky is looked up again on every pass so that it holds the latest contact object.
        for (int i = 0; i < 100 && !"Franky".equals(run(franky = contact(erin, frankJid, -1), "getName")); i++) {
            Thread.sleep(100);
        }
        assertEquals(0, run(erin, "validateName", "Friends"));
        // The new group is taken to be the last one in groups.
        Object friends = ((Vector) field(erin, "groups")).lastElement();
        assertEquals(0, run(franky, "moveToGroup", friends));
        for (int i = 0; i < 100 && run(erin, "findGroup", contact(erin, frankJid, -1)) != friends; i++) {
            Thread.sleep(100);
        }

        // logged in again (straight to the host the lookup found), the roster shows both changes
        relogin(erin);
        franky = contact(erin, frankJid, -1);
        assertEquals("Franky", run(franky, "getName"));
        assertEquals("Friends", field(run(erin, "findGroup", franky), "alias"));

        // deleted, and still gone after logging in again
        assertEquals(0, run(franky, "requestRemove"));
        for (int i = 0; i < 100 && run(erin, "getContact", frankJid) != null; i++) {
            Thread.sleep(100);
        }
        relogin(erin);
        assertNull(run(erin, "getContact", frankJid));
    }

    /** A child of the asked tag with no attributes (a plain text element) has no name: the lookup passes it by. */
    @Test
    public void namedChildLookupPassesAChildWithoutAttributes() {
        // The text element is added after the named child and carries the same tag; the lookup
        // must still return the named child.
        unnamed.XmlNode iq = unnamed.XmlNode.fromCode(138027);
        unnamed.XmlNode query = iq.addNamedChild(331000, 1055524);
        iq.addTextElement(unnamed.Registry.getString(331000), "x");
        assertSame(query, iq.findChildByTagAndName(331000, 1055524));
    }

    /** The focus of the current screen moved down to the row holding the entry. */
    static void focus(MIDlet midlet, Object entry) throws Throwable {
        for (int i = 0; i < 20 && focused(midlet) != entry; i++) {
            MidletTest.press(midlet, javax.microedition.lcdui.Canvas.DOWN);
        }
        assertEquals(entry, focused(midlet));
    }

    static Object focused(MIDlet midlet) throws Throwable {
        Object item = run(call(midlet, "unnamed.Screens", "current"), "getFocusedItem");
        return item == null ? null : field(item, "data");
    }

    /**
     * From the screens: jack's request shows on the contact page 2590 and '#' opens its menu 3723,
     * whose first row (714) adds him to ivy's roster and subscribes both ways; his message then
     * shows in the chat his row opens.
     */
    @Test
    public void aRequestIsAcceptedFromTheEntryMenuAndTheChatShowsTheMessage() throws Throwable {
        MIDlet midlet = start();
        Object jack = login(midlet, 4, "jack", "secret");
        assertTrue(waitFor(jack, "state", 100));
        Object ivy = login(midlet, 2, "ivy@chat.test", "secret");
        assertTrue(waitFor(ivy, "state", 100));
        String jackJid = "jack@" + preset;
        run(jack, "sendCommand", "ivy@chat.test", 0);
        Object asking = contact(ivy, jackJid, -1);

        AccountsTest.choose(midlet, 370);
        assertEquals(2590, MidletTest.screenId(midlet));
        focus(midlet, asking);
        key(midlet, javax.microedition.lcdui.Canvas.KEY_POUND);
        assertEquals(3723, MidletTest.screenId(midlet));
        MidletTest.press(midlet, javax.microedition.lcdui.Canvas.FIRE);
        assertEquals(2590, MidletTest.screenId(midlet));
        // ivy asks back; jack accepts too, and both are online
        for (int i = 0; i < 100 && !(Boolean) field(contact(jack, "ivy@chat.test", -1), "pending"); i++) {
            Thread.sleep(100);
        }
        assertEquals(0, run(contact(jack, "ivy@chat.test", -1), "applyMode", 0));
        assertNotNull(contact(jack, "ivy@chat.test", 1));
        assertNotNull(contact(ivy, jackJid, 1));

        int count = (Integer) field(ivy, "contactCount");
        assertEquals(0, run(contact(jack, "ivy@chat.test", 1), "sendMessage", "hello ivy"));
        assertTrue(waitFor(ivy, "contactCount", count + 1));
        focus(midlet, contact(ivy, jackJid, -1));
        MidletTest.press(midlet, javax.microedition.lcdui.Canvas.FIRE);
        assertEquals(2610, MidletTest.screenId(midlet));
        StringBuilder texts = new StringBuilder();
        for (Object item : (Vector) field(call(midlet, "unnamed.Screens", "current"), "items")) {
            // Each row's items are flattened with deepToString, so nested arrays are searched too.
            texts.append(java.util.Arrays.deepToString(((Vector) field(item, "items")).toArray()));
        }
        assertTrue(texts.toString(), texts.toString().contains("hello ivy"));
    }

    static void key(MIDlet midlet, int code) throws Throwable {
        Object canvas = call(midlet, "unnamed.Registry", "getMainCanvas");
        Method keyPressed = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("keyPressed", int.class);
        keyPressed.setAccessible(true);
        keyPressed.invoke(canvas, code);
        Thread.sleep(400);
    }

    static void relogin(Object session) throws Throwable {
        run(session, "setMode", 5);
        // Mode 5 takes the session to state 0. Status 1 then logs it in again.
        assertTrue(waitFor(session, "state", 0));
        run(session, "setStatus", 1);
        assertTrue(waitFor(session, "state", 100));
    }

    /** Failed login: a capitalised password is tried again lower-cased at the first letter; a wrong one ends offline. */
    @Test
    public void failedLoginRetriesOnceThenStopsOffline() throws Throwable {
        // Each login gets its own fresh copy.
        Object carol = login(start(), 2, "carol@plain.test", "Secret");
        assertTrue(waitFor(carol, "state", 100));
        Object wrong = login(start(), 2, "carol@plain.test", "wrong");
        assertTrue(waitFor(wrong, "state", 0));
    }

    /** An unknown service name: no record, so the domain itself at port 5222, which cannot be reached. */
    @Test
    public void unknownServiceNameFallsBackToTheDomainAndEndsOffline() throws Throwable {
        Object zed = login(start(), 2, "zed@nowhere.invalid", "secret");
        // The host falls back to the domain itself.
        assertTrue(waitFor(zed, "host", "nowhere.invalid"));
        assertEquals(5222, field(zed, "port"));
        assertTrue(waitFor(zed, "state", 0));
    }

    /** A roster set the server refuses (removing a contact it does not hold) leaves the session online and the list as it was. */
    @Test
    public void refusedRosterSetLeavesTheSessionOnline() throws Throwable {
        MIDlet midlet = start();
        Object gina = login(midlet, 2, "gina@chat.test", "secret");
        assertTrue(waitFor(gina, "state", 100));
        Object henry = login(midlet, 4, "henry", "secret");
        assertTrue(waitFor(henry, "state", 100));
        // henry's request waits at gina as a contact not on her list; she deletes it
        run(henry, "sendCommand", "gina@chat.test", 0);
        assertEquals(0, run(contact(gina, "henry@" + preset, -1), "requestRemove"));
        // A refusal leaves no field to poll, so the test waits a fixed 2 s.
        Thread.sleep(2000);
        assertEquals(100, field(gina, "state"));
        // no push took it off: the request still waits in her list
        assertNotNull(run(gina, "getContact", "henry@" + preset));
    }
}
