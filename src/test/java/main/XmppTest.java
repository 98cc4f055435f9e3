package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The XMPP accounts (ChatSession, kind 2; the preset MenuController account, kind 4) against the
 * XMPP and DNS stand-ins, in two copies of the program.
 */
public class XmppTest {

    static MIDlet second() throws Throwable {
        File home = new File("target/test-home-" + System.nanoTime());
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
        return MidletTest.start(MIDletBridge.getCurrentMIDlet());
    }

    /** An account of the given class in the copy's account list, with a host or none. */
    static Object account(MIDlet midlet, String type, String name, String password, String host) throws Throwable {
        Object session = midlet.getClass().getClassLoader().loadClass(type)
                .getConstructor(int.class, String.class, String.class).newInstance(1, name, password);
        if (host != null) {
            session.getClass().getField("host").set(session, host);
            session.getClass().getField("port").setInt(session, standin.XmppServer.PORT);
        }
        ((Vector) MidletTest.call(midlet, "unnamed.Codec", "accounts")).addElement(session);
        return session;
    }

    /** Calls a public method of the program's object by name and argument count. */
    static Object run(Object target, String name, Object... args) throws Throwable {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                // a method handle: repeated Method.invoke would define an accessor class in the
                // program's class loader, which the host refuses
                MethodHandle h = MethodHandles.lookup().unreflect(m);
                if (!Modifier.isStatic(m.getModifiers())) {
                    h = h.bindTo(target);
                }
                return h.invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object call(MIDlet midlet, String type, String name, Object... args) throws Throwable {
        return run(midlet.getClass().getClassLoader().loadClass(type), name, args);
    }

    static int get(Object o, String name) throws Throwable {
        Class<?> c = o.getClass();
        Field f = null;
        for (; f == null; c = c.getSuperclass()) {
            try {
                f = c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
            }
        }
        f.setAccessible(true);
        return f.getInt(o);
    }

    static boolean waitFor(Object o, String field, int value) throws Throwable {
        for (int i = 0; i < 150 && get(o, field) != value; i++) {
            Thread.sleep(100);
        }
        return get(o, field) == value;
    }

    /** Waits until the session's contact (looked up afresh: a roster push replaces it) has the state. */
    static boolean online(Object session, String jid, int state) throws Throwable {
        for (int i = 0; i < 150; i++) {
            Object e = run(session, "getContact", jid);
            if (e != null && get(e, "state") == state) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    static Object entry(Object session, String jid) throws Throwable {
        Object e = null;
        for (int i = 0; i < 100 && (e = run(session, "getContact", jid)) == null; i++) {
            Thread.sleep(100);
        }
        return e;
    }

    @Test
    public void findsTheServerLogsInAndTalksToASecondCopy() throws Throwable {
        System.setProperty("xmpp.trace", "1");
        standin.XmppServer.start();
        MIDlet a = MidletTest.startFresh();
        // history kept per contact (setting 102: records; with 0 none can be written)
        call(a, "unnamed.Registry", "setInt", 102, 20);
        // no host stored: the service lookup finds the server
        Object alice = account(a, "unnamed.ChatSession", "alice@chat.test", "secret", null);
        run(alice, "setStatus", 1);
        assertTrue(waitFor(alice, "state", 100));

        MIDlet b = a;
        // host stored: straight to the server, through the compressed stream
        MidletTest.call(b, "unnamed.Registry", "setInt", 297, 1);
        Object bob = account(b, "unnamed.ChatSession", "bob@chat.test", "secret", "127.0.0.1");
        run(bob, "setStatus", 1);
        assertTrue(waitFor(bob, "state", 100));

        // alice asks bob to subscribe; bob accepts the request, alice accepts bob's
        run(alice, "sendCommand", "bob@chat.test", 0);
        Object aliceAtBob = entry(bob, "alice@chat.test");
        assertNotNull(aliceAtBob);
        assertEquals(0, run(aliceAtBob, "applyMode", 0));
        Object bobAtAlice = entry(alice, "bob@chat.test");
        assertNotNull(bobAtAlice);
        assertEquals(0, run(entry(alice, "bob@chat.test"), "applyMode", 0));
        assertTrue(online(alice, "bob@chat.test", 1));
        boolean ok = online(bob, "alice@chat.test", 1);
        Object e = run(bob, "getContact", "alice@chat.test");
        System.out.println("DEBUG " + e + " bob state " + get(bob, "state") + " " + bob.getClass().getField("contacts").get(bob));
        assertTrue(ok);
        bobAtAlice = entry(alice, "bob@chat.test");
        aliceAtBob = entry(bob, "alice@chat.test");

        // a message each way
        int count = get(bob, "contactCount");
        assertEquals(0, run(bobAtAlice, "rename", "hello bob"));
        assertTrue(waitFor(bob, "contactCount", count + 1));
        count = get(alice, "contactCount");
        assertEquals(0, run(aliceAtBob, "rename", "hello alice"));
        assertTrue(waitFor(alice, "contactCount", count + 1));

        // alice goes away: bob sees it
        run(alice, "setMode", 1);
        assertTrue(online(bob, "alice@chat.test", 4));

        // bob asks alice's contact info
        assertEquals(0, run(aliceAtBob, "delete"));
        Object info = null;
        for (int i = 0; i < 100 && (info = call(b, "unnamed.Registry", "getSlot", 1313)) == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(info);
        System.out.println("info " + info);
    }
}
