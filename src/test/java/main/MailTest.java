package main;

import static main.HttpJobsTest.await;
import static main.HttpJobsTest.awaitScreen;
import static main.HttpJobsTest.poll;
import static main.MidletTest.press;
import static main.MidletTest.startFresh;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import standin.HttpServer;
import standin.MailBoxes;
import unnamed.FileStore;
import unnamed.MenuController;

/** Mail folders of a logged-in ClientSession account, from the HTTP stand-in. */
public class MailTest {

    @BeforeClass
    public static void standIns() {
        HttpServer.start();
        // Throws IllegalStateException when the ports are already in use.
        try {
            standin.ClientServer.start();
        } catch (IllegalStateException e) {
            // another test run's copy serves the ports; the login is the same
        }
    }

    // alice@local made in the account editor from the main screen, logged in to the ClientSession stand-in
    static void login(MIDlet midlet) throws Throwable {
        AccountsTest.saveFromEditor(midlet, "alice@local", "alice1", 0, 0);
        // Waits up to 100 × 100 ms for account state 100. The valueOf(...).equals form tolerates a
        // null state. Nothing is asserted here, so a login that never finishes fails the later
        // steps.
        for (int i = 0; i < 100 && !Integer.valueOf(100).equals(AccountsTest.account(midlet, "state")); i++) {
            Thread.sleep(100);
        }
    }

    /** From the folder list: opens the focused folder's first message, then row n of its options (4732, on #). */
    static void messageOption(MIDlet midlet, int row) throws Throwable {
        // FIRE opens the focused folder. DOWN passes the header row to the first message, and FIRE
        // opens that message.
        press(midlet, Canvas.FIRE);
        assertEquals(1680, awaitScreen(midlet, 1680));
        press(midlet, Canvas.DOWN);
        press(midlet, Canvas.FIRE);
        assertEquals(4578, awaitScreen(midlet, 4578));
        XmppTest.key(midlet, Canvas.KEY_POUND);
        assertEquals(4732, awaitScreen(midlet, 4732));
        // Row 0 is the first option, so n DOWN presses reach row n.
        for (int i = 0; i < row; i++) {
            press(midlet, Canvas.DOWN);
        }
        press(midlet, Canvas.FIRE);
    }

    static Vector<?> rows(MIDlet midlet) throws Throwable {
        Object screen = poll(midlet, "unnamed.Screens", "current");
        return (Vector<?>) screen.getClass().getField("items").get(screen);
    }

    // The texts a row shows
    static String text(Object row) throws Throwable {
        // deepToString prints the contents of nested arrays, not their identities.
        return java.util.Arrays.deepToString(((Vector<?>) MidletTest.field(row, "items")).toArray());
    }

    /** Job 13: the folder list, a folder's first page, a second sync that brings only what changed, marks, move and delete. */
    @Test
    public void foldersAndAPageWithDeltaSync() throws Throwable {
        // Starts from empty mailboxes, because messages delivered by other tests would change the
        // counts and the ids.
        MailBoxes.clear();
        MailBoxes.deliver("bob@local", "alice@local", "hello", "first text", null);
        MailBoxes.deliver("carol@local", "alice@local", "again", "second text", null);
        MIDlet midlet = startFresh();
        // the alerts screen's other flags: the new-mail notice's row (setting 90)
        AccountsTest.choose(midlet, 19);
        AccountsTest.choose(midlet, 393);
        AccountsTest.choose(midlet, 90);
        XmppTest.key(midlet, -7);
        assertEquals(2715, awaitScreen(midlet, 2715));
        login(midlet);

        // the main screen's mail row: the folder list (header row, then the shown folders)
        AccountsTest.choose(midlet, 37);
        assertEquals(HttpServer.log.toString(), 4558, awaitScreen(midlet, 4558));
        Vector<?> folders = rows(midlet);
        // One header row plus four folders.
        assertEquals(1 + 4, folders.size());

        // the incoming folder: its page lists both messages, newest first
        press(midlet, Canvas.DOWN);
        press(midlet, Canvas.FIRE);
        assertEquals(1680, awaitScreen(midlet, 1680));
        assertTrue(HttpServer.log.toString(), HttpServer.log.contains("mail page 500000 1 full 2"));
        // The header plus two messages.
        assertEquals(1 + 2, rows(midlet).size());

        // a new mail brings the notice (setting 90); the second sync sends the known keys and gets
        // only the new message in full
        MailBoxes.deliver("bob@local", "alice@local", "third", "third text", null);
        // Waits up to 5 seconds for the notice of the third mail.
        for (int i = 0; i < 100 && !(Boolean) poll(midlet, "unnamed.AppCommands", "hasPendingNotice"); i++) {
            Thread.sleep(50);
        }
        assertTrue((Boolean) poll(midlet, "unnamed.AppCommands", "hasPendingNotice"));
        // Key -7 on the notice returns to the folder list, with the incoming folder still focused.
        XmppTest.key(midlet, -7);
        assertEquals(4558, awaitScreen(midlet, 4558));
        press(midlet, Canvas.FIRE);
        assertEquals(1680, awaitScreen(midlet, 1680));
        assertTrue(HttpServer.log.toString(), HttpServer.log.contains("mail page 500000 1 full 1"));
        // Newest first, so row 1 is "third", row 2 is "again" and row 3 is "hello".
        assertEquals(1 + 3, rows(midlet).size());
        assertTrue(text(rows(midlet).elementAt(2)).contains("again"));

        // the newest message opens with its text
        press(midlet, Canvas.DOWN);
        press(midlet, Canvas.FIRE);
        assertEquals(4578, awaitScreen(midlet, 4578));
        assertTrue(rows(midlet).toString(), HttpServer.log.contains("mail message m5 whole"));
        assertTrue(text(rows(midlet).elementAt(0)), text(rows(midlet).elementAt(0)).contains(" #898."));
        // Opening the message marks it 2. The expected count of 1 is absolute, because the
        // mailboxes were cleared.
        await("mail mark m5 2", 1);

        // marked unread again from the message's options (row 4)
        XmppTest.key(midlet, Canvas.KEY_POUND);
        assertEquals(4732, awaitScreen(midlet, 4732));
        // Four DOWN presses reach row 4 of the options.
        for (int i = 0; i < 4; i++) {
            press(midlet, Canvas.DOWN);
        }
        press(midlet, Canvas.FIRE);
        await("mail mark m5 1", 1);
        assertEquals(4578, awaitScreen(midlet, 4578));

        // moved to 500002 from the message's options (row 7): the folder's page without it, back
        // the folder list, back the main screen
        XmppTest.key(midlet, Canvas.KEY_POUND);
        assertEquals(4732, awaitScreen(midlet, 4732));
        for (int i = 0; i < 7; i++) {
            press(midlet, Canvas.DOWN);
        }
        press(midlet, Canvas.FIRE);
        assertEquals(1680, awaitScreen(midlet, 1680));
        assertTrue(HttpServer.log.toString(), HttpServer.log.contains("mail move m5 500002"));
        // The header and the two messages that stayed.
        assertEquals(1 + 2, rows(midlet).size());
        XmppTest.key(midlet, -7);
        assertEquals(4558, awaitScreen(midlet, 4558));

        // opened in the move target, the options' row 835 (the ninth) deletes it for good
        Vector<?> list = rows(midlet);
        // Stays 0 when no row holds a Board of type 500002. When several rows match, the last one
        // wins.
        int target = 0;
        for (int i = 0; i < list.size(); i++) {
            Object board = MidletTest.field(list.elementAt(i), "data");
            if (board != null && board.getClass().getSimpleName().equals("Board") && (Integer) MidletTest.field(board, "type") == 500002) {
                target = i;
            }
        }
        // the moved unread message counts in the target, no more in the incoming folder; the account
        // (the header, as loaded before the third mail) still counts it, until it is read there
        assertTrue(text(list.elementAt(0)), text(list.elementAt(0)).contains("null, [2, "));
        assertTrue(text(list.elementAt(1)), text(list.elementAt(1)).contains("null, [2, "));
        assertTrue(text(list.elementAt(target)), text(list.elementAt(target)).contains("null, [1, "));
        // Moves the focus from wherever the cursor is down to the target folder.
        for (int i = (Integer) MidletTest.field(poll(midlet, "unnamed.Screens", "current"), "cursorIndex"); i < target; i++) {
            press(midlet, Canvas.DOWN);
        }
        // Row 8 is the ninth row, 835.
        messageOption(midlet, 8);
        // Deleting is a move to -1.
        await("mail move m5 -1", 1);
        assertEquals(1680, awaitScreen(midlet, 1680));
        // Only the header row remains.
        assertEquals(1, rows(midlet).size());
        XmppTest.key(midlet, -7);
        assertEquals(4558, awaitScreen(midlet, 4558));
        assertTrue(text(rows(midlet).elementAt(target)), text(rows(midlet).elementAt(target)).contains(", 0,"));
        assertTrue(text(rows(midlet).elementAt(0)), text(rows(midlet).elementAt(0)).contains("null, [1, "));
        XmppTest.key(midlet, -7);
        assertEquals(2715, awaitScreen(midlet, 2715));
        // the third mail's notice marked the folders for reloading: opened again from the main screen,
        // the list shows the server's count (the two first mails unread)
        AccountsTest.choose(midlet, 37);
        assertEquals(4558, awaitScreen(midlet, 4558));
        assertTrue(text(rows(midlet).elementAt(0)), text(rows(midlet).elementAt(0)).contains("null, [2, "));
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    /** Job 14: a reply is prefilled from the open message, sent, and arrives in the sender's mailbox and sent items. */
    @Test
    public void replyIsPrefilledAndSent() throws Throwable {
        MailBoxes.clear();
        MailBoxes.deliver("bob@local", "alice@local", "question", "question text", null);
        MIDlet midlet = startFresh();
        login(midlet);
        AccountsTest.choose(midlet, 37);
        assertEquals(4558, awaitScreen(midlet, 4558));
        // Focuses the first folder.
        press(midlet, Canvas.DOWN);

        // the message's options: reply (the first row) fills the form with the sender
        messageOption(midlet, 0);
        assertEquals(4854, awaitScreen(midlet, 4854));
        // String 1350 holds the form's recipient.
        assertEquals("bob@local", poll(midlet, "unnamed.Registry", "getString", 1350));
        // Row 4's data[0] is the subject: prefix 199479 followed by the original subject.
        assertEquals(poll(midlet, "unnamed.Registry", "getString", 199479) + "question",
                ((Object[]) MidletTest.field(rows(midlet).elementAt(4), "data"))[0]);
        // Read before sending, because earlier tests' sends stay in the log.
        int sent = HttpServer.count("mail sent bob@local");
        AccountsTest.choose(midlet, 353);
        await("mail sent bob@local", sent + 1);

        // the form and the options closed: the message view, whose # opens the options again:
        // forward (the third row) shows the form again, no recipient, the text fetched for it
        assertEquals(4578, awaitScreen(midlet, 4578));
        XmppTest.key(midlet, Canvas.KEY_POUND);
        assertEquals(4732, awaitScreen(midlet, 4732));
        // Two DOWN presses reach the third row, which is forward.
        press(midlet, Canvas.DOWN);
        press(midlet, Canvas.DOWN);
        press(midlet, Canvas.FIRE);
        assertEquals(4854, awaitScreen(midlet, 4854));
        assertEquals("", poll(midlet, "unnamed.Registry", "getString", 1350));
        // Forwarding uses prefix 199476 instead of the reply's.
        assertEquals(poll(midlet, "unnamed.Registry", "getString", 199476) + "question",
                ((Object[]) MidletTest.field(rows(midlet).elementAt(4), "data"))[0]);
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    /**
     * Job 14, by keys from a folder list's options: no recipient shows notice 868 over the form; a
     * typed subject stays when a recipient is typed; a contact checked in the picker (drawn from its
     * top on a second opening) is added; a send the server fails shows its notice over the form;
     * the mail goes to both, and the form and the options close to the folder's list.
     */
    @Test
    public void recipientPickedFromTheContacts() throws Throwable {
        MailBoxes.clear();
        MIDlet midlet = startFresh();
        login(midlet);
        AccountsTest.choose(midlet, 37);
        assertEquals(4558, awaitScreen(midlet, 4558));
        press(midlet, Canvas.DOWN);
        press(midlet, Canvas.FIRE);
        assertEquals(1680, awaitScreen(midlet, 1680));
        // The folder list's options. FIRE takes their first row, which is a new mail.
        XmppTest.key(midlet, Canvas.KEY_POUND);
        press(midlet, Canvas.FIRE);
        assertEquals(4854, awaitScreen(midlet, 4854));
        // Sending with no recipient brings the notice instead.
        AccountsTest.choose(midlet, 353);
        assertEquals(4526, awaitScreen(midlet, 4526));
        // FIRE closes the notice and returns to the form.
        press(midlet, Canvas.FIRE);
        assertEquals(4854, awaitScreen(midlet, 4854));

        // the subject (row 4), then the recipient row (1): the form built again keeps both and the focus
        press(midlet, Canvas.UP);
        press(midlet, Canvas.UP);
        AccountsTest.type(midlet, "news");
        press(midlet, Canvas.UP);
        press(midlet, Canvas.UP);
        press(midlet, Canvas.UP);
        AccountsTest.type(midlet, "carol@local");
        // Gives the form time to be built again after typing.
        Thread.sleep(300);
        assertEquals("news", ((Object[]) MidletTest.field(rows(midlet).elementAt(4), "data"))[0]);
        assertEquals(1, MidletTest.field(poll(midlet, "unnamed.Screens", "current"), "cursorIndex"));

        // the first row opens the picker: the filter row, then alice's contacts; bob checked
        press(midlet, Canvas.UP);
        press(midlet, Canvas.FIRE);
        assertEquals(5527, awaitScreen(midlet, 5527));
        // The picker's contacts come from the server's address book.
        await("book page 2 of 4", 1);
        // The filter row plus four contacts.
        assertEquals(1 + 4, rows(midlet).size());
        // Checks the first contact.
        press(midlet, Canvas.DOWN);
        press(midlet, Canvas.FIRE);
        XmppTest.key(midlet, -7);
        assertEquals(4854, awaitScreen(midlet, 4854));
        press(midlet, Canvas.FIRE);
        assertEquals(5527, awaitScreen(midlet, 5527));
        // Shown from the top even though the picker was scrolled before.
        assertEquals(0, MidletTest.field(poll(midlet, "unnamed.Screens", "current"), "scrollOffset"));
        XmppTest.key(midlet, -7);
        assertEquals(4854, awaitScreen(midlet, 4854));
        HttpServer.failNext = 500;
        AccountsTest.choose(midlet, 353);
        assertEquals(4526, awaitScreen(midlet, 4526));
        press(midlet, Canvas.FIRE);
        assertEquals(4854, awaitScreen(midlet, 4854));
        AccountsTest.choose(midlet, 353);
        await("mail sent carol@local news", 1);
        await("mail sent bob@local news", 1);
        // A successful send closes both the form and the options.
        assertEquals(1680, awaitScreen(midlet, 1680));
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    /** Job 14: the open message's attachment, from its options' last row, downloads into a file under the JSR-75 root. */
    @Test
    public void attachmentDownloadsIntoAFile() throws Throwable {
        MailBoxes.clear();
        MailBoxes.deliver("bob@local", "alice@local", "files", "the notes", "notes");
        MIDlet midlet = startFresh();
        // The JSR-75 root the emulator maps to /root1. It is made before the download so the file
        // can be created in it.
        File root = new File(System.getProperty("user.home"), ".microemulator/filesystem/root1");
        root.mkdirs();
        login(midlet);
        AccountsTest.choose(midlet, 37);
        assertEquals(4558, awaitScreen(midlet, 4558));
        press(midlet, Canvas.DOWN);
        // Row 8 is the options' last row for this message.
        messageOption(midlet, 8);
        await("mail attachment m1", 1);

        // the download dialog ends in the notice of its end; the file holds the attachment's bytes
        assertEquals(4526, awaitScreen(midlet, 4526));
        // The file name is the attachment's name followed by suffix string 265313.
        File file = new File(root, "notes" + poll(midlet, "unnamed.Registry", "getString", 265313));
        assertArrayEquals(MailBoxes.content("alice@local", "m1"), Files.readAllBytes(file.toPath()));
        // FIRE closes the end notice and leads back to the message.
        press(midlet, Canvas.FIRE);
        assertEquals(4578, awaitScreen(midlet, 4578));
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    /** A file written from a position set before its connection opens (FileStore.seekTo) is written there. */
    @Test
    public void fileIsWrittenWhereItsPositionWasSet() throws Exception {
        // openFileStore needs the lists that rules() makes.
        HttpJobsTest.rules();
        File file = new File(DeviceTest.home(), ".microemulator/filesystem/root1/f");
        Files.write(file.toPath(), "0123456789".getBytes());
        FileStore store = MenuController.openFileStore("/root1/f");
        // The position is set before any write.
        store.seekTo(4);
        store.writeBytes("ab".getBytes(), 2);
        store.closeAll();
        // Writing 2 bytes at position 4 replaces bytes 4 and 5 only, and the length stays 10.
        assertEquals("0123ab6789", new String(Files.readAllBytes(file.toPath())));
    }

    /** A page task left cancelled (PageNavigator.cancelPending) does not keep a folder from opening. */
    @Test
    public void folderOpensAfterACancelledPageTask() throws Throwable {
        MailBoxes.clear();
        MailBoxes.deliver("bob@local", "alice@local", "hello", "text", null);
        MIDlet midlet = startFresh();
        login(midlet);
        AccountsTest.choose(midlet, 37);
        assertEquals(4558, awaitScreen(midlet, 4558));
        // a page task still pending, as navigateTo leaves its prefetch, is cancelled
        Class<?> pages = midlet.getClass().getClassLoader().loadClass("unnamed.PageNavigator");
        // A static field, so it is set with a null target.
        Field pending = pages.getDeclaredField("pendingTask");
        pending.setAccessible(true);
        pending.set(null, pages.getClassLoader().loadClass("unnamed.TaskState").getConstructor().newInstance());
        poll(midlet, "unnamed.PageNavigator", "cancelPending");
        press(midlet, Canvas.DOWN);
        press(midlet, Canvas.FIRE);
        assertEquals(1680, awaitScreen(midlet, 1680));
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    /** Job 13: scrolling to the end of a folder's first pages loads the pages after them. */
    @Test
    public void scrollingLoadsTheNextPage() throws Throwable {
        MailBoxes.clear();
        // Forty-five messages, more than the first pages show.
        for (int i = 0; i < 45; i++) {
            MailBoxes.deliver("bob@local", "alice@local", "subject" + i, "text" + i, null);
        }
        MIDlet midlet = startFresh();
        login(midlet);
        AccountsTest.choose(midlet, 37);
        assertEquals(4558, awaitScreen(midlet, 4558));
        press(midlet, Canvas.DOWN);
        press(midlet, Canvas.FIRE);
        assertEquals(1680, awaitScreen(midlet, 1680));
        // The last row of the first pages. It must be gone once the next page replaces the list.
        Object first = rows(midlet).lastElement();
        int shown = rows(midlet).size();
        // One DOWN per shown row reaches the end. The pause lets each press be handled.
        for (int i = 0; i < shown; i++) {
            press(midlet, Canvas.DOWN);
            Thread.sleep(60);
        }
        await("mail page 500000 3", 1);
        // Waits up to 5 seconds for the list to be replaced.
        for (int i = 0; i < 100 && rows(midlet).contains(first); i++) {
            Thread.sleep(50);
        }
        assertEquals(1680, awaitScreen(midlet, 1680));
        assertTrue(!rows(midlet).contains(first));

        // the list's options (#): the second row marks the focused message and closes them; the
        // first row, a new mail, opens the compose form
        XmppTest.key(midlet, Canvas.KEY_POUND);
        assertEquals(4643, awaitScreen(midlet, 4643));
        // The second row marks the message and closes the options.
        press(midlet, Canvas.DOWN);
        press(midlet, Canvas.FIRE);
        assertEquals(1680, awaitScreen(midlet, 1680));
        XmppTest.key(midlet, Canvas.KEY_POUND);
        assertEquals(4643, awaitScreen(midlet, 4643));
        // The first row is a new mail.
        press(midlet, Canvas.FIRE);
        assertEquals(4854, awaitScreen(midlet, 4854));
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }
}
