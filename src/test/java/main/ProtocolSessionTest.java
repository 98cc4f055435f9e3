package main;

import static main.MidletTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import standin.FlapServer;

/**
 * The ProtocolSession account (FLAP/SNAC) against its server stand-in, started by the test.
 */
public class ProtocolSessionTest {

    @BeforeClass
    public static void server() {
        System.setProperty("flap.debug", "true");
        FlapServer.start();
    }

    static Object field(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    /** A kind-1 account in the program's account list, logging in. */
    static Object login(MIDlet midlet, String uin, String password) throws Exception {
        Object session = midlet.getClass().getClassLoader().loadClass("unnamed.ProtocolSession")
                .getConstructor(int.class, String.class, String.class).newInstance(7, uin, password);
        ((Vector) call(midlet, "unnamed.Codec", "accounts")).addElement(session);
        session.getClass().getMethod("start").invoke(session);
        return session;
    }

    static boolean waitState(Object session, int state) throws Exception {
        for (int i = 0; i < 100 && ((Integer) field(session, "state")).intValue() != state; i++) {
            Thread.sleep(100);
            Object t = field(session, "pendingTask");
            System.err.println("state " + field(session, "state") + " seq " + field(session, "sequence") + " task " + (t == null ? null : field(t, "state") + " " + field(t, "failure") + " " + field(t, "url")));
        }
        return ((Integer) field(session, "state")).intValue() == state;
    }

    static Object invoke(Object o, String name, Object... args) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static boolean until(java.util.concurrent.Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 60; i++) {
            if (c.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    static MIDlet second() throws Exception {
        java.io.File home = new java.io.File("target/test-home-" + System.nanoTime());
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
        // the host ends the current program when it starts another; this one keeps running
        MIDlet first = MIDletBridge.getCurrentMIDlet();
        MIDletBridge.setCurrentMIDlet(null);
        return MidletTest.start(first);
    }

    @Test
    public void twoUsers() throws Exception {
        MIDlet a = MidletTest.startFresh();
        final Object sa = login(a, "100001", "Secret1");
        assertTrue(waitState(sa, 100));
        MIDlet b = second();
        final Object sb = login(b, "100002", "Secret2");
        assertTrue(waitState(sb, 100));
        assertEquals(0, invoke(sa, "validateName", "Friends"));
        assertTrue(until(() -> ((Vector) field(sa, "groups")).size() == 1));
        Object group = ((Vector) field(sa, "groups")).elementAt(0);
        assertEquals(0, invoke(sa, "checkAddContact", "100002", "Bob", "let me add you", group, false));
        assertTrue(until(() -> invoke(sb, "getContact", "100001") != null));
        System.err.println("B got request");
        assertEquals(0, invoke(sb, "validateName", "Mates"));
        assertTrue(until(() -> ((Vector) field(sb, "groups")).size() == 1));
        Object groupB = ((Vector) field(sb, "groups")).elementAt(0);
        assertEquals(0, invoke(sb, "checkAddContact", "100001", "Alice", "ok", groupB, false));
        final Object bob = invoke(sa, "getContact", "100002");
        assertTrue(until(() -> !(Boolean) invoke(bob, "isReadable")));
        System.err.println("A sees Bob granted");
        assertTrue(until(() -> (Boolean) invoke(bob, "isOnline")));
        System.err.println("A sees Bob online");
        assertEquals(0, invoke(bob, "rename", "hello bob"));
        Thread.sleep(2000);
        System.err.println("B 1233 " + call(b, "unnamed.Registry", "getString", 1233));
    }

    @Test
    public void logsInAndLoadsTheList() throws Exception {
        MIDlet midlet = MidletTest.startFresh();
        Object session = login(midlet, "100001", "Secret1");
        assertTrue(waitState(session, 100));
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }
}
