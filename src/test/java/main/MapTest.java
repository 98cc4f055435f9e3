package main;

import static main.MidletTest.call;
import static main.MidletTest.press;
import static main.MidletTest.screenId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import standin.MapServer;
import standin.NmeaReceiver;
import standin.TileServer;

/**
 * The map (job 15), the own position (job 16) and the map objects and places (job 18), worked from
 * the main screen with the stand-ins running.
 */
public class MapTest {

    // Main-screen row of the map (action 113, GpsTracker.startRecording)
    static final int MAP_ROW = 11;

    /**
     * Presses DOWN MAP_ROW times from the main screen's first row, so the focus must start there;
     * it ends on the map screen 1606 or fails.
     */
    static MIDlet openMap(MIDlet midlet) throws Exception {
        for (int i = 0; i < MAP_ROW; i++) {
            press(midlet, Canvas.DOWN);
        }
        press(midlet, Canvas.FIRE);
        // The map asks first whether to share the position; the right soft key declines
        if (screenId(midlet) != 1606) {
            key(midlet, "keyPressed", -7);
        }
        assertEquals(1606, screenId(midlet));
        return midlet;
    }

    /** Opens the map menu and runs its row. */
    static void menuRow(MIDlet midlet, int row) throws Exception {
        press(midlet, Canvas.DOWN);
        if (screenId(midlet) != 3020) {
            // the first press on the map turns the online mode on
            press(midlet, Canvas.DOWN);
        }
        assertEquals(3020, screenId(midlet));
        // Rows count from the menu's first row: row 0 runs the first one without any DOWN press.
        for (int i = 0; i < row; i++) {
            press(midlet, Canvas.DOWN);
        }
        press(midlet, Canvas.FIRE);
    }

    /**
     * Sends a raw key code or pointer event, unlike press, which maps a game action.
     * getDeclaredMethod searches only the canvas's own class, so the event method must be declared
     * there with one int parameter per argument.
     */
    static void key(MIDlet midlet, String event, int... args) throws Exception {
        Canvas canvas = (Canvas) call(midlet, "unnamed.Registry", "getMainCanvas");
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        Method method = canvas.getClass().getDeclaredMethod(event, types);
        method.setAccessible(true);
        method.invoke(canvas, values);
        // The same pause as press, so the program's loop acts before the next step.
        Thread.sleep(300);
    }

    /** Paints the main canvas into an image, as the display would (the host without a window does not). */
    static Image paint(MIDlet midlet) throws Exception {
        Canvas canvas = (Canvas) call(midlet, "unnamed.Registry", "getMainCanvas");
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        // Looked up on the concrete class, so paint must be declared there and not only inherited.
        Method paint = canvas.getClass().getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(canvas, image.getGraphics());
        return image;
    }

    /** Tiles of kind 1 at this zoom in the program's LRU cache (slot 1394) that are not the placeholder. */
    static int tiles(MIDlet midlet, int zoom) throws Exception {
        // Classes come through the program's loader, so the cache and key classes are the running
        // program's.
        Object cache = call(midlet, "unnamed.Registry", "getSlot", 1394);
        Object placeholder = call(midlet, "unnamed.Registry", "getSlot", 1393);
        Method get = cache.getClass().getMethod("get", Object.class);
        int n = 0;
        for (Enumeration<?> e = (Enumeration<?>) cache.getClass().getMethod("keys").invoke(cache); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            // The placeholder test is by identity: an entry counts only if it is not the very
            // placeholder object kept in slot 1393.
            if (key.getClass().getField("kind").getInt(key) == 1 && key.getClass().getField("tileZoom").getInt(key) == zoom
                    && get.invoke(cache, key) != placeholder) {
                n++;
            }
        }
        return n;
    }

    static int zoom(MIDlet midlet) throws Exception {
        // levelText must be plain digits; anything else throws NumberFormatException.
        return Integer.parseInt((String) call(midlet, "unnamed.MapState", "levelText"));
    }

    static long centreX(MIDlet midlet) throws Exception {
        // The class is loaded through the MIDlet's own class loader so the static field read is
        // the running program's. getLong(null) requires centreX to be a static long.
        return midlet.getClass().getClassLoader().loadClass("unnamed.MapState").getField("centreX").getLong(null);
    }

    static long ownX(MIDlet midlet) throws Exception {
        return (Long) call(midlet, "unnamed.Registry", "getLong", 1590);
    }

    /**
     * Converts a longitude through the program's own conversion, so tests compare it with centreX
     * and ownX in the same units.
     */
    static long x(MIDlet midlet, double longitude) throws Exception {
        return (Long) midlet.getClass().getClassLoader().loadClass("unnamed.MenuController")
                .getMethod("toRadians", double.class).invoke(null, longitude);
    }

    /** Paints until the condition holds, for up to 10 s. */
    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * The condition is tried before each paint, so a condition that already holds paints nothing.
     * At most 100 rounds of 100 ms plus paint time. The last check repeats the condition, so a
     * timeout fails the test.
     */
    static void await(MIDlet midlet, Condition condition) throws Exception {
        for (int i = 0; i < 100 && !condition.holds(); i++) {
            // Painting each round stands in for the display, which without a window never calls
            // paint.
            paint(midlet);
            Thread.sleep(100);
        }
        assertTrue(condition.holds());
    }

    @Test
    public void showsServedTilesZoomsPansAndReopensFromTheRecordStores() throws Exception {
        // Latitude first, then longitude: the map opens around x(37.62).
        System.setProperty("location.position", "55.75,37.62");
        TileServer.start();
        final MIDlet midlet = openMap(MidletTest.startFresh());
        // The map opens at zoom 14 and waits for at least four served tiles there.
        await(midlet, () -> zoom(midlet) == 14 && tiles(midlet, 14) >= 4);

        // right zooms in, left out; a drag moves the centre against it
        press(midlet, Canvas.RIGHT);
        await(midlet, () -> zoom(midlet) == 15 && tiles(midlet, 15) >= 4);
        press(midlet, Canvas.LEFT);
        assertEquals(14, zoom(midlet));
        // Four pointer events move the pointer 60 pixels right in 20-pixel steps. The centre must
        // move left by more than 300 units.
        long before = centreX(midlet);
        key(midlet, "pointerPressed", 100, 150);
        key(midlet, "pointerDragged", 120, 150);
        key(midlet, "pointerDragged", 140, 150);
        key(midlet, "pointerDragged", 160, 150);
        key(midlet, "pointerReleased", 160, 150);
        assertTrue(centreX(midlet) < before - 300);

        // with the tile server gone, the map opens again from the record stores
        TileServer.stop();
        // The old instance is passed to start, so start waits for a new one, not the destroyed
        // one.
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        final MIDlet again = openMap(MidletTest.start(midlet));
        await(again, () -> tiles(again, 14) >= 4);
        MIDletBridge.getMIDletAccess(again).destroyApp(true);
        // The server is started again so the next test finds it running.
        TileServer.start();
    }

    /**
     * Settings 256/257 choose the JSR-75 file cache in folder 233: with the tile server and the GPS gone,
     * the map opens again at the view it stored and draws its tiles from the files.
     */
    @Test
    public void reopensFromTheFileCacheWithTheTileServerStopped() throws Exception {
        System.setProperty("location.position", "55.75,37.62");
        TileServer.start();
        MIDlet midlet = MidletTest.startFresh();
        // The host's file-system root must exist for the folder path /root1/map/ typed below.
        new File(System.getProperty("user.home"), ".microemulator/filesystem/root1").mkdirs();
        // the alerts screen's other flags: the cache's folder row, then the rows of its two flags
        AccountsTest.choose(midlet, 19);
        AccountsTest.choose(midlet, 393);
        AccountsTest.down(midlet, 5);
        AccountsTest.type(midlet, "/root1/map/");
        AccountsTest.choose(midlet, 256);
        AccountsTest.choose(midlet, 393);
        AccountsTest.choose(midlet, 257);
        // The right soft key leaves the settings.
        key(midlet, "keyPressed", -7);
        press(midlet, Canvas.UP);
        final MIDlet m = openMap(midlet);
        // zoom 10: the files keep zooms 5..7 and 9..10 (11..16 go by map zones, and none is known)
        for (int i = 0; i < 4; i++) {
            press(m, Canvas.LEFT);
        }
        await(m, () -> zoom(m) == 10 && tiles(m, 10) >= 4);
        Class<?> view = m.getClass().getClassLoader().loadClass("unnamed.MapState");
        // The view is kept so the new instance can be put back at it before the map opens.
        long x = view.getField("centreX").getLong(null), y = view.getField("centreY").getLong(null);

        // no GPS fix either, which would zoom the map in to 14 (where the loader gives up on the server)
        TileServer.stop();
        System.clearProperty("location.position");
        MIDletBridge.getMIDletAccess(m).destroyApp(true);
        final MIDlet again = MidletTest.start(m);
        view = again.getClass().getClassLoader().loadClass("unnamed.MapState");
        // Position and zoom are set before openMap, so the map opens on the tiles kept at zoom 10.
        view.getMethod("setPosition", long.class, long.class).invoke(null, x, y);
        view.getMethod("setZoom", int.class).invoke(null, 10);
        openMap(again);
        await(again, () -> tiles(again, 10) >= 4);
        MIDletBridge.getMIDletAccess(again).destroyApp(true);
        TileServer.start();
    }

    /**
     * The file cache's store of zooms 5..7 has a pointer for each block of 8 by 8 zoom-5 tiles, 9 blocks
     * in x by 11 in y: a tile of the block right of its corner and one of the block 9 above it keep their own.
     */
    @Test
    public void fileCacheKeepsTheTilesOfEachBlockApart() throws Exception {
        MIDlet midlet = MidletTest.startFresh();
        new File(System.getProperty("user.home"), ".microemulator/filesystem/root1").mkdirs();
        // Folder and flag are set before the two init calls, so the parser and the cache read
        // them.
        call(midlet, "unnamed.Registry", "setString", 233, "/root1/map/");
        call(midlet, "unnamed.Registry", "setInt", 257, 1);
        call(midlet, "unnamed.ConfigParser", "init");
        call(midlet, "unnamed.ImageCache", "init");
        Constructor<?> task = midlet.getClass().getClassLoader().loadClass("unnamed.Task")
                .getConstructor(int.class, int.class, int.class, int.class);
        // The two tasks differ only in their middle arguments, one per block.
        Object right = task.newInstance(1, -27, -41, 5), up = task.newInstance(1, -35, 31, 5);
        // Sizes 1 and 2 tell the images apart: each task must read back its own width, so neither
        // store overwrote the other.
        for (int size = 1; size <= 2; size++) {
            byte[] png = png(size);
            // call finds storeImage by the arguments' runtime classes; the int length goes as
            // Integer.
            call(midlet, "unnamed.ImageCache", "storeImage", size == 1 ? right : up, png, png.length);
        }
        assertEquals(1, ((Image) call(midlet, "unnamed.ImageCache", "getImage", right)).getWidth());
        assertEquals(2, ((Image) call(midlet, "unnamed.ImageCache", "getImage", up)).getWidth());
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    static byte[] png(int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A black size-by-size square encoded as PNG; only its width is checked.
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void ownPositionFollowsTheGpsTheBluetoothReceiverAndTheNetworkLookup() throws Exception {
        System.setProperty("location.position", "55.75,37.62");
        // the receiver is a Bluetooth device of its own, in another process, as the README runs it
        Process receiver = new ProcessBuilder("java", "-Dnmea.position=59.93,30.31", "-cp",
                System.getProperty("java.class.path"), NmeaReceiver.class.getName()).redirectOutput(ProcessBuilder.Redirect.INHERIT)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // These are set before the program starts, so its Bluetooth calls go to the emulated stack
        // at the receiver's RMI port.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", Integer.toString(NmeaReceiver.PORT));
        TileServer.start();
        MapServer.start();
        try {
            ownPosition(openMap(MidletTest.startFresh()));
        } finally {
            // The receiver process is ended even when the test fails, so none outlives it.
            receiver.destroy();
        }
    }

    private static void ownPosition(final MIDlet midlet) throws Exception {
        // the map opens at the GPS position, and the marker follows it
        assertEquals(x(midlet, 37.62), centreX(midlet), 2);
        // Changing the property moves the GPS fix the program reads.
        System.setProperty("location.position", "55.76,37.64");
        await(midlet, () -> Math.abs(ownX(midlet) - x(midlet, 37.64)) < 2);

        // the Bluetooth receiver found by the scan becomes the source
        menuRow(midlet, 1);
        // The scan may take up to 30 s before its screen 3060 shows.
        for (int i = 0; i < 300 && screenId(midlet) != 3060; i++) {
            Thread.sleep(100);
        }
        assertEquals(3060, screenId(midlet));
        press(midlet, Canvas.FIRE);
        // The Bluetooth fix allows 20 units rather than 2.
        await(midlet, () -> Math.abs(ownX(midlet) - x(midlet, 30.31)) < 20);
        assertEquals(x(midlet, 30.31), centreX(midlet), 20);

        // the network lookup centres the map on the position the service gives
        System.setProperty("lookup.position", "55.70,37.50,1000");
        menuRow(midlet, 2);
        await(midlet, () -> Math.abs(centreX(midlet) - x(midlet, 37.50)) < 2);
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    @Test
    public void downloadsTheMapObjectsInViewAndCentresOnAFoundPlace() throws Exception {
        System.setProperty("location.position", "55.75,37.62");
        TileServer.start();
        MapServer.start();
        final MIDlet midlet = openMap(MidletTest.startFresh());
        // the three places of the stand-in around the view, none of those far away
        menuRow(midlet, 4);
        // Slot 1404 stays null until the download is merged.
        await(midlet, () -> call(midlet, "unnamed.Registry", "getVector", 1404) != null);
        Vector<?> objects = (Vector<?>) call(midlet, "unnamed.Registry", "getVector", 1404);
        assertEquals(3, objects.size());
        key(midlet, "keyPressed", -7);

        // a search lists the matching place; choosing it centres the map there
        menuRow(midlet, 3);
        assertEquals(1729, screenId(midlet));
        AccountsTest.type(midlet, "bri");
        press(midlet, Canvas.DOWN);
        press(midlet, Canvas.FIRE);
        // Slot 1400 holds the search's matches; "bri" must leave exactly one.
        await(midlet, () -> ((Vector<?>) call(midlet, "unnamed.Registry", "getVector", 1400)).size() == 1);
        key(midlet, "keyPressed", -7);
        menuRow(midlet, 5);
        assertEquals(1745, screenId(midlet));
        press(midlet, Canvas.FIRE);
        assertEquals(x(midlet, 37.6270), centreX(midlet), 2);
        // on the map the chosen place at the centre has the focus and shows its label bubble;
        // up centres on the own position, which drops it
        key(midlet, "keyPressed", -7);
        // The focused place's bubble shows only after painting, so the check paints each time.
        await(midlet, () -> bubble(paint(midlet)) > 0);
        press(midlet, Canvas.UP);
        await(midlet, () -> bubble(paint(midlet)) == 0);
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    /**
     * Contacts' places from ClientSession location records (0x1077) draw on the map where they are
     * once the position is shared: one as a marker, two in one cell as a cluster; the base tiles stay.
     */
    @Test
    public void contactsPlacesDrawOnTheMapAndMergeIntoAClusterInOneCell() throws Exception {
        System.setProperty("location.position", "55.75,37.62");
        TileServer.start();
        standin.ClientServer.start();
        final MIDlet midlet = MidletTest.startFresh();
        AccountsTest.saveFromEditor(midlet, "alice@local", "alice1", 0, 0);
        ClientSessionTest.ready(call(midlet, "unnamed.Registry", "getContactList"));
        AccountsTest.saveFromEditor(midlet, "bob@local", "bob1", 0, 1);
        ClientSessionTest.ready(call(midlet, "unnamed.Registry", "getContactList"));
        // from the editor's row to the map's; the share question's OK shares bob's place (the GPS's),
        // which alice's entry of bob draws; the accounts' own places (layer 278) go off
        AccountsTest.down(midlet, MAP_ROW - 7);
        press(midlet, Canvas.FIRE);
        await(midlet, () -> screenId(midlet) == 3324);
        press(midlet, Canvas.FIRE);
        assertEquals(1606, screenId(midlet));
        // the phone moves on, so its own marker no longer covers bob's place
        System.setProperty("location.position", "55.7530,37.6260");
        // Each paint shows a single marker and no cluster yet.
        await(midlet, () -> count(paint(midlet), SINGLE) > 0 && count(paint(midlet), CLUSTER) == 0);
        // alice's fix in the same cell, from the account menu's other jobs (2552): the position
        // sender's row, alice in the accounts' chooser and the notice's OK; bob's entry of alice
        // draws it beside bob's place: a cluster
        System.setProperty("location.position", "55.7501,37.6201");
        await(midlet, () -> Math.abs(ownX(midlet) - x(midlet, 37.6201)) < 2);
        key(midlet, "keyPressed", -7);
        AccountsTest.choose(midlet, 18);
        AccountsTest.choose(midlet, 4);
        AccountsTest.choose(midlet, 147);
        DeviceTest.choose(midlet, "alice@local");
        press(midlet, Canvas.FIRE);
        // Up to five right soft keys back out to the main screen 2715.
        for (int i = 0; i < 5 && screenId(midlet) != 2715; i++) {
            key(midlet, "keyPressed", -7);
        }
        System.setProperty("location.position", "55.7530,37.6260");
        AccountsTest.choose(midlet, 113);
        await(midlet, () -> count(paint(midlet), CLUSTER) > 0 && count(paint(midlet), SINGLE) == 0);
        // dragged so the view spans three by two tiles: with the labels' layer the cache keeps all
        // six base tiles, painted again and again
        key(midlet, "pointerPressed", 40, 40);
        key(midlet, "pointerDragged", 70, 70);
        key(midlet, "pointerDragged", 100, 100);
        key(midlet, "pointerDragged", 130, 130);
        key(midlet, "pointerReleased", 130, 130);
        // Exactly six: the view spans three by two tiles.
        await(midlet, () -> tiles(midlet, zoom(midlet)) == 6);
        // Ten more paints must neither add nor drop a cached tile.
        for (int i = 0; i < 10; i++) {
            paint(midlet);
        }
        assertEquals(6, tiles(midlet, zoom(midlet)));
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        // System properties are JVM-wide, so the default position is put back for later tests.
        System.setProperty("location.position", "55.75,37.62");
    }

    // The plain discs of the map's markers 23 (cluster) and 26 (single), Images.plainIcon
    private static final int CLUSTER = 0x9860C0;
    private static final int SINGLE = 0xE660C0;

    // Pixels of the bubbles' colour (5202) below the busy text at the top left
    private static int bubble(Image image) {
        // Drops the top 30 rows; the canvas must be taller than 30 pixels or createImage throws.
        return count(Image.createImage(image, 0, 30, image.getWidth(), image.getHeight() - 30, 0), 0xFFFFE0);
    }

    // Pixels of one colour (a marker's plain disc)
    private static int count(Image image, int colour) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int n = 0;
        for (int p : rgb) {
            // Only the low 24 bits are compared, so alpha does not matter.
            if ((p & 0xFFFFFF) == colour) {
                n++;
            }
        }
        return n;
    }

    /**
     * The map menu's events row downloads the stand-in's events; with the position shared (the labels
     * on) each draws as its kind's icon where it is, and the HUD's panel shows.
     */
    @Test
    public void eventsDownloadFromTheMapMenuAndDrawAsTheirKindsIcons() throws Exception {
        System.setProperty("location.position", "55.75,37.62");
        TileServer.start();
        MapServer.start();
        standin.ClientServer.start();
        final MIDlet midlet = MidletTest.startFresh();
        // the sound and map flags (1628): the third row shows the HUD's panel (setting 230)
        AccountsTest.choose(midlet, 2);
        AccountsTest.down(midlet, 2);
        press(midlet, Canvas.FIRE);
        AccountsTest.saveFromEditor(midlet, "alice@local", "alice1", 0, 0);
        ClientSessionTest.ready(call(midlet, "unnamed.Registry", "getContactList"));
        AccountsTest.choose(midlet, 113);
        // the share question's OK shares the position and turns the labels on
        await(midlet, () -> screenId(midlet) == 3324);
        press(midlet, Canvas.FIRE);
        assertEquals(1606, screenId(midlet));
        await(midlet, () -> zoom(midlet) >= 9);
        // No event icons before the events row runs.
        assertEquals(0, icons(paint(midlet)));
        // the HUD's panel (colour 5202) with the labels
        assertTrue(count(paint(midlet), 0xFFFFE0) > 0);
        // dragged off the own position, where a contact's place the server still keeps would show its
        // label bubble over the icons
        key(midlet, "pointerPressed", 60, 100);
        key(midlet, "pointerDragged", 60, 120);
        key(midlet, "pointerDragged", 60, 140);
        key(midlet, "pointerDragged", 60, 160);
        key(midlet, "pointerReleased", 60, 160);
        menuRow(midlet, 7);
        await(midlet, () -> icons(paint(midlet)) >= 2);
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    // The placeholder icons drawn whole: 16-pixel squares framed in grey
    private static int icons(Image image) {
        int w = image.getWidth();
        int[] rgb = new int[w * image.getHeight()];
        image.getRGB(rgb, 0, w, 0, 0, w, image.getHeight());
        int n = 0;
        // Every 16-by-16 window whose four edges are all grey counts once. Windows stop where they
        // would pass the image edge. A grey area wider than one frame would count several times.
        for (int y = 0; y + 16 <= image.getHeight(); y++) {
            for (int x = 0; x + 16 <= w; x++) {
                boolean frame = true;
                for (int i = 0; i < 16 && frame; i++) {
                    frame = grey(rgb[y * w + x + i]) && grey(rgb[(y + 15) * w + x + i]) && grey(rgb[(y + i) * w + x])
                            && grey(rgb[(y + i) * w + x + 15]);
                }
                n += frame ? 1 : 0;
            }
        }
        return n;
    }

    private static boolean grey(int p) {
        // Alpha is masked off as in count.
        return (p & 0xFFFFFF) == 0x808080;
    }

    /** A tile outside the world is answered 404: no image, and the socket serves the next tile. */
    @Test
    public void aTileReplyThatIsNot200GivesNoImageAndKeepsTheSocket() throws Exception {
        TileServer.start();
        MIDlet midlet = MidletTest.startFresh();
        Class<?> task = midlet.getClass().getClassLoader().loadClass("unnamed.Task");
        Method load = midlet.getClass().getClassLoader().loadClass("unnamed.GpsTracker").getMethod("loadImage", task);
        // The tile outside the world goes first: the in-world tile that follows, on the same
        // socket, must still load.
        assertNull(load.invoke(null, task.getConstructor(int.class, int.class, int.class, int.class).newInstance(1, 5, 5, 1)));
        assertNotNull(load.invoke(null, task.getConstructor(int.class, int.class, int.class, int.class).newInstance(1, 0, 0, 1)));
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }
}
