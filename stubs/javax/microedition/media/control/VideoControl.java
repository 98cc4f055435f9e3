/*
 * Stand-in for the JSR-135 (MMAPI) video control, which MicroEmulator's media subset lacks and no registry
 * serves: only the member the program calls. MicroEmulator's players offer no such control, so a capture
 * fails there and the program shows its failure.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    byte[] getSnapshot(String imageType) throws MediaException;
}
