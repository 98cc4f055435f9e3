/*
 * Stand-in for the JSR-135 (MMAPI) video control, which MicroEmulator's media subset lacks and no registry
 * serves: only the member the program calls. MicroEmulator's own players offer no such control; the capture
 * player stand-in (stubs/org/microemu/cldc/capture) does.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    byte[] getSnapshot(String imageType) throws MediaException;
}
