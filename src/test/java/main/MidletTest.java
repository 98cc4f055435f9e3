package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.RichElement;
import unnamed.ScrollMenu;

/**
 * Starts the program in its host, MicroEmulator (no window, record stores in files), through
 * main.Midlet, and works it with the keys a person presses.
 */
public class MidletTest {

    static MIDlet start(MIDlet previous) throws Exception {
        return start(previous, "main.Midlet");
    }

    /** Starts with host options before the MIDlet (file record stores; file:// is the stand-in in stubs/). */
    static MIDlet start(MIDlet previous, String... options) throws Exception {
        // "--rms file" always comes first, so record stores live in files under user.home and
        // survive a restart.
        String[] args = new String[options.length + 2];
        args[0] = "--rms";
        args[1] = "file";
        System.arraycopy(options, 0, args, 2, options.length);
        Headless.main(args);
        MIDlet midlet;
        // Waits up to 200 × 50 ms for a MIDlet other than previous that already shows a screen.
        // The call runs only once a new MIDlet exists.
        for (int i = 0; i < 200 && ((midlet = MIDletBridge.getCurrentMIDlet()) == null || midlet == previous
                || call(midlet, "unnamed.Screens", "current") == null); i++) {
            Thread.sleep(50);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        // Fails if no new instance came up within the wait.
        assertNotSame(previous, midlet);
        return midlet;
    }

    /** Calls a static method of the program, in the class loader the host gave it. */
    static Object call(MIDlet midlet, String type, String name, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            // An Integer argument matches an int parameter; every other argument matches only its
            // exact runtime class. getDeclaredMethod finds no method declared with a supertype,
            // another primitive or an inherited one. A null argument throws NullPointerException
            // here.
            types[i] = args[i] instanceof Integer ? int.class : args[i].getClass();
        }
        Method method = midlet.getClass().getClassLoader().loadClass(type).getDeclaredMethod(name, types);
        method.setAccessible(true);
        // Only static methods: the target is null.
        return method.invoke(null, args);
    }

    /** A field of the object or of a super class, whatever its access. */
    static Object field(Object o, String name) throws Exception {
        // If no class up to Object declares the name, the walk reaches null and throws
        // NullPointerException.
        for (Class<?> c = o.getClass();; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // a field of the super class
            }
        }
    }

    static int screenId(MIDlet midlet) throws Exception {
        Object screen = call(midlet, "unnamed.Screens", "current");
        // Needs a current screen with a public int baseIndex; with none the call throws.
        return screen.getClass().getField("baseIndex").getInt(screen);
    }

    /** Presses a key on the main canvas and waits for the program's loop to act on it. */
    static void press(MIDlet midlet, int gameAction) throws Exception {
        Canvas canvas = (Canvas) call(midlet, "unnamed.Registry", "getMainCanvas");
        // Taken from Canvas, but invoke dispatches to the program's override.
        Method keyPressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        keyPressed.setAccessible(true);
        // The canvas's own key code for the game action, so the program gets what its device would
        // send.
        keyPressed.invoke(canvas, canvas.getKeyCode(gameAction));
        Thread.sleep(300);
    }

    static MIDlet startFresh() throws Exception {
        // A fresh home, so no record store of an earlier run is read
        File home = new File("target/test-home-" + System.nanoTime());
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
        // the host keeps the folder it found first; make it look again
        Field meHome = org.microemu.app.Config.class.getDeclaredField("meHome");
        meHome.setAccessible(true);
        meHome.set(null, null);
        // The running MIDlet, if any, is passed so the wait skips it.
        return start(MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void startsOnTheMainScreenAndKeepsAChangedSettingAcrossARestart() throws Exception {
        MIDlet midlet = startFresh();
        assertEquals(2715, screenId(midlet));

        // The first row opens the sound and map settings; the third row there turns setting 230 on.
        press(midlet, Canvas.FIRE);
        assertEquals(1628, screenId(midlet));
        press(midlet, Canvas.DOWN);
        press(midlet, Canvas.DOWN);
        press(midlet, Canvas.FIRE);
        assertEquals(2715, screenId(midlet));
        assertEquals(1, call(midlet, "unnamed.Registry", "getInt", 230));

        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        // The setting comes back because the record stores are files under the same user.home.
        midlet = start(midlet);
        assertEquals(2715, screenId(midlet));
        assertEquals(1, call(midlet, "unnamed.Registry", "getInt", 230));
    }

    /** The built table reads back in every value form Registry.loadConstants knows. */
    @Test
    public void constantTableReadsBackEveryValueForm() throws Exception {
        MIDlet midlet = startFresh();
        // ints of one, two, three and four bytes, negative ones included
        assertEquals(13, call(midlet, "unnamed.Registry", "getInt", 246));
        assertEquals(1041, call(midlet, "unnamed.Registry", "getInt", 2715));
        assertEquals(0x6090E0, call(midlet, "unnamed.Registry", "getInt", 4986 + 25));
        assertEquals(-1, call(midlet, "unnamed.Registry", "getInt", 2715 + 7));
        // a text of length 0, a null slot, a blob with a two-byte length, a packed piece of slot 300
        assertEquals("", call(midlet, "unnamed.Registry", "getString", 1040));
        assertEquals(null, call(midlet, "unnamed.Registry", "getSlot", 1232));
        assertEquals(8000, ((byte[]) call(midlet, "unnamed.Registry", "getBytes", 300)).length);
        assertEquals("\n", call(midlet, "unnamed.Registry", "getString", 65585));
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    /** A popup shrinks to its rows: a rule row (screen field 11) takes no width of its own. */
    @Test
    public void popupWithARuleRowFitsToItsContent() {
        standin.Table.load();
        ScrollMenu popup = new ScrollMenu(0, 0, 200, 100, false)
                .addItem(RichElement.createNewline().addRepeated(1, 13)).fitToContent();
        assertEquals(8, popup.width);
    }

    /** A list view whose rows are all rules focuses none: no focused row, and the no-row value 200. */
    @Test
    public void listWithoutFocusableRowsHasNoFocusedValue() {
        standin.Table.load();
        ScrollMenu list = new ScrollMenu(0, 0, 200, 100, true).addItem(RichElement.createNewline().addRepeated(1, 13));
        assertNull(list.getFocusedItem());
        assertEquals(200, list.getFocusedValue());
    }
}
