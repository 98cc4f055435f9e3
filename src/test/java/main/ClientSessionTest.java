package main;

import static main.MidletTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The ClientSession account against its server stand-in (stubs/standin/ClientServer): login with
 * the retry of a rejected password, list edits kept by the server, messages, presence and
 * location records between two accounts. Accounts are made in the program's own editor.
 */
public class ClientSessionTest {

    private MIDlet midlet;

    @After
    public void stop() throws Exception {
        // Stops the program each test ran, so its accounts and threads do not carry into the next
        // test.
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    /** Starts the program and makes a ClientSession account in its editor; it starts logging in. */
    private Object account(String login, String password) throws Exception {
        standin.ClientServer.start();
        // A second call adds its account to the program already running.
        if (midlet == null) {
            midlet = MidletTest.startFresh();
        }
        // with accounts, the chooser's new-account row comes after them
        AccountsTest.saveFromEditor(midlet, login, password, 0, (Integer) call(midlet, "unnamed.AccountStore", "count"));
        // The account just saved is the current one.
        return call(midlet, "unnamed.Registry", "getContactList");
    }

    static int state(Object list) throws Exception {
        return list.getClass().getField("state").getInt(list);
    }

    static Object ready(Object list) throws Exception {
        // Up to 10 s for state 100; the assert then reports the state reached.
        for (int i = 0; i < 100 && state(list) != 100; i++) {
            Thread.sleep(100);
        }
        assertEquals(100, state(list));
        return list;
    }

    /** Calls a method of the program's object by name and argument count. */
    static Object invoke(Object target, String name, Object... args) throws Exception {
        // Walks up the superclasses so private and inherited methods are found; the first match by
        // name and count wins, with argument types unchecked.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Reads a declared field of the given class, which is how a private field of a superclass is
     * reached.
     */
    static Object field(Object target, Class<?> type, String name) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * Public fields only, looked up on the runtime class.
     */
    static Object field(Object target, String name) throws Exception {
        return target.getClass().getField(name).get(target);
    }

    /** The text of the notice on top, waiting for it. */
    private String notice() throws Exception {
        for (int i = 0; i < 50; i++) {
            Object top = call(midlet, "unnamed.Screens", "current");
            // A notice is taken to be a top screen scrolled to its start with at least one row;
            // the text of that first row is returned.
            if (field(top, "baseIndex").equals(0) && ((Vector<?>) field(top, "items")).size() > 0) {
                return String.valueOf(field(((Vector<?>) field(top, "items")).elementAt(0), "text"));
            }
            Thread.sleep(100);
        }
        // Null after about 5 s; callers use the text directly, so the test fails at that point.
        return null;
    }

    private String text(int id) throws Exception {
        return (String) call(midlet, "unnamed.Registry", "getString", id);
    }

    /** Job 3: redirector, login, keep-alive; a password the server refuses is retried lower-cased. */
    @Test
    public void logsInThroughTheRedirectorAndRetriesARefusedPasswordLowerCased() throws Exception {
        Object list = ready(account("alice@local", "Alice1"));
        // Alice's list on the server holds four entries.
        assertEquals(4, ((java.util.Hashtable<?, ?>) field(list, "contacts")).size());
        // The keep-alive timeout is set only once the login completed.
        assertTrue((Long) field(list, "timeout") > 0);
    }

    @Test
    public void aWrongPasswordEndsInTheRejectionNotice() throws Exception {
        Object list = account("bob@local", "wrong");
        String notice = notice();
        // Only the tail is compared: the notice ends with string 459.
        assertTrue(notice, notice.endsWith(text(459)));
        // The rejected login leaves the account in state 0.
        assertEquals(0, state(list));
    }

    /**
     * Rules of an account's list: an entry made under the address of another takes its place, and
     * the one it displaces leaves the groups; a list whose boards never loaded finds none by key or name.
     */
    @Test
    public void aDisplacedEntryLeavesTheGroupsAndAnUnloadedListFindsNoBoard() throws Exception {
        midlet = MidletTest.startFresh();
        ClassLoader loader = midlet.getClass().getClassLoader();
        Class<?> type = loader.loadClass("unnamed.ClientSession");
        // Built directly and never logged in, so its boards never loaded.
        Object session = type.getConstructor(int.class, String.class, String.class).newInstance(0, "own", "pw");
        java.lang.reflect.Constructor<?> entry = loader.loadClass("unnamed.ClientContact").getConstructor(type, int.class,
                int.class, int.class, String.class, String.class, int.class, int.class, String.class, String.class, String.class);
        // The first entry is put into the default group by hand.
        Object old = entry.newInstance(session, 1, 0, 0, "bob@local", null, 0, 0, "", "", "");
        invoke(field(session, "defaultGroup"), "add", old);
        // A second entry for the same address, bob@local, is made; only its constructor runs, and
        // it is put into no group.
        entry.newInstance(session, 2, 0, 0, "bob@local", null, 0, 0, "", "", "");
        String shown = "";
        for (String group : new String[] { "defaultGroup", "ignoreGroup", "pendingGroup", "hiddenGroup", "notInListGroup" }) {
            shown += field(field(session, group), "items");
        }
        // All five groups are empty, so the displaced entry left defaultGroup.
        assertEquals("[][][][][]", shown);
        assertEquals(false, invoke(session, "containsEntry", "key"));
        assertEquals(null, invoke(session, "findRecordByName", "name"));
    }

    /** The address book in slot 1283 stays there, whole, when its match list (5477) is built. */
    @Test
    public void theMatchListLeavesTheAddressBookInItsSlot() throws Exception {
        midlet = MidletTest.startFresh();
        Vector<Object> book = new Vector<Object>();
        // One name with one number.
        book.addElement(new Object[] { "Ann", new String[] { "89161234567" } });
        midlet.getClass().getClassLoader().loadClass("unnamed.BufferPool").getMethod("storeAddressBook", Object.class)
                .invoke(null, book);
        // Builds the match list from the book held in slot 1283.
        call(midlet, "unnamed.BufferPool", "reloadSettings");
        assertEquals(1, book.size());
        // The slot still holds the same object, not a copy, and its size is unchanged.
        assertTrue(book == call(midlet, "unnamed.Registry", "getSlot", 1283));
    }

    /** The flag bytes of an entry's history records, oldest first (HistoryEntry.writeRecord). */
    static String marks(Object entry) throws Exception {
        Object records = field(entry, entry.getClass().getSuperclass(), "records");
        StringBuffer out = new StringBuffer();
        if (records != null) {
            byte[] data = (byte[]) field(records, "data");
            int offset = (Integer) field(records, "offset");
            int end = offset + (Integer) field(records, "size");
            // Each record is a 2-byte big-endian length followed by that many bytes, the flag byte
            // first; length 0x0005 at offset 0 puts the next record at 7.
            for (int at = offset; at < end; at += ((data[at] & 0xff) << 8 | data[at + 1] & 0xff) + 2) {
                out.append(data[at + 2]).append(' ');
            }
        }
        // Flags are space-separated oldest first, such as "65 1"; empty when the entry has no
        // records.
        return out.toString().trim();
    }

    static void waitFor(Object entry, String marks) throws Exception {
        // Up to 5 s for the flags to match.
        for (int i = 0; i < 50 && !marks(entry).equals(marks); i++) {
            Thread.sleep(100);
        }
        assertEquals(marks, marks(entry));
    }

    /**
     * Jobs 5 and 6: typing notices turned on (the alerts screen's other flags), a status chosen in
     * the status menu shows at the other account; a message typed in the chat editor shows the typing
     * mark there and goes there (delivered mark here), the mark shows again once its chat was opened
     * there, and one to an account that is logged out reaches it at its next login (delivered then).
     */
    @Test
    public void messagesPresenceAndOfflineMessagesBetweenTwoAccounts() throws Exception {
        midlet = MidletTest.startFresh();
        // Choices 19, 393 and 104 turn on typing notices; key -7 then backs out.
        AccountsTest.choose(midlet, 19);
        AccountsTest.choose(midlet, 393);
        AccountsTest.choose(midlet, 104);
        key(-7);
        Object dave = ready(account("dave@local", "dave1"));
        Object erin = ready(account("erin@local", "erin1"));
        Object erinAtDave = invoke(dave, "findEntry", "erin@local");

        // the status menu's second row (applyMode 260): away at dave
        ProtocolSessionTest.status(midlet, 1);
        // Up to 3 s for presence 4, the away status from the status menu's second row.
        for (int i = 0; i < 30 && !field(erinAtDave, erinAtDave.getClass(), "presence").equals(4); i++) {
            Thread.sleep(100);
        }
        assertEquals(4, field(erinAtDave, erinAtDave.getClass(), "presence"));

        AccountsTest.choose(midlet, 370);
        Object daveAtErin = invoke(erin, "findEntry", "dave@local");
        // The contact page lists both accounts' entries, so the loop presses down until erin's
        // entry for dave is focused.
        while (field(call(midlet, "unnamed.Screens", "getFocused"), "data") != daveAtErin) {
            MidletTest.press(midlet, javax.microedition.lcdui.Canvas.DOWN);
        }
        // The first FIRE opens the chat, the second its editor, whose box is in slot 1255.
        MidletTest.press(midlet, javax.microedition.lcdui.Canvas.FIRE);
        MidletTest.press(midlet, javax.microedition.lcdui.Canvas.FIRE);
        ((javax.microedition.lcdui.TextBox) call(midlet, "unnamed.Registry", "getSlot", 1255)).setString("hello");
        // Text in the box, not yet sent, is enough for dave's entry to show erin typing as kind
        // 26.
        for (int i = 0; i < 100 && !invoke(erinAtDave, "getKind").equals(26); i++) {
            Thread.sleep(100);
        }
        assertEquals(26, invoke(erinAtDave, "getKind"));
        AccountsTest.type(midlet, "hello");
        // sent (1), then marked delivered (0x40) once dave's program acknowledged it
        waitFor(daveAtErin, "65");
        waitFor(erinAtDave, "0");
        // The chat screen 2610 stays on top after sending.
        assertEquals(2610, MidletTest.screenId(midlet));
        // the chat keeps its list layout; the entry's icon goes into its header
        assertEquals(1, field(call(midlet, "unnamed.Screens", "current"), "layoutFlags"));

        // dave opens erin's chat (her message read): her typing shows the mark again
        key(-7);
        focus(erinAtDave);
        MidletTest.press(midlet, javax.microedition.lcdui.Canvas.FIRE);
        assertEquals(2610, MidletTest.screenId(midlet));
        key(-7);
        focus(daveAtErin);
        MidletTest.press(midlet, javax.microedition.lcdui.Canvas.FIRE);
        MidletTest.press(midlet, javax.microedition.lcdui.Canvas.FIRE);
        ((javax.microedition.lcdui.TextBox) call(midlet, "unnamed.Registry", "getSlot", 1255)).setString("again");
        for (int i = 0; i < 100 && !invoke(erinAtDave, "getKind").equals(26); i++) {
            Thread.sleep(100);
        }
        // Kind 26 again, so the mark shows more than once per chat.
        assertEquals(26, invoke(erinAtDave, "getKind"));

        // dave logs out; the next message waits on the server for his login, grey until then
        invoke(dave, "endLoad");
        for (int i = 0; i < 30 && !field(daveAtErin, daveAtErin.getClass(), "presence").equals(0); i++) {
            Thread.sleep(100);
        }
        AccountsTest.type(midlet, "later");
        // Leaves the server time to take the message while dave is out.
        Thread.sleep(1000);
        // The earlier message is delivered (65) and the new one only sent (1).
        waitFor(daveAtErin, "65 1");
        invoke(dave, "start");
        ready(dave);
        // "again" was never sent, so dave gets two messages, hello and later, each with flags 0.
        waitFor(invoke(dave, "findEntry", "erin@local"), "0 0");
        // The waiting message is marked delivered once dave is back.
        waitFor(daveAtErin, "65 65");
    }

    /** Job 17: the own location record goes to the other account, which keeps it on the entry. */
    @Test
    public void theLocationRecordReachesTheOtherAccount() throws Exception {
        // away from the map tests' places: the stand-in keeps the record for the run
        System.setProperty("location.position", "59.93,30.31");
        Object bob = ready(account("bob@local", "bob1"));
        ready(account("alice@local", "alice1"));
        // sharing on (the account menu's second row, its question's OK): the fix goes out with
        // its label latitude first
        AccountsTest.choose(midlet, 18);
        // Choice 1 is the sharing row; FIRE is the question's OK.
        AccountsTest.choose(midlet, 1);
        MidletTest.press(midlet, javax.microedition.lcdui.Canvas.FIRE);
        Object aliceAtBob = invoke(bob, "findEntry", "alice@local");
        for (int i = 0; i < 100 && field(aliceAtBob, aliceAtBob.getClass(), "fields") == null; i++) {
            Thread.sleep(100);
        }
        String[] shared = (String[]) field(aliceAtBob, aliceAtBob.getClass(), "fields");
        // Element 3 is the label, with the latitude first.
        assertTrue(shared[3], shared[3].startsWith("59.9"));
        // the account menu's other jobs (2552): the position sender sends the current fix of the
        // account chosen
        AccountsTest.choose(midlet, 18);
        // Choices 4, 147, then the account: the position sender for alice.
        AccountsTest.choose(midlet, 4);
        AccountsTest.choose(midlet, 147);
        DeviceTest.choose(midlet, "alice@local");
        // A new record replaces the array, so the wait compares by identity.
        for (int i = 0; i < 30 && field(aliceAtBob, aliceAtBob.getClass(), "fields") == shared; i++) {
            Thread.sleep(100);
        }
        String[] fields = (String[]) field(aliceAtBob, aliceAtBob.getClass(), "fields");
        // Elements 0 and 1 are longitude and latitude with six decimals: 30.31 becomes
        // "30.310000".
        assertEquals("30.310000 59.930000", fields[0] + " " + fields[1]);
        // standing still, nothing goes out again after the publish interval
        Thread.sleep(32000);
        // The same array after 32 s means no record arrived, not even one with equal values.
        assertTrue(fields == field(aliceAtBob, aliceAtBob.getClass(), "fields"));
        System.clearProperty("location.position");
    }

    private Vector<?> rows() throws Exception {
        Object top = call(midlet, "unnamed.Screens", "current");
        return (Vector<?>) field(top, "items");
    }

    private void key(int code) throws Exception {
        Object canvas = call(midlet, "unnamed.Registry", "getMainCanvas");
        // Canvas.keyPressed is protected, so it is called by reflection on the main canvas.
        Method keyPressed = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("keyPressed", int.class);
        keyPressed.setAccessible(true);
        keyPressed.invoke(canvas, code);
        // 400 ms for the screen to change after the key.
        Thread.sleep(400);
    }

    /**
     * Job 12: the main screen's last row opens the contact page, flat by default and grouped once the
     * list view form (entry menu) sets it; a group row opens and closes, an entry opens its chat, '#' its menu.
     */
    @Test
    public void theContactPageShowsTheListFlatAndGroupedWithTheEntryMenu() throws Exception {
        ready(account("alice@local", "alice1"));
        // from the editor row up past the first row to the last
        for (int i = 0; i < 8; i++) {
            MidletTest.press(midlet, javax.microedition.lcdui.Canvas.UP);
        }
        MidletTest.press(midlet, javax.microedition.lcdui.Canvas.FIRE);
        assertEquals(2590, MidletTest.screenId(midlet));
        // Four rows, one for each of the entries seen at login.
        assertEquals(4, rows().size());
        MidletTest.press(midlet, javax.microedition.lcdui.Canvas.FIRE);
        assertEquals(2610, MidletTest.screenId(midlet));
        key(-7);
        // '#' on an entry opens its menu 3723.
        key(javax.microedition.lcdui.Canvas.KEY_POUND);
        assertEquals(3723, MidletTest.screenId(midlet));
        // the list view form's second check row: grouped
        AccountsTest.choose(midlet, 30);
        assertEquals(3121, MidletTest.screenId(midlet));
        AccountsTest.down(midlet, 1);
        MidletTest.press(midlet, javax.microedition.lcdui.Canvas.FIRE);
        AccountsTest.choose(midlet, 32);
        // Int 99 turns to 1 once the grouped view is saved.
        assertEquals(1, call(midlet, "unnamed.Registry", "getInt", 99));
        assertEquals(3723, MidletTest.screenId(midlet));
        // At most four backs to reach main screen 2715.
        for (int i = 0; i < 4 && MidletTest.screenId(midlet) != 2715; i++) {
            key(-7);
        }

        MidletTest.press(midlet, javax.microedition.lcdui.Canvas.FIRE);
        assertEquals(2590, MidletTest.screenId(midlet));
        int open = rows().size();
        assertEquals("MenuGroup", field(rows().elementAt(0), "data").getClass().getSimpleName());
        // KEY_NUM1 moves to the first group row; FIRE opens or closes it, so the row count
        // changes.
        key(javax.microedition.lcdui.Canvas.KEY_NUM1);
        MidletTest.press(midlet, javax.microedition.lcdui.Canvas.FIRE);
        assertEquals(2590, MidletTest.screenId(midlet));
        assertTrue(open + " " + rows().size(), open != rows().size());
    }

    /** Focuses the contact page's row of the entry. */
    private void focus(Object entry) throws Exception {
        // At most 20 presses; focus stays where it ended if the entry is not found.
        for (int i = 0; i < 20 && field(call(midlet, "unnamed.Screens", "getFocused"), "data") != entry; i++) {
            MidletTest.press(midlet, javax.microedition.lcdui.Canvas.DOWN);
        }
    }

    /** Focuses the contact page's row of the entry and opens its menu 3723. */
    private void entryMenu(Object list, String login) throws Exception {
        entryMenu(list, invoke(list, "findEntry", login));
    }

    private void entryMenu(Object list, Object entry) throws Exception {
        // Stops when the page is left or nothing is focused; '#' is pressed anyway and the assert
        // catches the miss.
        for (int i = 0; i < 10 && MidletTest.screenId(midlet) == 2590
                && call(midlet, "unnamed.Screens", "getFocused") != null
                && field(call(midlet, "unnamed.Screens", "getFocused"), "data") != entry; i++) {
            MidletTest.press(midlet, javax.microedition.lcdui.Canvas.DOWN);
        }
        key(javax.microedition.lcdui.Canvas.KEY_POUND);
        assertEquals(3723, MidletTest.screenId(midlet));
    }

    private void backToPage() throws Exception {
        for (int i = 0; i < 4 && MidletTest.screenId(midlet) != 2590; i++) {
            key(-7);
        }
    }

    /**
     * Job 4 from the screens: the entry menu's rows add and delete groups, add a conference, move,
     * rename and delete entries, and a contact the server does not know is refused; kept after a new login.
     * Its info row shows the entry's details panel as the server answers them, its next row the history texts.
     */
    @Test
    public void theEntryMenuAddsAGroupMovesAndRenamesAContact() throws Exception {
        Object list = ready(account("dave@local", "dave1"));
        // The list's own Vector, so later checks see the server's changes without rereading it.
        Vector<?> groups = (Vector<?>) field(list, "groups");
        for (int i = 0; i < 8; i++) {
            MidletTest.press(midlet, javax.microedition.lcdui.Canvas.UP);
        }
        MidletTest.press(midlet, javax.microedition.lcdui.Canvas.FIRE);
        assertEquals(2590, MidletTest.screenId(midlet));

        // #697 (85): bob's details panel 3898 from the server's 0x1028; then #754 (96) the history texts 2650
        entryMenu(list, "bob@local");
        AccountsTest.choose(midlet, 85);
        // The details panel shows only once the server's answer arrives, so this waits on it.
        assertTrue(ProtocolSessionTest.until(() -> MidletTest.screenId(midlet) == 3898));
        assertTrue(ProtocolSessionTest.popup(midlet).contains("bob"));
        key(-7);
        AccountsTest.choose(midlet, 96);
        assertEquals(2650, MidletTest.screenId(midlet));
        assertTrue(ProtocolSessionTest.popup(midlet).contains("bob"));
        backToPage();

        // the root group renamed (3831, then 4485); the add-group form then opens empty
        entryMenu(list, "bob@local");
        AccountsTest.choose(midlet, 389);
        MidletTest.press(midlet, javax.microedition.lcdui.Canvas.FIRE);
        assertEquals(4485, MidletTest.screenId(midlet));
        AccountsTest.type(midlet, "crew");
        AccountsTest.choose(midlet, 385);
        backToPage();
        entryMenu(list, "bob@local");
        AccountsTest.choose(midlet, 380);
        assertEquals(3362, MidletTest.screenId(midlet));
        // String 1292 is null: the add-group form opens empty after the rename.
        assertEquals(null, text(1292));
        AccountsTest.type(midlet, "work");
        AccountsTest.choose(midlet, 64);
        // Up to 3 s for the server to add the second group.
        for (int i = 0; i < 30 && groups.size() < 2; i++) {
            Thread.sleep(100);
        }
        // the form closed on OK
        assertEquals(2590, MidletTest.screenId(midlet));
        backToPage();

        entryMenu(list, "bob@local");
        AccountsTest.choose(midlet, 384);
        assertEquals(3831, MidletTest.screenId(midlet));
        AccountsTest.down(midlet, 1);
        // Moves bob to the second group, work, where the final check finds him.
        MidletTest.press(midlet, javax.microedition.lcdui.Canvas.FIRE);
        Thread.sleep(500);
        backToPage();

        // a conference of two numbers (3563): the server's id lands in the root group
        entryMenu(list, "bob@local");
        AccountsTest.choose(midlet, 381);
        assertEquals(3563, MidletTest.screenId(midlet));
        AccountsTest.type(midlet, "team");
        AccountsTest.down(midlet, 1);
        AccountsTest.type(midlet, "+100");
        AccountsTest.down(midlet, 1);
        AccountsTest.type(midlet, "+200");
        AccountsTest.choose(midlet, 7);
        // The root group, read live; its items show the conference once the server answers.
        Object root = groups.elementAt(0);
        for (int i = 0; i < 30 && !field(root, "items").toString().contains("team"); i++) {
            Thread.sleep(100);
        }
        assertTrue(field(root, "items").toString().contains("team"));
        assertEquals(2590, MidletTest.screenId(midlet));
        backToPage();

        entryMenu(list, "bob@local");
        AccountsTest.choose(midlet, 382);
        AccountsTest.type(midlet, "bobby");
        // Renames bob to bobby, checked after the new login.
        AccountsTest.choose(midlet, 213);
        Thread.sleep(500);
        assertEquals(2590, MidletTest.screenId(midlet));

        // alice deleted (#760); a group added and deleted (#764); an unknown address refused (#762)
        entryMenu(list, "alice@local");
        AccountsTest.choose(midlet, 383);
        backToPage();
        entryMenu(list, "bob@local");
        AccountsTest.choose(midlet, 380);
        AccountsTest.type(midlet, "spare");
        AccountsTest.choose(midlet, 64);
        for (int i = 0; i < 30 && groups.size() < 3; i++) {
            Thread.sleep(100);
        }
        entryMenu(list, "bob@local");
        AccountsTest.choose(midlet, 388);
        // The third row, spare, is deleted, so only crew and work remain.
        AccountsTest.down(midlet, 2);
        MidletTest.press(midlet, javax.microedition.lcdui.Canvas.FIRE);
        Thread.sleep(500);
        backToPage();
        entryMenu(list, "bob@local");
        AccountsTest.choose(midlet, 386);
        AccountsTest.type(midlet, "nobody@local");
        AccountsTest.down(midlet, 1);
        AccountsTest.type(midlet, "nob");
        AccountsTest.down(midlet, 1);
        AccountsTest.type(midlet, "hi");
        AccountsTest.choose(midlet, 387);
        // The refusal notice begins with the quoted address.
        assertTrue(notice().startsWith("'nobody@local'"));

        // logged out and in again from the status menu: the server kept the edits
        ProtocolSessionTest.status(midlet, 5);
        ProtocolSessionTest.status(midlet, 0);
        ready(list);
        // Crew is the renamed root group; spare is gone.
        assertEquals("[crew, work]", groups.toString());
        assertEquals("[bobby]", field(groups.elementAt(1), "items").toString());
        assertEquals(null, invoke(list, "findEntry", "alice@local"));
    }

    /**
     * Jobs 5 and 19 from the screens: transliteration on (the alerts screen's other flags), the
     * numbers menu of a contact without numbers ends in notice 710; a conference's number is picked,
     * the text composed and sent from the SMS menu through the server to the phone network's outbox;
     * another entry's text then goes from the chat editor's menu, where an empty text shows its
     * notice over the chat.
     */
    @Test
    public void anSmsToAnEntrysNumberGoesThroughTheServerTransliterated() throws Exception {
        // A file unique to the run, so an outbox from an earlier run cannot satisfy exists().
        java.io.File outbox = new java.io.File("target/sms-" + System.nanoTime() + ".txt");
        System.setProperty("sms.outbox", outbox.getPath());
        midlet = MidletTest.startFresh();
        DeviceTest.table(midlet);
        AccountsTest.choose(midlet, 19);
        AccountsTest.choose(midlet, 393);
        // 106 is the transliteration flag.
        AccountsTest.choose(midlet, 106);
        key(-7);
        Object list = ready(account("erin@local", "erin1"));
        for (int i = 0; i < 8; i++) {
            MidletTest.press(midlet, javax.microedition.lcdui.Canvas.UP);
        }
        MidletTest.press(midlet, javax.microedition.lcdui.Canvas.FIRE);
        entryMenu(list, "bob@local");
        AccountsTest.choose(midlet, 65);
        assertEquals(4526, MidletTest.screenId(midlet));
        // Bob has no numbers, so the numbers menu ends in notice 710.
        assertEquals(text(710), DeviceTest.rowText(midlet, 0));
        key(-7);
        backToPage();
        entryMenu(list, "bob@local");
        AccountsTest.choose(midlet, 381);
        AccountsTest.type(midlet, "team");
        AccountsTest.down(midlet, 1);
        AccountsTest.type(midlet, "89161234567");
        AccountsTest.choose(midlet, 7);
        Thread.sleep(500);
        backToPage();
        // The conference is found by its text "team"; every entry with that text opens the menu.
        for (Object entry : ((java.util.Hashtable<?, ?>) field(list, "contacts")).values()) {
            if ("team".equals(entry.toString())) {
                entryMenu(list, entry);
            }
        }
        // the numbers menu: its options row's chooser, the number, OK; back to the entry menu
        AccountsTest.choose(midlet, 65);
        assertEquals(3646, MidletTest.screenId(midlet));
        MidletTest.press(midlet, javax.microedition.lcdui.Canvas.FIRE);
        MidletTest.press(midlet, javax.microedition.lcdui.Canvas.FIRE);
        AccountsTest.choose(midlet, 256);
        key(-7);
        MidletTest.press(midlet, javax.microedition.lcdui.Canvas.UP);
        MidletTest.press(midlet, javax.microedition.lcdui.Canvas.UP);
        AccountsTest.choose(midlet, 63);
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) call(midlet, "unnamed.BufferPool", "getTextBox");
        box.setString("Shaxa");
        // Up to 4 s for the box to show the transliterated text.
        for (int i = 0; i < 40 && !box.getString().equals("Wbxb"); i++) {
            Thread.sleep(100);
        }
        // the editor's other soft key opens the SMS menu (3666); its first row sends
        otherKey(box);
        assertEquals(3666, MidletTest.screenId(midlet));
        MidletTest.press(midlet, javax.microedition.lcdui.Canvas.FIRE);
        assertEquals(3723, MidletTest.screenId(midlet));
        for (int i = 0; i < 30 && !outbox.exists(); i++) {
            Thread.sleep(100);
        }
        // One line per SMS: the prefixed number, a tab, the text and a newline; the picked
        // 89161234567 appears as +79161234567.
        assertEquals(call(midlet, "unnamed.TileLoader", "formatPrefixed", 399547, "+79161234567") + "\tWbxb\n",
                new String(java.nio.file.Files.readAllBytes(outbox.toPath()), "UTF-8"));
        // a text to another entry, no number picked for it: the chat editor's menu (2328)
        backToPage();
        entryMenu(list, "bob@local");
        AccountsTest.choose(midlet, 63);
        otherKey((javax.microedition.lcdui.TextBox) call(midlet, "unnamed.BufferPool", "getTextBox"));
        assertEquals(2328, MidletTest.screenId(midlet));
        // from bob's chat, the editor's menu's send row with no text typed sends nothing: notice
        // 313 on top, after it the chat
        backToPage();
        focus(invoke(list, "findEntry", "bob@local"));
        MidletTest.press(midlet, javax.microedition.lcdui.Canvas.FIRE);
        MidletTest.press(midlet, javax.microedition.lcdui.Canvas.FIRE);
        otherKey((javax.microedition.lcdui.TextBox) call(midlet, "unnamed.BufferPool", "getTextBox"));
        MidletTest.press(midlet, javax.microedition.lcdui.Canvas.FIRE);
        // With no text typed, notice 313 is on top of the chat.
        assertTrue(AccountsTest.row(midlet, 0).startsWith("#313"));
        MidletTest.press(midlet, javax.microedition.lcdui.Canvas.FIRE);
        assertEquals(2610, MidletTest.screenId(midlet));
    }

    /** The message editor's other soft key (Task.openDraftMenu: its menu). */
    private void otherKey(javax.microedition.lcdui.TextBox box) throws Exception {
        for (Object c : (Vector<?>) invoke(box, "getCommands")) {
            // Every command that is not the confirm is fired; the editor has one.
            if (((javax.microedition.lcdui.Command) c).getPriority() != 0) {
                ((javax.microedition.lcdui.CommandListener) invoke(box, "getCommandListener"))
                        .commandAction((javax.microedition.lcdui.Command) c, box);
            }
        }
        // 500 ms for the menu to open.
        Thread.sleep(500);
    }
}
