package main;

import static main.MidletTest.call;
import static main.MidletTest.press;
import static main.MidletTest.screenId;
import static main.MidletTest.start;
import static main.MidletTest.startFresh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import standin.HttpServer;
import unnamed.BufferPool;
import unnamed.HttpClient;
import unnamed.MenuController;
import unnamed.Registry;
import unnamed.RequestTask;

/**
 * The HTTP jobs without an account (update check, daily flag, capability report, sign-up), with
 * the HTTP stand-in on 127.0.0.1:17080.
 */
public class HttpJobsTest {

    /**
     * Started once for the class. The server and its log are shared by every test in the run, so
     * each test reads a count before it acts and waits for that count plus one.
     */
    @BeforeClass
    public static void standIn() {
        HttpServer.start();
    }

    /**
     * Polls for up to 400 × 50 ms, about 20 seconds. The final check is an equality, so more
     * entries of the kind than expected fail too. The server's log is added to the failure
     * message.
     */
    static void await(String kind, int count) throws Exception {
        for (int i = 0; i < 400 && HttpServer.count(kind) < count; i++) {
            Thread.sleep(50);
        }
        assertEquals(kind + HttpServer.log, count, HttpServer.count(kind));
    }

    /** Like MidletTest.call, through a method handle: polled calls would make reflection define classes in the host's loader. */
    static Object poll(MIDlet midlet, String type, String name, Object... args) throws Throwable {
        // The type is loaded through the MIDlet's own class loader, so the program's copy of the
        // class is called rather than the test's. Methods match by name and argument count only;
        // the first one found wins.
        for (Method method : midlet.getClass().getClassLoader().loadClass(type).getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                // The arguments are passed as given, so for a static method they are its
                // parameters.
                return MethodHandles.lookup().unreflect(method).invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Polls for up to 100 × 50 ms. It returns the current screen's baseIndex even when the wait
     * runs out, so the caller's assertEquals shows the screen actually reached.
     */
    static int awaitScreen(MIDlet midlet, int id) throws Throwable {
        Object screen = null;
        for (int i = 0; i < 100; i++) {
            screen = poll(midlet, "unnamed.Screens", "current");
            if (screen.getClass().getField("baseIndex").getInt(screen) == id) {
                break;
            }
            Thread.sleep(50);
        }
        return screen.getClass().getField("baseIndex").getInt(screen);
    }

    /** Job 22: the capability report at start, the update check from the main screen, the daily flag. */
    @Test
    public void updateCheckDailyFlagAndCapabilityReport() throws Throwable {
        // Read before start, because the log keeps earlier tests' reports.
        int reports = HttpServer.count("report ");
        MIDlet midlet = startFresh();
        await("report ", reports + 1);
        // that report may be an earlier copy's, sent after it stopped; this copy's probe (its address
        // and 127 bytes) is counted first, its report after it, and nothing else before the update
        int probe = 127;
        // The expected probe size is 127 plus the lengths of these three strings. For example,
        // lengths 20, 10 and 5 give 162.
        for (int id : new int[] { 1443503, 524319, 720916 }) {
            probe += ((String) call(midlet, "unnamed.Registry", "getString", id)).length();
        }
        // Counter 293 passes the probe size only once the report's bytes are added to it.
        for (int i = 0; i < 400 && (Integer) call(midlet, "unnamed.Registry", "getInt", 293) <= probe; i++) {
            Thread.sleep(50);
        }
        int reported = (Integer) call(midlet, "unnamed.Registry", "getInt", 293);
        assertTrue(reported > probe);
        // the report answers the stand-in's probes (a class probe here)
        assertTrue(HttpServer.log.toString(), HttpServer.log.toString().contains("<e n=\"javax.microedition.io.file.FileConnection\">true</e>"));

        // a newer version than the installed one offers the update on screen 3870 (the main screen's row)
        System.setProperty("standin.version", "21.0.0.0.0");
        // Set before the main screen's row 181 is chosen, so the update check receives this
        // version.
        AccountsTest.choose(midlet, 181);
        assertEquals(3870, awaitScreen(midlet, 3870));

        // the daily flag: asked once, read -1 while it runs, then the server's value
        int flags = HttpServer.count("flag");
        // the update check's traffic is counted when its connection closes
        int sent = reported;
        // Waits until counter 293 moves again. The update check is then counted, and the next
        // difference belongs to the flag request alone.
        for (int i = 0; i < 400 && sent == reported; i++) {
            Thread.sleep(50);
            sent = (Integer) call(midlet, "unnamed.Registry", "getInt", 293);
        }
        // The first call starts the request and reads -1 while it runs.
        assertEquals(-1, call(midlet, "unnamed.Task", "checkFlagTimed"));
        await("flag", flags + 1);
        // Gives the answer time to be stored after the server has logged the request.
        Thread.sleep(300);
        assertEquals(1, call(midlet, "unnamed.Task", "checkFlagTimed"));
        // The server was asked once: the later call read the stored value.
        assertEquals(flags + 1, HttpServer.count("flag"));
        // its traffic is counted once: the address and 127 bytes of estimated headers
        assertEquals(((String) call(midlet, "unnamed.Registry", "getString", 3609369)).length() + 127,
                (Integer) call(midlet, "unnamed.Registry", "getInt", 293) - sent);
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    /** An equal version offers nothing; the report waits 90 days across a restart; an error status keeps the flag. */
    @Test
    public void equalVersionReportPeriodAndErrorStatus() throws Throwable {
        int reports = HttpServer.count("report ");
        MIDlet midlet = startFresh();
        await("report ", reports + 1);

        // Registry string 1374 is the installed version, so the server answers with an equal one.
        System.setProperty("standin.version", (String) call(midlet, "unnamed.Registry", "getString", 1374));
        int updates = HttpServer.count("update");
        AccountsTest.choose(midlet, 181);
        await("update", updates + 1);
        Thread.sleep(500);
        // Screen 2715 is still shown, so no update was offered.
        assertEquals(2715, screenId(midlet));

        // the daily flag answered with an error status stays 0
        HttpServer.failNext = 500;
        call(midlet, "unnamed.Task", "checkFlagTimed");
        // The server resets failNext to 0 once that request is served.
        for (int i = 0; i < 100 && HttpServer.failNext != 0; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        assertEquals(0, call(midlet, "unnamed.Task", "checkFlagTimed"));

        // the report's time stamp (274) stays: no second report within 90 days
        Object sent = call(midlet, "unnamed.Registry", "getLong", 274);
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        // Restarted with start rather than startFresh, and the time stamp must come through the
        // restart unchanged.
        midlet = start(midlet);
        assertEquals(sent, call(midlet, "unnamed.Registry", "getLong", 274));
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    /**
     * Job 23, by keys from the main screen: a name without '@' ends in the request's error notice; a
     * wrong answer brings a new challenge image, the right one the accepted notice, which closes.
     */
    @Test
    public void signUpWithImageChallenge() throws Throwable {
        MIDlet midlet = startFresh();
        AccountsTest.choose(midlet, 340);
        assertEquals(1650, awaitScreen(midlet, 1650));
        // A name with no '@'.
        AccountsTest.type(midlet, "someone");
        AccountsTest.choose(midlet, 342);
        assertEquals(4526, awaitScreen(midlet, 4526));
        // FIRE closes the notice and leads back to 2715.
        press(midlet, Canvas.FIRE);
        assertEquals(2715, awaitScreen(midlet, 2715));

        AccountsTest.choose(midlet, 340);
        assertEquals(1650, awaitScreen(midlet, 1650));
        // Element 3 of slot 1267 holds the challenge image.
        Object[] request = (Object[]) poll(midlet, "unnamed.Registry", "getSlot", 1267);
        assertTrue(request[3] instanceof javax.microedition.lcdui.Image);
        AccountsTest.type(midlet, "someone@example");
        press(midlet, Canvas.DOWN);
        // A wrong answer to the challenge.
        AccountsTest.type(midlet, "0");
        int refused = HttpServer.count("signup refused");
        AccountsTest.choose(midlet, 342);
        await("signup refused", refused + 1);
        assertEquals(1650, awaitScreen(midlet, 1650));
        request = (Object[]) poll(midlet, "unnamed.Registry", "getSlot", 1267);
        for (int i = 0; i < 100 && request[3] == null; i++) {
            Thread.sleep(50);
        }
        press(midlet, Canvas.DOWN);
        // The server derives the right answer from element 6 of the request.
        AccountsTest.type(midlet, HttpServer.answerOf((String) request[6]));
        AccountsTest.choose(midlet, 342);
        await("signup accepted someone", 1);
        assertEquals(4526, awaitScreen(midlet, 4526));
        press(midlet, Canvas.FIRE);
        Thread.sleep(500);
        assertEquals(2715, screenId(midlet));
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    /**
     * Job 15: a time entry (the alerts screen's row 173, OK) is kept in BufferPool.entries, and
     * worker 10 reports the kept entries as signed reports.
     */
    @Test
    public void timeEntryIsKeptAndReported() throws Throwable {
        int events = HttpServer.count("event ");
        MIDlet midlet = startFresh();
        AccountsTest.choose(midlet, 19);
        AccountsTest.choose(midlet, 173);
        AccountsTest.choose(midlet, 6);
        await("event ", events + 1);
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    // The program's classes in this JVM (the stand-ins' table), with the lists its start makes
    // for open resources (MenuController.track) and sockets (slot 1372)
    static void rules() {
        standin.Table.load();
        // Runs only while openResources is null, so lists that a start has already made are kept.
        if (MenuController.openResources == null) {
            MenuController.openResources = new Vector();
            Registry.setSlot(1372, new Vector());
        }
    }

    /** A session socket dropped (state 3, as ContactList.resetTaskState does) still sends what was queued. */
    @Test
    public void droppedSessionSocketSendsWhatWasQueued() throws Exception {
        rules();
        // Port 0 takes any free port, on the loopback address, with a backlog of 1.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            RequestTask task = new RequestTask("127.0.0.1:" + server.getLocalPort());
            // The first poll connects. The connection then waits in the backlog until accept takes
            // it.
            task.poll();
            Socket socket = server.accept();
            task.send(BufferPool.newPacket().appendAsciiRaw("bye"));
            // The state is set after the send is queued, and the next poll must still write the
            // queued bytes.
            task.state = 3;
            task.poll();
            // Fails after 5 seconds instead of blocking the run if nothing arrives.
            socket.setSoTimeout(5000);
            byte[] sent = new byte[3];
            new DataInputStream(socket.getInputStream()).readFully(sent);
            // ISO-8859-1 maps each byte to one character.
            assertEquals("bye", new String(sent, "ISO-8859-1"));
        }
    }

    /**
     * A raw request to an address without a port goes to port 80 with the host alone after the
     * path, and so does one sent again on its connection (copyRequest).
     */
    @Test
    public void rawRequestsWithoutAPort() throws Exception {
        rules();
        // Binds port 80 itself, because the URL names no port.
        try (ServerSocket server = new ServerSocket(80, 1, InetAddress.getByName("127.0.0.1"))) {
            HttpClient client = HttpClient.create("http://127.0.0.1/r", 3);
            client.send(0);
            client.copyRequest(client, "GET", new Hashtable());
            // Accepted once: both requests must come over this one connection.
            Socket socket = server.accept();
            socket.setSoTimeout(5000);
            InputStream in = socket.getInputStream();
            // up to the blank line that ends the second request
            String host = Registry.getString(2953144) + "127.0.0.1\r\n";
            StringBuilder sent = new StringBuilder();
            // Reads one byte at a time until the text ends with the host line and a blank line, or
            // until the stream closes.
            for (int b; !sent.toString().endsWith(host + "\r\n") && (b = in.read()) != -1; ) {
                sent.append((char) b);
            }
            socket.close();
            // Counts the host's occurrences. The limit of -1 keeps trailing empty pieces, so "xH"
            // split on "H" gives 2 pieces and therefore 1 occurrence.
            assertEquals(sent.toString(), 2, sent.toString().split(java.util.regex.Pattern.quote(host), -1).length - 1);
        }
    }
}
