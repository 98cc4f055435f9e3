package main;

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
        // The nanoTime suffix gives each test its own home, so files and record stores left by an
        // earlier test are never read.
        File home = new File("target/test-home-" + System.nanoTime()).getAbsoluteFile();
        File pics = new File(home, ".microemulator/filesystem/root1/pics");
        pics.mkdirs();
        new File(home, ".microemulator/filesystem/root1/empty").mkdirs();
        // The one picture is an 8x8 black PNG; any readable image is enough for the picker and the
        // background slot.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(pics, "a.png"));
        // The emulator's filesystem root and record stores are found under user.home, so this must
        // be set before the midlet starts.
        System.setProperty("user.home", home.getPath());
        // the host keeps the folder it found first (record stores too): make it look again
        java.lang.reflect.Field meHome = org.microemu.app.Config.class.getDeclaredField("meHome");
        meHome.setAccessible(true);
        meHome.set(null, null);
        return home;
    }

    /**
     * The rows of the current screen, read by reflection from its public "items" field.
     */
    static Vector rows(MIDlet midlet) throws Exception {
        Object screen = call(midlet, "unnamed.Screens", "current");
        return (Vector) screen.getClass().getField("items").get(screen);
    }

    static String rowText(MIDlet midlet, int i) throws Exception {
        Object row = rows(midlet).elementAt(i);
        return (String) row.getClass().getField("text").get(row);
    }

    // Moves the focus down to the row whose text ends (or starts) with the given text and chooses it
    static void choose(MIDlet midlet, String text) throws Exception {
        choose(midlet, text, Canvas.DOWN);
    }

    /**
     * The focused row is checked before any key press, so a row that already has focus is chosen
     * without moving. The first row whose text starts or ends with the given text wins, so that
     * text must be distinct. After 40 presses without a match the test fails.
     */
    static void choose(MIDlet midlet, String text, int key) throws Exception {
        for (int i = 0; i < 40; i++) {
            Object row = call(midlet, "unnamed.Screens", "getFocused");
            String t = (String) row.getClass().getField("text").get(row);
            // Rows without text are passed over.
            if (t != null && (t.endsWith(text) || t.startsWith(text))) {
                press(midlet, Canvas.FIRE);
                return;
            }
            press(midlet, key);
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void pickerOpensAFolderGoesBackAndPicksTheBackgroundShownAtOnceAndAfterARestart() throws Exception {
        home();
        MIDlet midlet = MidletTest.start(MIDletBridge.getCurrentMIDlet());
        // a row near the end of the main screen opens the background form; its first row the picker
        choose(midlet, "#736", Canvas.UP);
        assertEquals(3920, screenId(midlet));
        press(midlet, Canvas.FIRE);
        assertEquals(4400, screenId(midlet));
        choose(midlet, "/root1/");
        // the label names the folder shown
        assertEquals("/root1/", MidletTest.field(call(midlet, "unnamed.Screens", "current"), "title"));
        choose(midlet, "/pics/");
        // Row 0 of every folder listing is the parent entry, so the first file is row 1.
        assertEquals("/root1/pics/a.png", rowText(midlet, 1));
        // the parent entry leads back
        press(midlet, Canvas.FIRE);
        // Back in /root1/, row 1 is the empty folder.
        assertEquals("/root1/empty/", rowText(midlet, 1));
        // an empty folder lists only its parent entry
        choose(midlet, "/empty/");
        assertEquals(1, rows(midlet).size());
        // The focus is still on the only row, the parent entry, so this returns to /root1/.
        press(midlet, Canvas.FIRE);
        choose(midlet, "/pics/");
        // the picked file closes the picker
        choose(midlet, "a.png");
        assertEquals(3920, screenId(midlet));
        choose(midlet, "#731");
        choose(midlet, "#1054");
        // Setting 234 holds the path only after the form's rows #731 and #1054 have been chosen.
        assertEquals("/root1/pics/a.png", call(midlet, "unnamed.Registry", "getString", 234));
        // the picture shows at once; the picker opens again on the file's folder
        assertNotNull(call(midlet, "unnamed.Registry", "getSlot", 1359));
        choose(midlet, "#736", Canvas.UP);
        press(midlet, Canvas.FIRE);
        assertEquals("/root1/pics/", MidletTest.field(call(midlet, "unnamed.Screens", "current"), "title"));

        // The restart reuses the same midlet, so the background must come back from what was
        // stored and not from memory.
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        midlet = MidletTest.start(midlet);
        Object image = null;
        // The picture is loaded again after start. Polling allows up to 5 s (50 x 100 ms).
        for (int i = 0; i < 50 && (image = call(midlet, "unnamed.Registry", "getSlot", 1359)) == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(image);
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    // Signs in no server: a ClientSession account made by the program's own constructor, with one
    // contact whose address is the number 79161234567 and who has two phone numbers. A listed
    // account is one of the program's accounts.
    static Object contact(MIDlet midlet, boolean listed) throws Exception {
        ClassLoader loader = midlet.getClass().getClassLoader();
        Class<?> type = loader.loadClass("unnamed.ClientSession");
        Object session = type.getConstructor(int.class, String.class, String.class).newInstance(0, "own", "pw");
        // the own name the server would give at login (ClientSession.getOwnName)
        java.lang.reflect.Field ownName = type.getDeclaredField("ownName");
        ownName.setAccessible(true);
        ownName.set(session, "own");
        if (listed) {
            ((Vector) call(midlet, "unnamed.AccountStore", "accounts")).addElement(session);
        }
        // Slot 1277 is given the session before the contact is built on it.
        setSlot(midlet, 1277, session);
        Constructor<?> contact = loader.loadClass("unnamed.ClientContact").getConstructor(type, int.class, int.class,
                int.class, String.class, String.class, int.class, int.class, String.class, String.class, String.class);
        // The address and the first of the two comma-separated phone numbers are the same number.
        return contact.newInstance(session, 1, 0, 0, "79161234567", null, 0, 0, "79161234567,89035550000", "", "");
    }

    static void setSlot(MIDlet midlet, int slot, Object value) throws Exception {
        midlet.getClass().getClassLoader().loadClass("unnamed.Registry").getMethod("setSlot", int.class, Object.class)
                .invoke(null, slot, value);
    }

    @Test
    public void addressBookMatchListMarksKnownNumbersAndTheChosenGetAnSms() throws Exception {
        File home = home();
        File book = new File(home, "book.txt");
        // Tab-separated name and comma-separated numbers. Only the 8 and +7 forms of the address
        // 79161234567 are expected to be marked. Bob's 89035550000 is one of the contact's phone
        // numbers, yet it stays unmarked.
        Files.write(book.toPath(), "Ann\t89161234567\nBob\t89035550000,+70001112233\nCat\t+79161234567\n".getBytes(StandardCharsets.UTF_8));
        File outbox = new File(home, "outbox.txt");
        // Both files are named before the start, so the address book and the SMS sender use them.
        System.setProperty("pim.contacts", book.getPath());
        System.setProperty("sms.outbox", outbox.getPath());
        MIDlet midlet = MidletTest.start(MIDletBridge.getCurrentMIDlet(), "main.Midlet");
        contact(midlet, true);
        // Polls up to 5 s for flag 1565 before the account menu is used.
        for (int i = 0; i < 50 && !(Boolean) call(midlet, "unnamed.Registry", "isTrue", 1565); i++) {
            Thread.sleep(100);
        }
        // the account menu's last row: the account's other jobs (2552), the match list's row; the
        // progress form's poll hands the address book on to the match list, under its notice
        AccountsTest.choose(midlet, 18);
        AccountsTest.choose(midlet, 4);
        assertEquals(2552, screenId(midlet));
        AccountsTest.choose(midlet, 89);
        // The notice form 4526 shows first; FIRE below leads on to the match list 5477.
        for (int i = 0; i < 50 && screenId(midlet) != 4526; i++) {
            Thread.sleep(100);
        }
        press(midlet, Canvas.FIRE);
        assertEquals(5477, screenId(midlet));
        // after the form's own rows: the entries by name, the contact's number marked in its 8 and +7
        // forms
        Vector rows = rows(midlet);
        StringBuilder shown = new StringBuilder();
        for (int i = 3; i < rows.size(); i++) {
            Object row = rows.elementAt(i);
            shown.append(row.getClass().getField("text").get(row)).append('=')
                    .append(row.getClass().getField("data").get(row)).append(' ');
        }
        // Bob's two numbers are listed in the reverse of the file's order.
        assertEquals("89161234567=true +70001112233=false 89035550000=false +79161234567=true ", shown.toString());

        // OK with none checked: notice 770 over the list; checked again, OK: the marked numbers get
        // the invitation with the own login, through the SMS worker
        choose(midlet, "89161234567");
        choose(midlet, "+79161234567");
        choose(midlet, "#1054");
        assertEquals(4526, screenId(midlet));
        assertTrue(AccountsTest.row(midlet, 0).startsWith("#770"));
        press(midlet, Canvas.FIRE);
        assertEquals(5477, screenId(midlet));
        // The focus is now below the rows, so the search moves up, meeting +79161234567 first.
        choose(midlet, "+79161234567", Canvas.UP);
        choose(midlet, "89161234567", Canvas.UP);
        choose(midlet, "#1054");
        // The SMS worker writes in the background: wait up to 5 s for the file, then up to 5 s
        // more for both lines.
        for (int i = 0; i < 50 && !outbox.exists(); i++) {
            Thread.sleep(100);
        }
        for (int i = 0; i < 50 && Files.readAllLines(outbox.toPath()).size() < 2; i++) {
            Thread.sleep(100);
        }
        String text = (String) call(midlet, "unnamed.TileLoader", "formatPrefixed", 5511361, "own");
        // One line per recipient, number and text split by a tab. The lines are in the reverse of
        // the list's order.
        assertEquals(call(midlet, "unnamed.TileLoader", "formatPrefixed", 399547, "+79161234567") + "\t" + text + "\n"
                + call(midlet, "unnamed.TileLoader", "formatPrefixed", 399547, "89161234567") + "\t" + text + "\n",
                new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8));
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    @Test
    public void anAlertPlaysVibratesAndLightsAsItsSettingsSayAndAMutedOneDoesNot() throws Exception {
        home();
        standin.ClientServer.start();
        MIDlet midlet = MidletTest.start(MIDletBridge.getCurrentMIDlet(), "main.Midlet");
        ClassLoader loader = midlet.getClass().getClassLoader();
        // vibrate (76) on from the alerts screen's other flags; the backlight is lit by keys (268,
        // 270) for 30 s (271) as the table sets it
        AccountsTest.choose(midlet, 19);
        AccountsTest.choose(midlet, 393);
        AccountsTest.choose(midlet, 76);
        // Choosing row 76 sets setting 241 to 1.
        assertEquals(1, call(midlet, "unnamed.Registry", "getInt", 241));
        // Up to five back presses (-7) return to screen 2715.
        for (int i = 0; i < 5 && screenId(midlet) != 2715; i++) {
            MapTest.key(midlet, "keyPressed", -7);
        }
        // bob's status reaching alice's entry of him is event 1: sound 2 (setting 77), vibrate (78)
        account(midlet, "alice@local", "alice1");
        account(midlet, "bob@local", "bob1");
        // no sound device here: the player's error path holds, the stream is kept until stopped
        for (int i = 0; i < 50 && call(midlet, "unnamed.Registry", "getSlot", 1260) == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(call(midlet, "unnamed.Registry", "getSlot", 1260));
        // A key press lights the backlight for 30 s. More than 20 s must be left, which allows for
        // a slow run.
        press(midlet, Canvas.DOWN);
        long[] deadlines = (long[]) loader.loadClass("unnamed.Dispatcher").getField("deadlines").get(null);
        assertTrue(deadlines[0] - System.currentTimeMillis() > 20000L);

        // Clearing the stream slots means the last check can only see a stream from the muted
        // alert.
        call(midlet, "unnamed.Registry", "clearRange", 1260, 1261);
        // the sound and map flags' (1628) second row turns the sound off (setting 89)
        AccountsTest.choose(midlet, 2);
        AccountsTest.choose(midlet, 1);
        assertEquals(1, call(midlet, "unnamed.Registry", "getInt", 89));
        Thread.sleep(1100);
        account(midlet, "carol@local", "carol1");
        Thread.sleep(1000);
        // With the sound off, the alert for carol leaves slot 1260 empty.
        assertNull(call(midlet, "unnamed.Registry", "getSlot", 1260));
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    static void account(MIDlet midlet, String login, String password) throws Exception {
        AccountsTest.saveFromEditor(midlet, login, password, 0);
        ClientSessionTest.ready(call(midlet, "unnamed.Registry", "getContactList"));
    }

    // A transliteration table that maps "sh" to "w" and "a" to "b" (keys: packed 14291902, values
    // 948, lower and upper case letters 946/947), in place of the table's neutral texts
    static void table(MIDlet midlet) throws Exception {
        // The block is cloned, so only the slot set below changes and the block in the registry is
        // not written in place.
        byte[] block = ((byte[]) call(midlet, "unnamed.Registry", "getBytes", 300)).clone();
        // The packed key holds the length in its high 16 bits and the offset in its low 16.
        // 14291902 >> 16 = 218 bytes, and 14291902 & 0xFFFF = 5054 into block 300.
        byte[] keys = new byte[14291902 >> 16];
        // Zero-terminated keys "sh" and "a"; the other 213 bytes of the array stay zero.
        System.arraycopy("sh\0a\0".getBytes(StandardCharsets.US_ASCII), 0, keys, 0, 5);
        System.arraycopy(keys, 0, block, 14291902 & 0xFFFF, keys.length);
        setSlot(midlet, 300, block);
        // The values "w" and "b" sit in the same order as their keys, followed by the key array's
        // remaining 213 bytes.
        setSlot(midlet, 948, ("w\0b\0" + new String(keys, 5, keys.length - 5, StandardCharsets.US_ASCII))
                .getBytes(StandardCharsets.US_ASCII));
        setSlot(midlet, 946, "wb".getBytes(StandardCharsets.US_ASCII));
        setSlot(midlet, 947, "WB".getBytes(StandardCharsets.US_ASCII));
    }

    /** The SMS text rules: the limiter's count and the transliteration table. */
    @Test
    public void smsTextIsLimitedAndTransliterated() throws Exception {
        home();
        MIDlet midlet = MidletTest.start(MIDletBridge.getCurrentMIDlet(), "main.Midlet");
        java.lang.reflect.Method excess = midlet.getClass().getClassLoader().loadClass("unnamed.MenuController").getDeclaredMethod("countExcess", String.class);
        excess.setAccessible(true);
        // 130 times 'a'.
        String ascii = new String(new char[130]).replace('\0', 'a');
        assertEquals(10, excess.invoke(null, ascii));
        // The same length, with one non-ASCII letter, raises the excess from 10 to 91.
        assertEquals(91, excess.invoke(null, ascii.substring(1) + "\u0436"));
        table(midlet);
        // "Sh" becomes "W", keeping the capital through tables 946/947. Each "a" becomes "b", and
        // "x", with no key, stays.
        assertEquals("Wbxb", call(midlet, "unnamed.MenuController", "transliterate", "Shaxa"));
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }
}
