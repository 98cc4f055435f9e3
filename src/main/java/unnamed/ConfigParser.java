package unnamed;

import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;

/**
 * An XMPP account kind whose contact icons are shifted by 4 (ItemNode.sessionKind), and the device
 * probes: which optional APIs the phone has and what its platform reports. init() runs the probes
 * once; the getters run it on first use as well.
 */
class ConfigParser extends ChatSession {
    /**
     * Set only at the end of init(), after every field is filled; isProbed() reads it without
     * running the probes.
     */
    private static boolean probed;
    // JSR-75 FileConnection present
    private static boolean fileApi;
    // at least one file system root is mounted
    private static boolean fileRoots;
    // the profile list names MIDP 2.1
    private static boolean midp21;
    // the platform reports a host name of its own
    private static boolean hostNamed;
    // numbers of the optional packages present, as text
    private static Vector packageIds;
    // values of the standard platform properties, in the order of STANDARD_PROPERTIES
    private static String[] properties;

    // JSR numbers and one class of each optional package
    private static final int[] PACKAGE_IDS = {75, 82, 120, 135, 179, 184, 226};
    /**
     * Parallel to PACKAGE_IDS: entry i is the class whose presence marks JSR PACKAGE_IDS[i].
     * init() reads index 0 (FileConnection) and index 6 (PIM) directly, so those positions must
     * not move.
     */
    private static final String[] PACKAGE_CLASSES = {
            "javax.microedition.io.file.FileConnection",
            "javax.bluetooth.LocalDevice",
            "javax.wireless.messaging.MessageConnection",
            "javax.microedition.media.Manager",
            "javax.microedition.location.LocationProvider",
            "javax.microedition.m3g.Graphics3D",
            "javax.microedition.pim.PIM"};
    /**
     * Index 2 (profiles) is also read again by init() for the MIDP 2.1 check.
     */
    private static final String[] STANDARD_PROPERTIES = {
            "microedition.platform",
            "microedition.configuration",
            "microedition.profiles",
            "microedition.locale",
            "microedition.encoding"};

    public ConfigParser(int id, String name, String password) {
        super(id, name, password);
    }

    public ConfigParser(PacketBuffer buffer) {
        super(buffer);
    }

    /**
     * For example, a kind of 0x1017D (low half 381) becomes 0x10181, while a low half of 385 is
     * returned unchanged. The high half is kept in both cases.
     */
    public int getKind() {
        int kind;
        int code;
        // Only kinds whose low 16 bits fall in 381..384 are shifted, as ItemNode does for the
        // contacts of this account kind.
        return (code = (kind = super.getKind()) & 0xffff) >= 381 && code <= 384 ? kind + 4 : kind;
    }

    /**
     * Synchronized and guarded by probed, so concurrent first calls from the getters probe only
     * once. Later calls return at once.
     */
    public static final synchronized void init() {
        if (probed) {
            return;
        }
        Vector ids = new Vector();
        for (int i = 0; i < PACKAGE_IDS.length; i++) {
            if (hasClass(PACKAGE_CLASSES[i])) {
                ids.addElement(TileLoader.internString(Integer.toString(PACKAGE_IDS[i])));
            }
        }
        packageIds = ids;
        // the address book (PIM) is there to match against the contacts (Dispatcher.checkConnection)
        Registry.setBoolean(1565, hasClass(PACKAGE_CLASSES[6]));
        fileApi = hasClass(PACKAGE_CLASSES[0]);
        if (fileApi) {
            // Any failure while listing counts as no root mounted. Without the file API, fileRoots
            // keeps false.
            try {
                fileRoots = FileSystemRegistry.listRoots().hasMoreElements();
            } catch (Throwable t) {
                fileRoots = false;
            }
        }
        String[] values = new String[STANDARD_PROPERTIES.length];
        for (int i = 0; i < values.length; i++) {
            String value;
            // A missing property is reported as the empty default text.
            values[i] = (value = readProperty(STANDARD_PROPERTIES[i])) != null ? value : Registry.getAppName();
        }
        properties = values;
        String profiles;
        // A null profiles property counts as not MIDP 2.1. Only the raw property is tested, not
        // the defaulted value in properties.
        midp21 = (profiles = readProperty(STANDARD_PROPERTIES[2])) != null && profiles.indexOf("MIDP-2.1") >= 0;
        String host;
        // An empty host name counts as none, which isShortTimeout() turns into the 25 s
        // keep-alive.
        hostNamed = (host = readProperty("microedition.hostname")) != null && host.length() > 0;
        probed = true;
    }

    /**
     * Any Throwable, including the error of a missing class, means the package is absent.
     */
    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * A refused or failing read gives null, the same as an unset property.
     */
    private static String readProperty(String name) {
        String value;
        try {
            value = System.getProperty(name);
        } catch (Throwable t) {
            value = null;
        }
        return TileLoader.internString(value);
    }

    /**
     * True once the probes have run.
     */
    public static final boolean isProbed() {
        return probed;
    }

    /**
     * File access (JSR-75) is present.
     */
    public static final boolean hasFileApi() {
        init();
        return fileApi;
    }

    /**
     * File access is present and a file system root is mounted, so files can be kept.
     */
    public static final boolean canKeepFiles() {
        init();
        return fileApi && fileRoots;
    }

    /**
     * MIDP 2.1 platforms keep a shown TextBox usable, so BufferPool reuses it there.
     */
    public static final boolean isMidp21() {
        init();
        return midp21;
    }

    /**
     * A handset without a host name of its own sits behind the operator's address translation,
     * which drops idle connections early; sessions then keep alive every 25 s instead of 60 s.
     */
    public static final boolean isShortTimeout() {
        init();
        return !hostNamed;
    }

    /**
     * JSR numbers of the optional packages present, as text (for the status report).
     */
    public static final Vector getPackageIds() {
        init();
        return packageIds;
    }

    /**
     * Values of the standard platform properties (for the environment report).
     */
    public static final String[] getProperties() {
        init();
        return properties;
    }
}
