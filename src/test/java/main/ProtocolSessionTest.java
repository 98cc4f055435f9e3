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

    @Test
    public void logsInAndLoadsTheList() throws Exception {
        MIDlet midlet = MidletTest.startFresh();
        Object session = login(midlet, "100001", "Secret1");
        assertTrue(waitState(session, 100));
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }
}
