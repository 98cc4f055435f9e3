package main;

import static main.MidletTest.call;
import static main.MidletTest.press;
import static main.MidletTest.screenId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import standin.PositionServer;

/**
 * The position service account (job 25): created from the main screen, it gets the service's
 * settings and merges the places the service sends into the map objects; an image from the capture
 * goes to the service and its reply is merged; a ClientSession account logs in beside it.
 */
public class PositionServiceTest {

    @Test
    public void aKind3AccountGetsItsSettingsAndMergesThePlaces() throws Exception {
        // the GPS puts the map centre, around which the places are asked for
        System.setProperty("location.position", "55.75,37.62");
        PositionServer.start();
        standin.ClientServer.start();
        MIDlet midlet = MidletTest.startFresh();
        // the login saved in the account editor does not fill the kind-3 form
        AccountsTest.saveFromEditor(midlet, "alice@local", "alice1", 0);
        ClientSessionTest.ready(call(midlet, "unnamed.Registry", "getContactList"));
        press(midlet, Canvas.UP);
        press(midlet, Canvas.FIRE);
        assertEquals(3475, screenId(midlet));
        // Slot 1289 is still null after the ClientSession login.
        assertEquals(null, call(midlet, "unnamed.Registry", "getString", 1289));
        AccountsTest.type(midlet, "svc");
        press(midlet, Canvas.DOWN);
        AccountsTest.type(midlet, "pw");
        press(midlet, Canvas.DOWN);
        press(midlet, Canvas.FIRE);
        // Waits up to 10 s for setting 263, the last of the four the service sends, to become
        // nonzero.
        for (int i = 0; i < 100 && (Integer) call(midlet, "unnamed.Registry", "getInt", 263) == 0; i++) {
            Thread.sleep(100);
        }
        // timers 5 and 3, the query interval and timer 8 as the service sent them
        assertEquals(60, call(midlet, "unnamed.Registry", "getInt", 260));
        assertEquals(20, call(midlet, "unnamed.Registry", "getInt", 261));
        assertEquals(30, call(midlet, "unnamed.Registry", "getInt", 262));
        assertEquals(2, call(midlet, "unnamed.Registry", "getInt", 263));
        // timer 8 asks for the places around the map centre; the reply is merged
        Vector<?> objects = null;
        // Slot 1404 stays null until the places are merged.
        for (int i = 0; i < 100 && (objects = (Vector<?>) call(midlet, "unnamed.Registry", "getVector", 1404)) == null; i++) {
            Thread.sleep(100);
        }
        assertTrue(objects != null && objects.size() == 3);
        // the map menu's capture row (the camera stand-in on this host): its dialog's OK takes the
        // picture (popup 4058), whose row stops the capture; the image goes to the service
        for (int i = 0; i < 6; i++) {
            // Moves the focus back up so openMap's MAP_ROW presses land on the map's row.
            press(midlet, Canvas.UP);
        }
        MapTest.openMap(midlet);
        MapTest.menuRow(midlet, 6);
        assertEquals(4538, screenId(midlet));
        press(midlet, Canvas.FIRE);
        assertEquals(4058, screenId(midlet));
        press(midlet, Canvas.FIRE);
        // Waits until an image has arrived and the account has stopped sending.
        for (int i = 0; i < 100 && (PositionServer.images == 0 || (Boolean) call(midlet, "unnamed.PositionAccount", "isSending")); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, PositionServer.images);
        assertEquals(3020, screenId(midlet));
        assertTrue(!(Boolean) call(midlet, "unnamed.PositionAccount", "isSending"));
        // a ClientSession account logs in beside it (its sync block nests the kind-3 account's)
        MapTest.key(midlet, "keyPressed", -7);
        MapTest.key(midlet, "keyPressed", -7);
        AccountsTest.saveFromEditor(midlet, "bob@local", "bob1", 0);
        Object bob = ClientSessionTest.ready(call(midlet, "unnamed.Registry", "getContactList"));
        // with bob current the map menu's picture goes to the kind-3 account's service all the same
        AccountsTest.choose(midlet, 113);
        // The share question may show first; the right soft key declines it.
        if (screenId(midlet) != 1606) {
            MapTest.key(midlet, "keyPressed", -7);
        }
        MapTest.menuRow(midlet, 6);
        // The dialog's OK, then the popup's row, as in the first capture.
        press(midlet, Canvas.FIRE);
        press(midlet, Canvas.FIRE);
        for (int i = 0; i < 100 && PositionServer.images < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, PositionServer.images);
        // A second's pause so any effect of the upload on bob's session can show before his state
        // is read.
        Thread.sleep(1000);
        assertEquals(100, ClientSessionTest.state(bob));
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }
}
