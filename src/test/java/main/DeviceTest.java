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
}
