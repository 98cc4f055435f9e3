package main;

import static main.MidletTest.call;
import static main.MidletTest.press;
import static main.MidletTest.screenId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import standin.TileServer;

/**
 * The map (job 15): opened from the main screen, its tiles come over the tile socket from the
 * stand-in tile server, it pans and zooms by keys.
 */
public class MapTest {

    // Main-screen row of the map (action 113, GpsTracker.startRecording)
    static final int MAP_ROW = 11;

    static MIDlet openMap() throws Exception {
        MIDlet midlet = MidletTest.startFresh();
        for (int i = 0; i < MAP_ROW; i++) {
            press(midlet, Canvas.DOWN);
        }
        press(midlet, Canvas.FIRE);
        // The map asks first whether to share the position; the right soft key declines
        if (screenId(midlet) != 1606) {
            softKey(midlet, -7);
        }
        assertEquals(1606, screenId(midlet));
        return midlet;
    }

    static void softKey(MIDlet midlet, int code) throws Exception {
        Canvas canvas = (Canvas) call(midlet, "unnamed.Registry", "getHandler");
        Method keyPressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        keyPressed.setAccessible(true);
        keyPressed.invoke(canvas, code);
        Thread.sleep(300);
    }

    /** Tiles of kind 1 in the program's LRU cache (slot 1394) that are not the placeholder. */
    static int servedTiles(MIDlet midlet) throws Exception {
        Object cache = call(midlet, "unnamed.Registry", "getSlot", 1394);
        Object placeholder = call(midlet, "unnamed.Registry", "getSlot", 1393);
        Method get = cache.getClass().getMethod("get", Object.class);
        int n = 0;
        for (Enumeration<?> e = (Enumeration<?>) cache.getClass().getMethod("keys").invoke(cache); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            if (key.getClass().getField("kind").getInt(key) == 1 && get.invoke(cache, key) != placeholder) {
                n++;
            }
        }
        return n;
    }

    /** Paints the main canvas into an image, as the display would (the host without a window does not). */
    static Image paint(MIDlet midlet) throws Exception {
        Canvas canvas = (Canvas) call(midlet, "unnamed.Registry", "getHandler");
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        Method paint = canvas.getClass().getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(canvas, image.getGraphics());
        return image;
    }

    static void waitFor(MIDlet midlet, int tiles) throws Exception {
        for (int i = 0; i < 100 && servedTiles(midlet) < tiles; i++) {
            paint(midlet);
            Thread.sleep(100);
        }
    }

    @Test
    public void showsTilesFromTheTileServer() throws Exception {
        TileServer.start();
        MIDlet midlet = openMap();
        waitFor(midlet, 4);
        assertTrue(servedTiles(midlet) >= 4);
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }
}
