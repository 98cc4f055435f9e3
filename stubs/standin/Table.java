/*
 * Stand-in support, not part of the program: loads the program's own constant table into
 * Registry in a plain JVM, so that the server stand-ins take every tag, path and field name from
 * the same table through the program's classes. Registry.init needs the MIDlet host (Display,
 * record stores); this runs only the constant part of it.
 */
package standin;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import unnamed.AppCommands;
import unnamed.BufferPool;
import unnamed.PacketBuffer;
import unnamed.Registry;

public final class Table {

    private static boolean loaded;

    public static synchronized void load() {
        if (loaded) {
            return;
        }
        try {
            AppCommands.initCaches();
            BufferPool.initPools();
            set("nullMarker", BufferPool.buildLongName(1819047278L));
            set("strings", new String[0]);
            set("rawBytes", new byte[0]);
            set("overrideSlots", new Object[300]);
            set("slots", new Object[1420]);
            set("intSlots", new int[4179]);
            InputStream in = Table.class.getResourceAsStream(BufferPool.buildLongName(1734763311L));
            Constructor<PacketBuffer> read = PacketBuffer.class.getDeclaredConstructor(InputStream.class, int.class);
            read.setAccessible(true);
            Method load = Registry.class.getDeclaredMethod("loadConstants", PacketBuffer.class);
            load.setAccessible(true);
            load.invoke(null, read.newInstance(in, 60614));
            loaded = true;
        } catch (Exception e) {
            throw new IllegalStateException("constant table not loaded", e);
        }
    }

    private static void set(String name, Object value) throws Exception {
        Field field = Registry.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
