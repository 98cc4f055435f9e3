package main;

import static main.MidletTest.call;
import static main.MidletTest.press;
import static main.MidletTest.screenId;
import static main.MidletTest.start;
import static main.MidletTest.startFresh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Chat history per contact (record store, history screen, the cap of setting 102), emoticon
 * tokens drawn as icons, the smiley picker and the quick texts of the message editor.
 */
public class HistoryTest {

    /**
     * A fixed base time, so the expected record times are exact.
     */
    private static final long T0 = 1700000000000L;

    /**
     * The message editor by keys from the contact page: a quick text goes after the typed text,
     * the draft is kept as the first quick text, the smiley picker puts its token into the
     * editor and a message sent from there leaves the chat on top. After a restart the chat shows
     * the history kept (capped by setting 102) with the token as an icon; the entry menu lists its
     * texts and clears it.
     */
    @Test
    public void quickTextsAndSmileysGoIntoTheDraftAndTheChatShowsAfterASend() throws Exception {
        standin.ClientServer.start();
        MIDlet midlet = startFresh();
        // A cap of one record: after the restart, bob's chat holds only the last message sent.
        call(midlet, "unnamed.Registry", "setInt", 102, 1);
        AccountsTest.saveFromEditor(midlet, "alice@local", "alice1", 0);
        Object bob = invoke(ClientSessionTest.ready(call(midlet, "unnamed.Registry", "getContactList")), "findEntry", "bob@local");
        for (int i = 0; i < 8; i++) {
            press(midlet, Canvas.UP);
        }
        press(midlet, Canvas.FIRE);
        waitFor(midlet, 2590);
        // bob's chat; with no row chosen, fire writes a message; the right soft key opens the editor's menu
        press(midlet, Canvas.FIRE);
        waitFor(midlet, 2610);
        press(midlet, Canvas.FIRE);
        box(midlet).setString("See you");
        softKey(midlet, 1257);
        waitFor(midlet, 2328);
        // third row: the quick texts of slots 48..62; the second of them goes after the text
        press(midlet, Canvas.DOWN);
        press(midlet, Canvas.DOWN);
        press(midlet, Canvas.FIRE);
        waitFor(midlet, 2620);
        press(midlet, Canvas.DOWN);
        press(midlet, Canvas.FIRE);
        String draft = "See you " + call(midlet, "unnamed.Registry", "getString", 49);
        // Slot 1275 holds the draft; the quick text is added after a space.
        assertEquals(draft, call(midlet, "unnamed.Registry", "getString", 1275));
        // back on the menu, its fourth row keeps the draft as the first quick text; its first sends it
        key(midlet, -7);
        press(midlet, Canvas.DOWN);
        press(midlet, Canvas.FIRE);
        waitFor(midlet, 4100);
        press(midlet, Canvas.FIRE);
        key(midlet, -7);
        for (int i = 0; i < 3; i++) {
            press(midlet, Canvas.UP);
        }
        press(midlet, Canvas.FIRE);
        waitFor(midlet, 2610);
        // Bob's history store is named by his getPath.
        Vector<String> sent = records(midlet, (String) invoke(bob, "getPath"));
        assertTrue(sent.toString(), sent.lastElement().endsWith(" " + draft));

        // the picker of a ClientSession entry lists icon 46 (text 1076) first; the send shows the chat
        press(midlet, Canvas.FIRE);
        box(midlet).setString("hi");
        softKey(midlet, 1257);
        press(midlet, Canvas.DOWN);
        press(midlet, Canvas.FIRE);
        waitFor(midlet, 2640);
        press(midlet, Canvas.FIRE);
        // The smiley's token is added after a space.
        assertEquals("hi " + call(midlet, "unnamed.Registry", "getString", 1076), box(midlet).getString());
        softKey(midlet, 1256);
        waitFor(midlet, 2610);
        key(midlet, -7);
        waitFor(midlet, 2590);

        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        midlet = start(midlet);
        // The draft kept as the first quick text survives the restart.
        assertEquals(draft, call(midlet, "unnamed.Registry", "getString", 48));
        // logged in from the status menu's first row; bob's chat keeps the last message only
        ProtocolSessionTest.status(midlet, 0);
        ClientSessionTest.ready(call(midlet, "unnamed.Registry", "getContactList"));
        AccountsTest.choose(midlet, 370);
        waitFor(midlet, 2590);
        press(midlet, Canvas.FIRE);
        waitFor(midlet, 2610);
        // Row 1 is the one message kept; it is drawn with icon 46.
        assertEquals(2, rows(midlet).size());
        assertTrue(hasIcon(rows(midlet).elementAt(1), 46));
        key(midlet, -7);
        key(midlet, Canvas.KEY_POUND);
        // the entry menu lists the history texts (2650), then clears the history
        AccountsTest.choose(midlet, 96);
        waitFor(midlet, 2650);
        assertEquals(1, rows(midlet).size());
        key(midlet, -7);
        AccountsTest.choose(midlet, 302);
        assertEquals(0, records(midlet, (String) invoke(bob, "getPath")).size());
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    // Waits for the program's loop to show that screen
    /** The stored form HistoryEntry writes, read back: kind, zone-shifted time, send time, text. */
    @Test
    public void recordsReadBackInTheirStoredFormWithTheDeliveryMark() throws Exception {
        MIDlet midlet = startFresh();
        // Setting 246 at 14 shifts the stored time by 3600000 ms, as the expected values show.
        call(midlet, "unnamed.Registry", "setInt", 246, 14);
        Object contact = contact(midlet);
        // Arguments: kind, text, time and send time.
        invoke(contact, "writeRecord", 1, "out", T0, T0 + 1);
        invoke(contact, "writeRecord", 0, "in", T0 + 2, 0L);
        // The mark is found by send time: it adds 64 to that record's kind, so 1 becomes 65. The
        // incoming record, with send time 0, is not touched.
        invoke(contact, "markRecord", T0 + 1, 64);
        Vector records = records(midlet, "1_you@host");
        assertEquals(2, records.size());
        assertEquals("65 " + (T0 + 3600000) + " " + (T0 + 1) + " out", records.elementAt(0));
        assertEquals("0 " + (T0 + 2 + 3600000) + " 0 in", records.elementAt(1));
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    /** Setting 102 caps the records: each write past it drops the oldest, a cap of 1 keeps the newest. */
    @Test
    public void theCapDropsTheOldestRecords() throws Exception {
        MIDlet midlet = startFresh();
        Object contact = contact(midlet);
        // The cap is set after the contact is made; four writes leave m2 and m3.
        call(midlet, "unnamed.Registry", "setInt", 102, 2);
        for (int i = 0; i < 4; i++) {
            invoke(contact, "writeRecord", 0, "m" + i, T0 + i, 0L);
        }
        Vector records = records(midlet, "1_you@host");
        assertEquals(2, records.size());
        assertTrue(((String) records.elementAt(0)).endsWith(" m2"));
        // Lowering the cap takes effect on the next write, which leaves only m4.
        call(midlet, "unnamed.Registry", "setInt", 102, 1);
        invoke(contact, "writeRecord", 0, "m4", T0 + 4, 0L);
        records = records(midlet, "1_you@host");
        assertEquals(1, records.size());
        assertTrue(((String) records.elementAt(0)).endsWith(" m4"));
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    /** A list capped at two (BufferPool.addLimited) takes the newest in front and drops the oldest. */
    @Test
    public void aCappedListDropsItsOldestEntry() {
        standin.Table.load();
        Vector<unnamed.MapRecord> list = new Vector<unnamed.MapRecord>();
        for (String name : new String[] { "a", "b", "c" }) {
            unnamed.BufferPool.addLimited(list, new unnamed.MapRecord(name), 2);
        }
        // Newest first: "a" is dropped when "c" comes in.
        assertEquals("c b", list.elementAt(0).getName() + " " + list.elementAt(1).getName());
    }

    /** A message the logged-out account cannot send shows notice 303 and keeps the draft. */
    @Test
    public void aMessageThatCannotGoKeepsItsDraft() throws Exception {
        standin.ClientServer.start();
        MIDlet midlet = startFresh();
        AccountsTest.saveFromEditor(midlet, "alice@local", "alice1", 0);
        ClientSessionTest.ready(call(midlet, "unnamed.Registry", "getContactList"));
        ProtocolSessionTest.status(midlet, 5);
        AccountsTest.choose(midlet, 370);
        waitFor(midlet, 2590);
        press(midlet, Canvas.FIRE);
        waitFor(midlet, 2610);
        press(midlet, Canvas.FIRE);
        box(midlet).setString("later");
        // The left soft key sends; with the account logged out, the send fails.
        softKey(midlet, 1256);
        assertTrue(AccountsTest.row(midlet, 0).startsWith("#303"));
        // The failed send leaves the text in slot 1275.
        assertEquals("later", call(midlet, "unnamed.Registry", "getString", 1275));
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    // The entry you@host of an account (id 1) that is not logged in
    private static Object contact(MIDlet midlet) throws Exception {
        Object session = midlet.getClass().getClassLoader().loadClass("unnamed.ClientSession")
                .getConstructor(int.class, String.class, String.class).newInstance(1, "me@host", "pw");
        return invoke(session, "createContact", "you@host");
    }

    /**
     * Polls up to 5 s, then fails with the screen actually shown.
     */
    private static void waitFor(MIDlet midlet, int id) throws Exception {
        for (int i = 0; i < 50 && screenId(midlet) != id; i++) {
            Thread.sleep(100);
        }
        assertEquals(id, screenId(midlet));
    }

    private static TextBox box(MIDlet midlet) throws Exception {
        return (TextBox) call(midlet, "unnamed.Registry", "getSlot", 1255);
    }

    // A key of the main canvas by its code (-7: the right soft key, back)
    private static void key(MIDlet midlet, int code) throws Exception {
        Object canvas = call(midlet, "unnamed.Registry", "getMainCanvas");
        // keyPressed is protected in Canvas, so it is called by reflection. The sleep gives the
        // program's loop time to handle the key.
        Method keyPressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        keyPressed.setAccessible(true);
        keyPressed.invoke(canvas, code);
        Thread.sleep(400);
    }

    // Chooses the message editor's soft command kept in slot 1256 (left) or 1257 (right)
    private static void softKey(MIDlet midlet, int slot) throws Exception {
        // A new CommandWorker is enough to act on the command as if it came from the editor's
        // TextBox in slot 1255.
        CommandListener worker = (CommandListener) midlet.getClass().getClassLoader()
                .loadClass("unnamed.CommandWorker").getConstructor().newInstance();
        worker.commandAction((Command) call(midlet, "unnamed.Registry", "getSlot", slot),
                (TextBox) call(midlet, "unnamed.Registry", "getSlot", 1255));
        Thread.sleep(400);
    }

    private static Vector rows(MIDlet midlet) throws Exception {
        Object screen = call(midlet, "unnamed.Screens", "current");
        return (Vector) screen.getClass().getField("items").get(screen);
    }

    private static boolean hasIcon(Object row, int icon) throws Exception {
        Field field = row.getClass().getDeclaredField("items");
        field.setAccessible(true);
        for (Object item : (Vector<?>) field.get(row)) {
            // An icon item is an int[3] whose third element is the icon number.
            if (item instanceof int[] && ((int[]) item).length == 3 && ((int[]) item)[2] == icon) {
                return true;
            }
        }
        return false;
    }

    // The records of a history store, each as "kind time time2 text"
    private static Vector<String> records(MIDlet midlet, String name) throws Exception {
        Object buffer = call(midlet, "unnamed.Images", "load", name);
        byte[] bytes = (byte[]) invoke(buffer, "toByteArray");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        Vector<String> records = new Vector<String>();
        while (in.available() > 0) {
            // The length counts everything after its own two bytes: 1 kind byte, two 8-byte times,
            // then 2 bytes per char. "out" gives 17 + 6 = 23.
            int length = in.readUnsignedShort();
            int kind = in.readUnsignedByte();
            // DataInputStream reads big-endian, and the times are stored little-endian, hence
            // reverseBytes.
            long time = Long.reverseBytes(in.readLong());
            long time2 = Long.reverseBytes(in.readLong());
            char[] text = new char[(length - 17) / 2];
            for (int i = 0; i < text.length; i++) {
                text[i] = in.readChar();
            }
            records.addElement(kind + " " + time + " " + time2 + " " + new String(text));
        }
        return records;
    }

    private static Object invoke(Object target, String name, Object... args) throws Exception {
        return find(target.getClass(), name, args.length).invoke(target, args);
    }

    // The method of that name and number of parameters, declared by the type or a supertype
    private static Method find(Class<?> type, String name, int count) throws Exception {
        // The search walks up through the superclasses. The first method with a matching name and
        // parameter count wins, so overloads of the same count are not told apart.
        for (; type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == count) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
