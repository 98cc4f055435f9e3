package unnamed;

import javax.microedition.media.Manager;

// Whether the sound mode switch can be honoured: turning it on needs a device that can play some
// content type, turning it off is refused while a sound is still held in slot 1261.
final class Audio {
    public static final boolean canEnable() {
        try {
            // Any failure while asking the media manager counts as no support, so enabling is
            // refused instead of throwing.
            return Manager.getSupportedContentTypes(null).length > 0;
        } catch (Throwable t) {
            return false;
        }
    }

    public static final boolean canDisable() {
        return Registry.getSlot(1261) == null;
    }
}
