package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Several unrelated roles under one name:
 * - a server marker on the map (MapItem kind 8, found by name), built from a data-tree reply;
 * - the icon images by id;
 * - the record-store blob store (one record per store), with saves kept until flush;
 * - the last position lookup job (a MapRecord with the cell of the fix);
 * - Mercator helpers and two OSCAR frames of ProtocolSession.
 */
public final class Images implements MapItem, NamedItem {

    // the sphere and first eccentricity of MenuController.toRadians/meridianDistance
    private static final double RADIUS = 6378137.0D;
    private static final double ECCENTRICITY = 0.081819190928D;

    // position lookup
    public static MapRecord job;
    public static long jobTime;
    public static boolean busy;

    private static final Object lock = new Object();
    // store name -> PacketBuffer waiting to be written
    private static Hashtable pending;
    // icon id -> Image, or the id itself when there is no image
    private static Hashtable icons;

    // map marker
    private final int x;
    private final long y;
    private final String text;
    private final int layer;
    private String name;
    private String title;
    private String[] details;
    private int kind;
    private boolean hidden;
    private final KeyedPairCache cache = new KeyedPairCache();
    public int count;
    // 1 or 2 as the reply's type field matched; picks the marker icon
    public int mode;

    public Images(int x, long y, String text, int layer) {
        this.x = x;
        this.y = y;
        this.text = text;
        this.layer = layer;
    }

    /**
     * A service marker: name, position, four detail texts, its kind and the layer.
     */
    public Images(String name, int x, long y, String first, String second, String third, String fourth,
                  int kind, int layer) {
        // The first detail text also serves as the plain label and the title.
        this(x, y, first, layer);
        this.name = name;
        this.title = first;
        this.details = new String[]{first, second, third, fourth};
        this.kind = kind;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getName() {
        return name;
    }

    public final int getMapKind() {
        return 8;
    }

    public final boolean isActive() {
        return !hidden;
    }

    public final void onShow() {
        hidden = false;
    }

    public final void onHide() {
        hidden = true;
    }

    public final int getMapX() {
        return x;
    }

    public final int getMapY() {
        return (int) y;
    }

    /**
     * Title, then the detail texts of a service marker, one per line.
     */
    public final String getLabel() {
        // A plain marker shows its title, else the text it was built with.
        if (details == null) {
            return title != null ? title : text;
        }
        StringBuffer sb = BufferPool.acquireStringBuffer();
        for (int i = 0; i < details.length; i++) {
            if (Lists.hasText(details[i])) {
                // Empty details are skipped, so no blank lines appear.
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(details[i]);
            }
        }
        return BufferPool.buildNameString(sb);
    }

    public final int getLayer() {
        return layer;
    }

    /**
     * Service markers (with a kind) offer the extra row of the bubble.
     */
    public final boolean isEnabled() {
        return kind != 0;
    }

    public final int mapXAt(int index) {
        return cache.firstFor(index, this);
    }

    public final int mapYAt(int index) {
        return cache.secondFor(index, this);
    }

    // ===== coordinates =====

    /**
     * Latitude in degrees of a map y, the inverse of MenuController.meridianDistance (ellipsoidal
     * Mercator): phi = 90 - 2 atan(t f^(e/2)) with t = e^(-y/R) and f = (1 - e sin phi)/(1 + e sin phi),
     * iterated from the spherical value.
     */
    public static final double latitudeDegrees(long y) {
        double t = exp(-y / RADIUS);
        double phi = Math.PI / 2.0D - 2.0D * atan(t);
        // Six fixed passes with no convergence test; each pass uses the previous latitude for the
        // eccentricity term.
        for (int i = 0; i < 6; i++) {
            double es = ECCENTRICITY * Math.sin(phi);
            phi = Math.PI / 2.0D - 2.0D * atan(t * MenuController.inverseSeries((1.0D - es) / (1.0D + es)));
        }
        return Math.toDegrees(phi);
    }

    public static final String formatLatitude(long y) {
        return formatDegrees(latitudeDegrees(y));
    }

    public static final String formatLongitude(long x) {
        // Longitude is linear in x. For example, x = 6378137 is one radian and gives "57.295779".
        return formatDegrees(Math.toDegrees(x / RADIUS));
    }

    // six decimals, truncated
    private static final String formatDegrees(double degrees) {
        // Example: -12.3456789 gives "-12.345678". The sign is written first and the magnitude is
        // truncated, not rounded.
        StringBuffer sb = BufferPool.acquireStringBuffer();
        if (degrees < 0) {
            sb.append('-');
            degrees = -degrees;
        }
        long micro = (long) (degrees * 1000000.0D);
        sb.append(micro / 1000000L).append('.');
        // Adding 1000000 keeps the fraction's leading zeros: a micro part of 5 gives "1000005",
        // written as "000005".
        String fraction = Long.toString(1000000L + micro % 1000000L);
        sb.append(fraction.substring(1));
        return BufferPool.buildNameString(sb);
    }

    // e^v: the series for a reduced argument, squared back up
    private static final double exp(double v) {
        // The series runs only for |v| <= 0.5, and each halving is undone by one squaring.
        // Example: v = 3 is halved three times to 0.375, and e^0.375 squared three times is e^3.
        int halvings = 0;
        while (Math.abs(v) > 0.5D) {
            v /= 2.0D;
            halvings++;
        }
        double sum = 1.0D;
        double term = 1.0D;
        for (int n = 1; n < 20; n++) {
            term *= v / n;
            sum += term;
        }
        while (--halvings >= 0) {
            sum *= sum;
        }
        return sum;
    }

    private static final double atan(double t) {
        // Uses atan(t) = asin(t / sqrt(1 + t^2)), which holds for every real t.
        return Task.asin(t / Math.sqrt(1.0D + t * t));
    }

    // ===== position lookup =====

    /**
     * Records the fix at (x, y) metres as the current lookup job; ClientSession publishes it on its
     * next tick while it is less than a minute old.
     */
    public static final void request(ClientSession session, String latitudeText, String longitudeText,
                                     long x, long y) {
        // A call made while a fix is being recorded, or when TileLoader.isEmpty holds for either
        // text, changes nothing.
        if (busy || TileLoader.isEmpty(latitudeText) || TileLoader.isEmpty(longitudeText)) {
            return;
        }
        // busy is set only while the record is built; the finally clears it even when building
        // fails.
        busy = true;
        try {
            long now = System.currentTimeMillis();
            MapRecord found = new MapRecord((String) null, now, now, Registry.getInt(39));
            found.longitude = x;
            found.latitude = y;
            found.active = 1;
            job = found;
            jobTime = now;
        } finally {
            busy = false;
        }
    }

    public static final void clear() {
        job = null;
        jobTime = 0L;
        busy = false;
    }

    // ===== icons =====

    /**
     * The icon image with this id: the PNG blob stored under the id in the constant table, else
     * the icon file /i/ID.png of the class path; null when there is none.
     */
    public static final Image icon(int id) {
        // Until resetImages has run there is no cache, and every icon is null.
        Hashtable table = icons;
        if (table == null) {
            return null;
        }
        Integer key = AppCommands.boxInteger(id);
        Object found;
        // Both images and misses are cached. A miss stores its Integer key, so the lookups below
        // run once per id.
        if ((found = table.get(key)) == null) {
            try {
                byte[] png = Registry.getBytes(id);
                found = Image.createImage(png, 0, png.length);
            } catch (Throwable t) {
                // else the icon file of the class path (the table's placeholder icons, /i/ID.png);
                // the map's markers (19..29) without a picture in the table: a plain disc
                try {
                    found = Image.createImage(BufferPool.buildNameString(BufferPool.acquireStringBuffer()
                            .append("/i/").append(id).append(".png")));
                } catch (Throwable none) {
                    // Example: 0x30005 has no image of its own and draws as icon 5. That image is
                    // then cached under 0x30005 as well.
                    found = id >= 19 && id <= 29 ? plainIcon(id) : key;
                    // a status icon with a mark in its upper half (ProtocolSession.getKind,
                    // ChatSession.presenceIcon: mark << 16 | icon) draws as its icon
                    if (id > 0xFFFF && (found = icon(id & 0xFFFF)) == null) {
                        found = key;
                    }
                }
            }
            table.put(key, found);
        }
        // A cached Integer stands for no icon, so the caller gets null.
        return found instanceof Image ? (Image) found : null;
    }

    private static Image plainIcon(int id) {
        Image image = Image.createImage(11, 11);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 11, 11);
        g.setColor(0x3060C0 + (id - 19) * 0x1A0000);
        g.fillArc(0, 0, 10, 10, 0, 360);
        g.setColor(0);
        g.drawArc(0, 0, 10, 10, 0, 360);
        return image;
    }

    // ===== blob store =====

    public static final void resetImages() {
        synchronized (lock) {
            // Both tables are replaced. Saves not yet flushed are dropped, and every icon is
            // looked up again.
            pending = new Hashtable();
            icons = new Hashtable();
        }
    }

    /**
     * The stored bytes, a pending save first; an empty buffer when there is nothing.
     */
    public static final PacketBuffer load(String name) {
        synchronized (lock) {
            PacketBuffer saved;
            // A pending save answers before the store does, so a load right after save sees the
            // new data without a flush.
            if (pending != null && (saved = (PacketBuffer) pending.get(name)) != null) {
                return saved.copyRemainder();
            }
        }
        return loadStored(name);
    }

    /**
     * Reads the store directly, without the pending saves.
     */
    public static final PacketBuffer loadStored(String name) {
        PacketBuffer buf = BufferPool.newPacket();
        RecordStore store = null;
        try {
            store = MenuController.openRecordStore(name, false);
            // Only record 1 is read, matching write. Any failure leaves the buffer empty.
            if (store.getNumRecords() > 0) {
                buf.appendBytes(store.getRecord(1));
            }
        } catch (Throwable t) {
        } finally {
            MenuController.closeQuietly(store);
        }
        return buf;
    }

    public static final void save(String name, PacketBuffer data) {
        save(name, data, false);
    }

    /**
     * A later save under the same name replaces the earlier pending one, so only the last is
     * written.
     */
    public static final void save(String name, PacketBuffer data, boolean now) {
        synchronized (lock) {
            if (pending == null) {
                pending = new Hashtable();
            }
            pending.put(name, data);
        }
        if (now) {
            // flush writes every pending save, not only this one.
            flush();
        }
    }

    /**
     * Writes every pending save; an empty buffer deletes its store.
     */
    public static final void flush() {
        Hashtable writes;
        synchronized (lock) {
            if (pending == null || pending.isEmpty()) {
                return;
            }
            // The table is swapped under the lock and written outside it. Saves made during the
            // writing go into the new table for the next flush and do not wait on the record
            // store.
            writes = pending;
            pending = new Hashtable();
        }
        Enumeration names = writes.keys();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            write(name, (PacketBuffer) writes.get(name));
        }
    }

    private static final void write(String name, PacketBuffer data) {
        RecordStore store = null;
        try {
            // Deleting a store that does not exist throws, and the empty catch ignores it.
            if (data.size == 0) {
                RecordStore.deleteRecordStore(name);
                return;
            }
            // Each store holds one record: the first write adds it, and later writes overwrite
            // record 1. A failed write is dropped, not queued again.
            store = MenuController.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data.data, data.offset, data.size);
            } else {
                store.setRecord(1, data.data, data.offset, data.size);
            }
        } catch (Throwable t) {
        } finally {
            MenuController.closeQuietly(store);
        }
    }

    // ===== ProtocolSession frames =====

    /**
     * Asks for the rate classes after the server-ready frame (SNAC 0x0106, empty).
     */
    public static final PacketBuffer buildRateRequest(ProtocolSession session) {
        return Dispatcher.buildEmptyPacket(session, 0x0106, (PacketBuffer) null);
    }

    /**
     * Updates the privacy item (type 4) with this id to the session's level: SSI modify (0x1309),
     * empty name, group 0, TLV 0xCA with one byte.
     */
    public static final PacketBuffer buildPrivacyUpdate(ProtocolSession session, int id) {
        // Example: level 3 gives the TLV bytes 00 CA 00 01 03.
        PacketBuffer tlv = BufferPool.newPacket().appendShortBE(0xCA).appendShortBE(1)
                .appendByte(session.getLevel());
        // Body: name length 0, group 0, the item id, item type 4, then the TLV block with its
        // length.
        return Dispatcher.buildEmptyPacket(session, 0x1309, BufferPool.newPacket()
                .appendShortBE(0).appendShortBE(0).appendShortBE(id).appendShortBE(4)
                .appendWithLength(tlv));
    }
}
