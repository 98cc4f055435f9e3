package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Device probes, the record-store list and the icons of map event kinds. Names the user unchecks in
 * the store list are hidden; events of those names are filtered off the map.
 */
final class DeviceInfo {
    private static boolean midp2;
    private static String platform;
    // names of hidden stores, each followed by '\0'
    private static String hidden;
    private static Hashtable icons;

    /**
     * Runs once at start-up (Registry.init): probes the profile and the platform name.
     */
    public static final void probeDevice() {
        try {
            // numAlphaLevels is MIDP 2.0 only.
            Display.getDisplay(Registry.getMidlet()).numAlphaLevels();
            midp2 = true;
        } catch (Throwable t) {
            midp2 = false;
        }
        try {
            platform = TileLoader.internString(System.getProperty("microedition.platform"));
        } catch (Throwable t) {
            platform = null;
        }
        // setHidden later replaces this whole list.
        hidden = Registry.getAppName();
        icons = new Hashtable();
    }

    public static final boolean isMidp2() {
        return midp2;
    }

    // a MIDP 1.0 device: no socket options and no background reader
    public static final boolean isSpecialDevice() {
        return !midp2;
    }

    // emulators report no platform name
    public static final boolean isEmulated() {
        return platform == null;
    }

    // the platform name sent at login; empty when the device gives none
    public static final String getKey() {
        return platform == null ? Registry.getAppName() : platform;
    }

    // a background socket reader is used (flag 112), so a failed read can be retried soon
    public static final boolean canRetry() {
        return Registry.isTrue(112);
    }

    /**
     * Part i of the dotted application version in slot 1374; 0 when that part is missing.
     */
    public static final int getVersionPart(int index) {
        String version = Registry.getString(1374);
        int part = 0;
        int value = 0;
        for (int i = 0; version != null && i < version.length(); i++) {
            char c = version.charAt(i);
            if (c == '.') {
                // For version "2.5.13", index 0 gives 2, index 1 gives 5, and index 2 gives 13
                // (the last part is returned after the loop). Index 3 gives 0. Characters other
                // than digits and dots are skipped.
                if (part++ == index) {
                    return value;
                }
                value = 0;
            } else if (c >= '0' && c <= '9') {
                value = value * 10 + c - '0';
            }
        }
        return part == index ? value : 0;
    }

    public static final boolean isTouch() {
        Displayable current = Display.getDisplay(Registry.getMidlet()).getCurrent();
        // Only a Canvas can report pointer support; any other screen, or none, counts as not
        // touch.
        return current instanceof Canvas && ((Canvas) current).hasPointerEvents();
    }

    /**
     * A removable card shows up as a second file-system root (JSR-75).
     */
    public static final boolean hasMemoryCard() {
        try {
            int roots = 0;
            Enumeration e = FileSystemRegistry.listRoots();
            // Counting roots needs JSR-75. Any failure, including a missing FileSystemRegistry
            // class, reads as no card.
            while (e.hasMoreElements()) {
                e.nextElement();
                roots++;
            }
            return roots > 1;
        } catch (Throwable t) {
            return false;
        }
    }

    // a login is stored, so the login page can be built
    public static final boolean hasStoredLogin() {
        String login = Registry.getString(1378);
        return login != null && login.length() > 0;
    }

    // the platform can open links in its browser (MIDP 2.0 platformRequest)
    public static final boolean canOpenLinks() {
        return midp2;
    }

    public static final Vector listStores() {
        Vector stores = BufferPool.acquireVector();
        String[] names = RecordStore.listRecordStores();
        // listRecordStores returns null when the suite owns no record stores, hence the null
        // check.
        for (int i = 0; names != null && i < names.length; i++) {
            stores.addElement(names[i]);
        }
        return stores;
    }

    public static final String nameOf(Object store) {
        return (String) store;
    }

    public static final boolean isHidden(Object store) {
        return containsFilter((String) store);
    }

    public static final boolean containsFilter(String name) {
        // The trailing '\0' stops a name that is only the start of a hidden name from matching:
        // "a" does not match a hidden "ab".
        return hidden != null && name != null
                && hidden.indexOf(BufferPool.buildNameString(BufferPool.acquireStringBuffer().append(name).append('\000'))) >= 0;
    }

    /**
     * Takes the list of hidden store names, each followed by '\0'.
     */
    public static final void setHidden(String names) {
        hidden = names;
    }

    /**
     * The icon of a map event kind: the class-path image /i/KIND.png (the table's icons), read
     * once; null when there is none.
     */
    public static final Image loadImage(String name) {
        Image icon;
        // Only successful loads are cached, so a missing image is tried again on every call.
        if ((icon = (Image) icons.get(name)) != null) {
            return icon;
        }
        // For example, the name "fire" loads "/i/fire.png".
        try {
            icons.put(name, icon = Image.createImage(BufferPool.buildNameString(BufferPool.acquireStringBuffer()
                    .append("/i/").append(name).append(".png"))));
        } catch (Throwable t) {
            icon = null;
        }
        return icon;
    }
}
