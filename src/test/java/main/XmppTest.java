package main;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Constructor;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class XmppTest {

    static Object account(MIDlet midlet, String type, String name, String password) throws Exception {
        Class<?> c = midlet.getClass().getClassLoader().loadClass(type);
        Constructor<?> k = c.getConstructor(int.class, String.class, String.class);
        Object session = k.newInstance(1, name, password);
        java.util.Vector v = (java.util.Vector) MidletTest.call(midlet, "unnamed.Codec", "accounts");
        v.addElement(session);
        return session;
    }

    static int field(Object o, String name) throws Exception {
        return o.getClass().getField(name).getInt(o);
    }

    @Test
    public void logsIn() throws Exception {
        standin.XmppServer.start();
        MIDlet midlet = MidletTest.startFresh();
        Object s = account(midlet, "unnamed.ChatSession", "alice@chat.test", "secret");
        s.getClass().getMethod("setStatus", int.class).invoke(s, 1);
        try { s.getClass().getMethod("onLoaded").invoke(s); } catch (Exception e) { e.getCause().printStackTrace(System.out); }
        System.out.println("after onLoaded " + field(s, "state"));
        try { for (java.lang.reflect.Method m : midlet.getClass().getClassLoader().loadClass("unnamed.MenuController").getMethods()) if (m.getName().equals("addSelected")) m.invoke(null, s); } catch (Exception e) { e.getCause().printStackTrace(System.out); }
        try { s.getClass().getMethod("onLoaded").invoke(s); } catch (Exception e) { e.getCause().printStackTrace(System.out); }
        try { Class<?> e = midlet.getClass().getClassLoader().loadClass("unnamed.Engine"); java.lang.reflect.Method t = e.getDeclaredMethod("tick"); t.setAccessible(true); t.invoke(null); } catch (Exception e) { e.getCause().printStackTrace(System.out); }
        System.out.println("after tick " + field(s, "state"));
        for (int i = 0; i < 100 && field(s, "state") != 100; i++) {
            Thread.sleep(100);
        }
        System.out.println("state " + field(s, "state") + " seq " + field(s, "sequence"));
        Object t = s.getClass().getField("pendingTask").get(s);
        if (t != null) { java.lang.reflect.Field f = t.getClass().getDeclaredField("failure"); f.setAccessible(true); System.out.println("task " + field(t, "state") + " " + f.get(t)); java.lang.reflect.Field u = t.getClass().getDeclaredField("url"); u.setAccessible(true); System.out.println("url " + u.get(t));}
        assertEquals(100, field(s, "state"));
    }
}
