package unnamed;

/**
 * A record shown on the map (track, search result, looked-up cell, download): a title, two times,
 * a position in Mercator metres (latitude = north, longitude = east) and its map flags. As a map
 * object it is a MapItem of kind 1 (flag icon) or 2 (centred pin) after iconType.
 */
public final class MapRecord implements MapItem, NamedJob, KeyProvider {

    private String title;
    public long startTime;
    public long endTime;
    public long latitude;
    public long longitude;
    // map layer, compared with setting 39 like every map object's getLayer
    private int layer;
    public int priority;
    public int count;
    // 0 when the record may be dropped once hidden (ContactGroup.updateNetworkState)
    public int active;
    public int state;
    public boolean enabled;
    public boolean visible;
    public int iconType;
    // cell of a position lookup
    public int areaCode;
    public int cellId;

    public MapRecord(String title, long startTime, long endTime, int layer) {
        this.title = title;
        this.startTime = startTime;
        this.endTime = endTime;
        this.layer = layer;
        // New records start visible.
        this.visible = true;
    }

    public MapRecord(String title, long startTime, long endTime, boolean active) {
        // The layer comes from setting 39.
        this(title, startTime, endTime, Registry.getInt(39));
        this.active = active ? 1 : 0;
    }

    public MapRecord(String title) {
        // Both times come from separate clock calls, so they can differ by a millisecond.
        this(title, System.currentTimeMillis(), System.currentTimeMillis(), Registry.getInt(39));
    }

    /**
     * The field order must match writeTo.
     */
    public MapRecord(PacketBuffer buf) {
        // Java evaluates these arguments left to right, so title, both times and layer are read in
        // this order.
        this(buf.readStringWithDefault((String) null), buf.readUnsignedInt64(), buf.readUnsignedInt64(), buf.readInt());
        latitude = buf.readUnsignedInt64();
        longitude = buf.readUnsignedInt64();
        priority = buf.readInt();
        count = buf.readInt();
        active = buf.readInt();
        state = buf.readInt();
        iconType = buf.readInt();
        enabled = buf.readBoolean();
        visible = buf.readBoolean();
    }

    public final PacketBuffer writeTo(PacketBuffer buf) {
        // Any field added here must be read at the same place in the PacketBuffer constructor.
        return buf.appendPrefixedUtf16(title)
                .appendLong(startTime).appendLong(endTime).appendIntLE(layer)
                .appendLong(latitude).appendLong(longitude)
                .appendIntLE(priority).appendIntLE(count).appendIntLE(active)
                .appendIntLE(state).appendIntLE(iconType)
                .appendBoolean(enabled).appendBoolean(visible);
    }

    /**
     * Server priorities are map layers; anything outside the zoom range 0..17 is clamped.
     */
    public static final int toPriority(int value) {
        // -3 gives 0, 20 gives 17, 9 stays 9.
        return value < 0 ? 0 : value > 17 ? 17 : value;
    }

    /**
     * True for text made only of two or more numbers (optionally signed, with a decimal point)
     * separated by commas or spaces, as typed coordinates are.
     */
    public static final boolean looksLikeCoordinates(String text) {
        if (text == null) {
            return false;
        }
        // "52.5, 13.4" and "-52.5;13.4" pass; "52", ".5,1" and "1-2" fail; "1.2.3 4" passes, as
        // dots are not counted.
        int numbers = 0;
        boolean inNumber = false;
        for (int i = 0, n = text.length(); i < n; i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                if (!inNumber) {
                    numbers++;
                    inNumber = true;
                }
            } else if (c == '.') {
                if (!inNumber) {
                    return false;
                }
            } else if (c == ',' || c == ' ' || c == ';') {
                inNumber = false;
            } else if (c == '-' || c == '+') {
                if (inNumber) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return numbers >= 2;
    }

    public final String getTitle() {
        return title;
    }

    public final String getName() {
        return title;
    }

    /**
     * Sort order of record lists: by title, records without one first.
     */
    public final int getKey(Object other) {
        String a = title;
        String b = ((MapRecord) other).title;
        if (a == null || b == null) {
            // Records without a title sort first; two without are equal.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        // compareTo orders by character code, so upper case comes before lower case.
        return a.compareTo(b);
    }

    /**
     * Text of the map bubble; null when the record has neither title nor position.
     */
    public final String getContent() {
        if (title != null) {
            return title;
        }
        // A position of 0,0 counts as no position.
        return latitude == 0L && longitude == 0L ? null : description();
    }

    /**
     * The title, or the position as text when there is none.
     */
    public final String description() {
        if (title != null) {
            return title;
        }
        return BufferPool.buildNameString(BufferPool.acquireStringBuffer()
                .append(Images.formatLatitude(latitude)).append(',').append(Images.formatLongitude(longitude)));
    }

    public final long mapX(int index) {
        return Dispatcher.scaleLong(longitude, index);
    }

    public final long mapY(int index) {
        return Dispatcher.scaleLong(latitude, index);
    }

    public final int getMapKind() {
        // Any iconType other than 2 gives kind 1.
        return iconType == 2 ? 2 : 1;
    }

    public final boolean isActive() {
        return visible;
    }

    public final void onShow() {
        visible = true;
    }

    public final void onHide() {
        visible = false;
    }

    public final int getMapX() {
        // The cast keeps only the low 32 bits.
        return (int) longitude;
    }

    public final int getMapY() {
        return (int) latitude;
    }

    public final String getLabel() {
        return getContent();
    }

    public final int getLayer() {
        return layer;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final int mapXAt(int index) {
        return (int) mapX(index);
    }

    public final int mapYAt(int index) {
        return (int) mapY(index);
    }
}
