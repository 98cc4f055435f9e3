package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

// A capture on the full screen. start() hides the title bar (setting 71, kept in 218 so that
// Dispatcher.stopCapture can restore it), opens the phone's camera (MMAPI capture) and makes this
// capture the current one, which Registry.capture() returns; stop() takes the picture into the
// image slots of slot 1267 (2 the image, 3 the frame PositionAccount.submit sends) and ends it. A host
// without a camera leaves its failure in slot 0, which Dispatcher.checkImageSlots shows.
final class Camera {
    static Camera current;

    private Player player;
    private Throwable failure;

    private Camera() {
        try {
            // A media manager that answers no player (MicroEmulator's) leaves the camera to the
            // connection of the same locator (stubs' capture stand-in on the host)
            if ((player = Manager.createPlayer("capture://video")) == null) {
                player = (Player) Connector.open("capture://video");
            }
            player.realize();
            player.start();
        } catch (Throwable t) {
            failure = t;
        }
    }

    public static final void start() {
        // Only one capture runs at a time. A running one is stopped first, and its picture or
        // failure goes into the slots.
        if (current != null) current.stop();
        // Keeps the title bar setting so that it can be put back when the capture ends.
        Registry.setBoolean(218, Registry.isTrue(71));
        Registry.setInt(71, 0);
        current = new Camera();
    }

    public final void stop() {
        // Stopping an older capture leaves a newer current one in place.
        if (current == this) current = null;
        Object[] slots;
        if ((slots = (Object[]) Registry.getSlot(1267)) == null) {
            Registry.setSlot(1267, slots = Sender.createSlots());
        }
        try {
            // A failure from construction lands in slot 0 the same way a snapshot failure does.
            if (failure != null) throw failure;
            // A null type asks for the default snapshot encoding.
            byte[] png = ((VideoControl) player.getControl("VideoControl")).getSnapshot(null);
            slots[2] = Image.createImage(png, 0, png.length);
            slots[3] = PositionService.imageFrame(png);
        } catch (Throwable t) {
            slots[0] = t;
        } finally {
            try {
                // Errors on close are dropped so that what is already in the slots stays.
                player.close();
            } catch (Throwable t) {
            }
        }
    }
}
