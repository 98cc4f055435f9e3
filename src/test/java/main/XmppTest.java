package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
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

    @BeforeClass
    public static void standIns() {
        standin.Table.load();
        System.setProperty("xmpp.users", "alice@chat.test:secret:Alice Archer;bob@chat.test:secret:Bob Baker;"
                + "erin@chat.test:secret:Erin;frank@chat.test:secret:Frank;gina@chat.test:secret:Gina;carol@plain.test:secret:Carol;"
                + "dave@" + unnamed.Registry.getString(1055842) + ":secret:Dave");
        standin.XmppServer.start();
    }

    static MIDlet start() throws Throwable {
        MIDlet midlet = MidletTest.startFresh();
        // history kept per contact (setting 102: records; with 0 none can be written)
        call(midlet, "unnamed.Registry", "setInt", 102, 20);
        return midlet;
    }

    /** An account in the copy's account list, its host stored or not, asked to go online. */
    static Object login(MIDlet midlet, String type, String name, String password, String host) throws Throwable {
        Object session = midlet.getClass().getClassLoader().loadClass(type)
                .getConstructor(int.class, String.class, String.class).newInstance(1, name, password);
        if (host != null) {
            session.getClass().getField("host").set(session, host);
            session.getClass().getField("port").setInt(session, standin.XmppServer.PORT);
        }
        ((Vector) call(midlet, "unnamed.Codec", "accounts")).addElement(session);
        run(session, "setStatus", 1);
        return session;
    }

    /** Calls a public method by name and argument count, through a method handle (a repeated
     * Method.invoke defines an accessor class in the program's class loader, which the host refuses). */
    static Object run(Object target, String name, Object... args) throws Throwable {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                MethodHandle h = MethodHandles.lookup().unreflect(m);
                return (Modifier.isStatic(m.getModifiers()) ? h : h.bindTo(target)).invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object call(MIDlet midlet, String type, String name, Object... args) throws Throwable {
        return run(midlet.getClass().getClassLoader().loadClass(type), name, args);
    }

    static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass();; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            }
        }
    }

    static boolean waitFor(Object o, String name, Object value) throws Exception {
        for (int i = 0; i < 150 && !value.equals(field(o, name)); i++) {
            Thread.sleep(100);
        }
        return value.equals(field(o, name));
    }

    /** The session's contact, looked up afresh (a roster push replaces it), once it has the state. */
    static Object contact(Object session, String jid, int state) throws Throwable {
        for (int i = 0; i < 150; i++) {
            Object e = run(session, "getContact", jid);
            if (e != null && (state < 0 || (Integer) field(e, "state") == state)) {
                return e;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** a asks b to subscribe, b accepts and asks back, a accepts: both see the other online. */
    static void befriend(Object a, String aJid, Object b, String bJid) throws Throwable {
        run(a, "sendCommand", bJid, 0);
        assertEquals(0, run(contact(b, aJid, -1), "applyMode", 0));
        assertEquals(0, run(contact(a, bJid, -1), "applyMode", 0));
        assertNotNull(contact(a, bJid, 1));
        assertNotNull(contact(b, aJid, 1));
    }

    @Test
    public void findsTheServerLogsInAndTalksToAnotherUser() throws Throwable {
        MIDlet midlet = start();
        // no host stored: the service lookup finds the server (digest login)
        Object alice = login(midlet, "unnamed.ChatSession", "alice@chat.test", "secret", null);
        assertTrue(waitFor(alice, "state", 100));
        assertEquals(standin.XmppServer.PORT, field(alice, "port"));
        // host stored: straight to the server, through the compressed stream
        call(midlet, "unnamed.Registry", "setInt", 297, 1);
        Object bob = login(midlet, "unnamed.ChatSession", "bob@chat.test", "secret", "127.0.0.1");
        assertTrue(waitFor(bob, "state", 100));
        assertNotNull(field(bob, "encoder"));

        befriend(alice, "alice@chat.test", bob, "bob@chat.test");

        // a message each way
        int count = (Integer) field(bob, "contactCount");
        assertEquals(0, run(contact(alice, "bob@chat.test", 1), "rename", "hello bob"));
        assertTrue(waitFor(bob, "contactCount", count + 1));
        count = (Integer) field(alice, "contactCount");
        assertEquals(0, run(contact(bob, "alice@chat.test", 1), "rename", "hello alice"));
        assertTrue(waitFor(alice, "contactCount", count + 1));

        // alice is away (mode 4): bob sees it
        run(alice, "setMode", 1);
        assertNotNull(contact(bob, "alice@chat.test", 4));

        // bob reads alice's contact info: her name and picture
        assertEquals(0, run(contact(bob, "alice@chat.test", 4), "delete"));
        Object info = null;
        for (int i = 0; i < 100 && (info = call(midlet, "unnamed.Registry", "getSlot", 1313)) == null; i++) {
            Thread.sleep(100);
        }
        assertTrue(String.valueOf(((java.util.Hashtable) info).get(36)).contains("Alice Archer"));
        assertNotNull(((java.util.Hashtable) info).get(25));
    }

    @Test
    public void rosterEditsReachTheServerAndStayAfterLoggingInAgain() throws Throwable {
        MIDlet midlet = start();
        Object erin = login(midlet, "unnamed.ChatSession", "erin@chat.test", "secret", "127.0.0.1");
        Object frank = login(midlet, "unnamed.ChatSession", "frank@chat.test", "secret", "127.0.0.1");
        assertTrue(waitFor(erin, "state", 100) && waitFor(frank, "state", 100));
        befriend(erin, "erin@chat.test", frank, "frank@chat.test");

        // rename, then move to a new group
        assertEquals(0, run(contact(erin, "frank@chat.test", 1), "executeWith", (Object) new Object[] { "Franky" }));
        assertEquals(0, run(erin, "validateName", "Friends"));
        Object friends = ((Vector) field(erin, "groups")).lastElement();
        Object franky = null;
        for (int i = 0; i < 100 && !"Franky".equals(run(franky = contact(erin, "frank@chat.test", -1), "getName")); i++) {
            Thread.sleep(100);
        }
        assertEquals(0, run(franky, "submit", friends));
        for (int i = 0; i < 100 && run(erin, "findGroup", contact(erin, "frank@chat.test", -1)) == friends; i++) {
            Thread.sleep(100);
        }

        // logged in again, erin's roster shows both changes
        run(erin, "setMode", 5);
        assertTrue(waitFor(erin, "state", 0));
        run(erin, "setStatus", 1);
        assertTrue(waitFor(erin, "state", 100));
        franky = contact(erin, "frank@chat.test", -1);
        assertEquals("Franky", run(franky, "getName"));
        assertEquals("Friends", field(run(erin, "findGroup", franky), "alias"));

        // deleted, and still gone after logging in again
        assertEquals(0, run(franky, "getCount"));
        for (int i = 0; i < 100 && run(erin, "getContact", "frank@chat.test") != null; i++) {
            Thread.sleep(100);
        }
        run(erin, "setMode", 5);
        assertTrue(waitFor(erin, "state", 0));
        run(erin, "setStatus", 1);
        assertTrue(waitFor(erin, "state", 100));
        assertNull(run(erin, "getContact", "frank@chat.test"));
    }

    @Test
    public void presetAccountLogsInWithItsOwnMechanism() throws Throwable {
        MIDlet midlet = start();
        Object dave = login(midlet, "unnamed.MenuController", "dave", "secret", null);
        assertTrue(waitFor(dave, "state", 100));
    }

    /** Failed login: a capitalised password is tried again lower-cased at the first letter; a wrong one ends offline. */
    @Test
    public void failedLoginRetriesOnceThenStopsOffline() throws Throwable {
        MIDlet midlet = start();
        Object carol = login(midlet, "unnamed.ChatSession", "carol@plain.test", "Secret", "127.0.0.1");
        assertTrue(waitFor(carol, "state", 100));
        Object wrong = login(midlet, "unnamed.ChatSession", "carol@plain.test", "wrong", "127.0.0.1");
        Thread.sleep(3000);
        assertEquals(0, field(wrong, "state"));
    }

    /** An unknown service name: no record, so the domain itself at port 5222, which cannot be reached. */
    @Test
    public void unknownServiceNameFallsBackToTheDomainAndEndsOffline() throws Throwable {
        MIDlet midlet = start();
        Object zed = login(midlet, "unnamed.ChatSession", "zed@nowhere.invalid", "secret", null);
        assertTrue(waitFor(zed, "host", "nowhere.invalid"));
        assertEquals(5222, field(zed, "port"));
        assertTrue(waitFor(zed, "state", 0));
    }

    /** A roster set the server refuses (removing a contact it does not hold) leaves the session online. */
    @Test
    public void refusedRosterSetLeavesTheSessionOnline() throws Throwable {
        MIDlet midlet = start();
        Object gina = login(midlet, "unnamed.ChatSession", "gina@chat.test", "secret", "127.0.0.1");
        Object carol = login(midlet, "unnamed.ChatSession", "carol@plain.test", "secret", "127.0.0.1");
        assertTrue(waitFor(gina, "state", 100) && waitFor(carol, "state", 100));
        // carol's request waits at gina as a contact not on gina's list; gina deletes it
        run(carol, "sendCommand", "gina@chat.test", 0);
        assertEquals(0, run(contact(gina, "carol@plain.test", -1), "getCount"));
        Thread.sleep(2000);
        assertEquals(100, field(gina, "state"));
    }
}
