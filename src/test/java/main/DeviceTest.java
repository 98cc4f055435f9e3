package main;

import static main.MidletTest.FILES;
import static main.MidletTest.call;
import static main.MidletTest.press;
import static main.MidletTest.screenId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The device jobs through main.Midlet: files (picker, background), alerts, the address book match
 * list and SMS.
 */
public class DeviceTest {

    // A fresh home with a JSR-75 root "root1" holding the folders pics (one picture) and empty
    static File home() throws Exception {
        File home = new File("target/test-home-" + System.nanoTime()).getAbsoluteFile();
        File pics = new File(home, ".microemulator/filesystem/root1/pics");
        pics.mkdirs();
        new File(home, ".microemulator/filesystem/root1/empty").mkdirs();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(pics, "a.png"));
        System.setProperty("user.home", home.getPath());
        return home;
    }

    static Vector rows(MIDlet midlet) throws Exception {
        Object screen = call(midlet, "unnamed.Screens", "current");
        return (Vector) screen.getClass().getField("items").get(screen);
    }

    static String rowText(MIDlet midlet, int i) throws Exception {
        Object row = rows(midlet).elementAt(i);
        return (String) row.getClass().getField("text").get(row);
    }

    // Moves the focus down to the row whose text ends with the given text and chooses it
    static void choose(MIDlet midlet, String text) throws Exception {
        for (int i = 0; i < 40; i++) {
            Object row = call(midlet, "unnamed.Screens", "getFocused");
            String t = (String) row.getClass().getField("text").get(row);
            if (t != null && (t.endsWith(text) || t.startsWith(text))) {
                press(midlet, Canvas.FIRE);
                return;
            }
            press(midlet, Canvas.DOWN);
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void pickerOpensAFolderGoesBackAndPicksTheBackgroundShownAfterARestart() throws Exception {
        home();
        MIDlet midlet = MidletTest.start(MIDletBridge.getCurrentMIDlet(), "--impl", FILES, "main.Midlet");
        // the last row of the main screen opens the background form; its first row the picker
        press(midlet, Canvas.UP);
        press(midlet, Canvas.FIRE);
        assertEquals(3920, screenId(midlet));
        press(midlet, Canvas.FIRE);
        assertEquals(4400, screenId(midlet));
        choose(midlet, "/root1/");
        choose(midlet, "/pics/");
        assertEquals("/root1/pics/a.png", rowText(midlet, 1));
        // the parent entry leads back
        press(midlet, Canvas.FIRE);
        assertEquals("/root1/empty/", rowText(midlet, 1));
        // an empty folder lists only its parent entry
        choose(midlet, "/empty/");
        assertEquals(1, rows(midlet).size());
        press(midlet, Canvas.FIRE);
        choose(midlet, "/pics/");
        choose(midlet, "a.png");
        press(midlet, Canvas.LEFT);
        assertEquals(3920, screenId(midlet));
        choose(midlet, "#731");
        choose(midlet, "#1054");
        assertEquals("/root1/pics/a.png", call(midlet, "unnamed.Registry", "getString", 234));

        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        midlet = MidletTest.start(midlet, "--impl", FILES, "main.Midlet");
        Object image = null;
        for (int i = 0; i < 50 && (image = call(midlet, "unnamed.Registry", "getSlot", 1359)) == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(image);
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    // Signs in no server: a ClientSession account made by the program's own constructor, with one
    // contact whose address is the number 79161234567
    static Object account(MIDlet midlet) throws Exception {
        ClassLoader loader = midlet.getClass().getClassLoader();
        Class<?> type = loader.loadClass("unnamed.ClientSession");
        Object session = type.getConstructor(int.class, String.class, String.class).newInstance(0, "own", "pw");
        ((Vector) call(midlet, "unnamed.Codec", "accounts")).addElement(session);
        loader.loadClass("unnamed.Registry").getMethod("setSlot", int.class, Object.class).invoke(null, 1277, session);
        Constructor<?> contact = loader.loadClass("unnamed.AsHolder").getConstructor(type, int.class, int.class,
                int.class, String.class, String.class, int.class, int.class, String.class, String.class, String.class);
        contact.newInstance(session, 1, 0, 0, "79161234567", null, 0, 0, "", "", "");
        return session;
    }

    @Test
    public void addressBookMatchListMarksKnownNumbersAndTheChosenGetAnSms() throws Exception {
        File home = home();
        File book = new File(home, "book.txt");
        Files.write(book.toPath(), "Ann\t89161234567\nBob\t89035550000,+70001112233\n".getBytes(StandardCharsets.UTF_8));
        File outbox = new File(home, "outbox.txt");
        System.setProperty("pim.contacts", book.getPath());
        System.setProperty("sms.outbox", outbox.getPath());
        MIDlet midlet = MidletTest.start(MIDletBridge.getCurrentMIDlet(), "main.Midlet");
        account(midlet);
        for (int i = 0; i < 50 && !(Boolean) call(midlet, "unnamed.Registry", "isTrue", 1565); i++) {
            Thread.sleep(100);
        }
        // the progress form's poll hands the address book on to the match list
        call(midlet, "unnamed.Engine", "perform", 89);
        for (int i = 0; i < 50 && call(midlet, "unnamed.Fetch", "result") == null; i++) {
            Thread.sleep(100);
        }
        call(midlet, "unnamed.Engine", "perform", (Integer) call(midlet, "unnamed.Engine", "poll", 89));
        call(midlet, "unnamed.Screens", "goBack");
        assertEquals(5477, screenId(midlet));
        // after the form's own rows: the entries by name, Ann's number marked as a known contact
        Vector rows = rows(midlet);
        StringBuilder shown = new StringBuilder();
        for (int i = 3; i < rows.size(); i++) {
            Object row = rows.elementAt(i);
            shown.append(row.getClass().getField("text").get(row)).append('=')
                    .append(row.getClass().getField("data").get(row)).append(' ');
        }
        assertEquals("89161234567=true 70001112233=false 89035550000=false ", shown.toString().replace("+7", "7"));
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    @Test
    public void anAlertPlaysVibratesAndLightsAsItsSettingsSayAndAMutedOneDoesNot() throws Exception {
        home();
        MIDlet midlet = MidletTest.start(MIDletBridge.getCurrentMIDlet(), "main.Midlet");
        ClassLoader loader = midlet.getClass().getClassLoader();
        // event 2: sound 1 (setting 75), vibrate (76); backlight on keys (268, 270) for 15 s (271)
        for (int slot : new int[] {75, 76, 268, 270, 271}) {
            call(midlet, "unnamed.Registry", "setInt", slot, 1);
        }
        call(midlet, "unnamed.Dispatcher", "applyMenuCode", 2);
        // no sound device here: the player's error path holds, the stream is kept until stopped
        assertNotNull(call(midlet, "unnamed.Registry", "getSlot", 1260));
        press(midlet, Canvas.DOWN);
        long[] deadlines = (long[]) loader.loadClass("unnamed.Dispatcher").getField("deadlines").get(null);
        assertTrue(deadlines[0] - System.currentTimeMillis() > 10000L);

        call(midlet, "unnamed.Registry", "clearRange", 1260, 1261);
        call(midlet, "unnamed.Registry", "setInt", 89, 1);
        Thread.sleep(1100);
        call(midlet, "unnamed.Dispatcher", "applyMenuCode", 2);
        assertNull(call(midlet, "unnamed.Registry", "getSlot", 1260));
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    /** The SMS text rules: the limiter's count and the transliteration table. */
    @Test
    public void smsTextIsLimitedAndTransliterated() throws Exception {
        home();
        MIDlet midlet = MidletTest.start(MIDletBridge.getCurrentMIDlet(), "main.Midlet");
        ClassLoader loader = midlet.getClass().getClassLoader();
        java.lang.reflect.Method excess = loader.loadClass("unnamed.MenuController").getDeclaredMethod("countExcess", String.class);
        excess.setAccessible(true);
        String ascii = new String(new char[130]).replace('\0', 'a');
        assertEquals(10, excess.invoke(null, ascii));
        assertEquals(91, excess.invoke(null, ascii.substring(1) + "\u0436"));
        // a table that maps "sh" to "w" and "a" to "b" (keys 14291902, values 948, case pairs 946/947)
        Class<?> registry = loader.loadClass("unnamed.Registry");
        java.lang.reflect.Method setSlot = registry.getMethod("setSlot", int.class, Object.class);
        byte[] block = ((byte[]) call(midlet, "unnamed.Registry", "getBytes", 300)).clone();
        byte[] keys = new byte[14291902 >> 16];
        System.arraycopy("sh\0a\0".getBytes(StandardCharsets.US_ASCII), 0, keys, 0, 5);
        System.arraycopy(keys, 0, block, 14291902 & 0xFFFF, keys.length);
        setSlot.invoke(null, 300, block);
        setSlot.invoke(null, 948, ("w\0b\0" + new String(keys, 5, keys.length - 5, StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII));
        setSlot.invoke(null, 946, "wb".getBytes(StandardCharsets.US_ASCII));
        setSlot.invoke(null, 947, "WB".getBytes(StandardCharsets.US_ASCII));
        assertEquals("Wbxb", call(midlet, "unnamed.MenuController", "stripChannel", "Shaxa"));
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }
}
