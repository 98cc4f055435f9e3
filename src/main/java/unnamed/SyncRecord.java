/*
 * Holds one record of eight text fields, a mode, a pending flag, and current and previous string
 * arrays of values, and converts it to and from packet buffers and XML trees. assign parses the
 * first two texts as doubles. writeRecord and readRecord share one field order, in which the
 * fourth text is written as UTF-16 and may be absent. Static helpers also read and write raw
 * eight-field arrays, build query strings, check the running version against stored bounds and
 * parse sample lists into MapRecord objects.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class SyncRecord
{
    /**
     * Parsed into value by assign and into a time by getEndTime; together with longitudeText it
     * decides isValid.
     */
    private String latitudeText;
    private String longitudeText;
    private String altitudeText;
    public String label;
    private String sourceText;
    private String notes;
    private String unitText;
    private String typeText;
    /**
     * Values 1 to 4 select a label in getTypeLabel; a new record starts with 2.
     */
    public int mode;
    public String[] values;
    /**
     * The values array in use before the latest replacement.
     */
    public String[] previousValues;
    public double value;
    public double limit;
    public long timestamp;
    public boolean pending;
    /**
     * Bounds and code that isWithinLimits compares with Focus.major, Focus.minor and Registry int
     * 39.
     */
    public static long minBuild;
    public static long minRevision;
    public static long maxBuild;
    public static long maxRevision;
    public static long expectedCode;
    
    /**
     * Every text starts as the app name, and both value arrays start as the shared
     * Registry.strings array.
     */
    public SyncRecord() {
        this.latitudeText = Registry.getAppName();
        this.longitudeText = Registry.getAppName();
        this.altitudeText = Registry.getAppName();
        this.label = Registry.getAppName();
        this.sourceText = Registry.getAppName();
        this.notes = Registry.getAppName();
        this.unitText = Registry.getAppName();
        this.typeText = Registry.getAppName();
        this.mode = 2;
        this.values = Registry.strings;
        this.previousValues = Registry.strings;
    }
    
    /**
     * The parameter order puts typeText before unitText, matching toStringArray and the wire
     * order. All texts are stored before parsing, so a non-numeric first or second text throws
     * NumberFormatException after the fields have already changed; readRecord turns that into
     * null.
     */
    public final void assign(final String latitudeText, final String longitudeText, final String altitudeText, final String label, final String sourceText, final String notes, final String typeText, final String unitText) {
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        this.latitudeText = latitudeText;
        this.longitudeText = longitudeText;
        this.altitudeText = altitudeText;
        this.label = label;
        this.sourceText = sourceText;
        this.notes = notes;
        this.unitText = unitText;
        this.typeText = typeText;
        this.value = Double.parseDouble(this.latitudeText);
        this.limit = Double.parseDouble(this.longitudeText);
        this.timestamp = System.currentTimeMillis();
        this.pending = false;
    }
    
    /**
     * The current values become the previous ones before the new array is stored.
     */
    private void applyValues(final int mode, final String[] values) {
        Dispatcher.doNothing();
        this.mode = mode;
        this.previousValues = this.values;
        this.values = values;
    }
    
    /**
     * Copies the vector into a new array. A non-String element throws ClassCastException after
     * previousValues has already been shifted.
     */
    public final void setValuesFrom(final Vector vector) {
        Dispatcher.doNothing();
        this.previousValues = this.values;
        final String[] strings = new String[vector.size()];
        this.values = strings;
        for (int i = 0; i < strings.length; ++i) {
            strings[i] = (String)vector.elementAt(i);
        }
    }
    
    /**
     * Packs the fields in the order used by writeFields and readFields.
     */
    public final String[] toStringArray() {
        return Lists.packFields(this.latitudeText, this.longitudeText, this.altitudeText, this.label, this.sourceText, this.notes, this.typeText, this.unitText);
    }
    
    /**
     * A null tree leaves both value arrays unchanged.
     */
    public final void setTree(final XmlNode xmlNode) {
        if (xmlNode == null) {
            return;
        }
        this.previousValues = this.values;
        this.values = extractValues(xmlNode);
    }
    
    /**
     * Reads attribute 328455 from each child of the first child. A missing level gives
     * Registry.strings, and an empty child list gives an empty array.
     */
    private static String[] extractValues(final XmlNode xmlNode) {
        final String[] defaults = Registry.strings;
        if (xmlNode.children == null) {
            return defaults;
        }
        final Vector children = ((XmlNode)xmlNode.children.elementAt(0)).children;
        if (children == null) {
            return defaults;
        }
        final String[] result = new String[children.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = ((XmlNode)children.elementAt(i)).getAttribute(328455);
        }
        return result;
    }
    
    /**
     * Builds the shape that extractValues reads: root 114, one "visible" child, and one "u" node
     * per value carrying attribute 328455. A tree built here therefore gives the same values back
     * through setTree.
     */
    public final XmlNode toTree() {
        final String[] values = this.values;
        final XmlNode root = new XmlNode(114);
        final XmlNode visible = new XmlNode("visible", root, null);
        root.addChild(visible);
        for (int length = values.length, i = 0; i < length; ++i) {
            final XmlNode valueNode = new XmlNode("u", visible, null);
            valueNode.setAttribute(328455, values[i]);
            visible.addChild(valueNode);
        }
        return root;
    }
    
    /**
     * Returns null for an empty buffer or a leading int of 0. Fields 6 and 7 are read only when
     * field 2 matches key 590630; otherwise both are set to the app name.
     */
    public static final String[] readFields(final PacketBuffer buffer) {
        if (buffer.size != 0 && buffer.readInt() != 0) {
            final String[] fields = new String[8];
            fields[0] = buffer.readCharString();
            fields[1] = buffer.readCharString();
            fields[2] = buffer.readCharString();
            // Field 3 is the only optional string. Its position must match appendPrefixedUtf16 in
            // writeFields and writeRecord.
            fields[3] = buffer.readStringWithDefault(null);
            fields[4] = buffer.readCharString();
            fields[5] = buffer.readCharString();
            if (TileLoader.matchesKey(590630, fields[2])) {
                fields[6] = buffer.readCharString();
                fields[7] = buffer.readCharString();
            }
            else {
                fields[6] = Registry.getAppName();
                fields[7] = Registry.getAppName();
            }
            return fields;
        }
        return null;
    }
    
    /**
     * Writes all eight fields, with field 3 in UTF-16, into an inner packet, and appends that
     * packet to a new one as a single prefixed block.
     */
    public static final PacketBuffer writeFields(final String[] fields) {
        return BufferPool.newPacket().appendPrefixed(BufferPool.newPacket().appendPrefixedAscii(fields[0]).appendPrefixedAscii(fields[1]).appendPrefixedAscii(fields[2]).appendPrefixedUtf16(fields[3]).appendPrefixedAscii(fields[4]).appendPrefixedAscii(fields[5]).appendPrefixedAscii(fields[6]).appendPrefixedAscii(fields[7]));
    }
    
    // The map x and y (ClientSession.getMapX, getMapY). Every writer (ClientSession.updateRecords,
    // logEvent) puts the longitude first, into latitudeText, and the latitude into longitudeText.
    public final long getEndTime() {
        // Any parse failure becomes a plain RuntimeException without the original cause.
        try {
            return Encoder.parseLongitude(this.latitudeText);
        }
        catch (Throwable t) {
            throw new RuntimeException();
        }
    }
    
    public final long getStartTime() {
        try {
            return Encoder.parseLatitude(this.longitudeText);
        }
        catch (Throwable t) {
            throw new RuntimeException();
        }
    }
    
    /**
     * A leading boolean marks validity, and an invalid record writes only that flag. The order
     * must match readRecord.
     */
    public static final void writeRecord(final SyncRecord syncRecord, final PacketBuffer buffer) {
        buffer.appendBoolean(syncRecord.isValid());
        if (syncRecord.isValid()) {
            buffer.appendPrefixedAscii(syncRecord.latitudeText).appendPrefixedAscii(syncRecord.longitudeText).appendPrefixedAscii(syncRecord.altitudeText).appendPrefixedUtf16(syncRecord.label).appendPrefixedAscii(syncRecord.sourceText).appendPrefixedAscii(syncRecord.notes).appendPrefixedAscii(syncRecord.typeText).appendPrefixedAscii(syncRecord.unitText).appendByte(syncRecord.mode).appendBoolean(syncRecord.pending);
        }
    }
    
    /**
     * A false flag returns a default record rather than null. A read or parse failure returns
     * null. The mode is read as an unsigned byte, and the values array is reset to
     * Registry.strings, with the old one kept as previous.
     */
    public static final SyncRecord readRecord(final PacketBuffer buffer) {
        final SyncRecord syncRecord = new SyncRecord();
        if (buffer.readBoolean()) {
            try {
                syncRecord.assign(buffer.readCharString(), buffer.readCharString(), buffer.readCharString(), buffer.readStringWithDefault(null), buffer.readCharString(), buffer.readCharString(), buffer.readCharString(), buffer.readCharString());
                syncRecord.applyValues(buffer.readUnsignedByte(), Registry.strings);
                syncRecord.pending = buffer.readBoolean();
            }
            catch (Throwable t) {
                return null;
            }
        }
        return syncRecord;
    }
    
    /**
     * Valid only when both of the first two texts are non-empty.
     */
    public final boolean isValid() {
        return !TileLoader.isEmpty(this.latitudeText) && !TileLoader.isEmpty(this.longitudeText);
    }
    
    /**
     * Converts unitText through MapRecord.toPriority only when altitudeText matches key 590630 and
     * unitText parses as an int; every other case, failures included, gives 10.
     */
    public final int getRetryCount() {
        try {
            if (TileLoader.matchesKey(590630, this.altitudeText)) {
                return MapRecord.toPriority(Integer.parseInt(this.unitText));
            }
        }
        catch (Throwable t) {}
        return 10;
    }
    
    /**
     * Clearing the first two texts makes isValid false, so writeRecord then writes only the flag.
     */
    public final void reset() {
        this.longitudeText = (this.latitudeText = Registry.getAppName());
        this.pending = false;
    }
    
    /**
     * Alternates fixed coded keys with values: n as text, s and s2 encoded, then the current time
     * as text.
     */
    public static final String buildQuery(final int n, final String s, final String s2) {
        return BufferPool.newPacket().appendVarInt(3474040).appendIntText(n).appendVarInt(197423).appendEncodedString(s).appendVarInt(197426).appendEncodedString(s2).appendVarInt(1311475).appendIntText(Lists.currentTime()).takeString();
    }
    
    // True when the running version lies outside the configured range (or code 39 differs) and setting 280 is on.
    public static final boolean isWithinLimits() {
        return (Focus.major < SyncRecord.minBuild || Focus.major > SyncRecord.maxBuild || Focus.minor > SyncRecord.maxRevision || Focus.minor < SyncRecord.minRevision || Registry.getInt(39) != SyncRecord.expectedCode) && Registry.isTrue(280);
    }
    
    /**
     * Same layout as buildQuery, using the job's path, host, fragment and query, then n and the
     * current time.
     */
    public static final String buildMessage(final Job job, final int n) {
        return BufferPool.newPacket().appendVarInt(1901229).appendEncodedString(job.path).appendVarInt(393996).appendEncodedString(job.host).appendVarInt(394002).appendEncodedString(job.fragment).appendVarInt(394008).appendEncodedString(job.query).appendVarInt(1311455).appendIntText(n).appendVarInt(393985).appendIntText(Lists.currentTime()).takeString();
    }
    
    /**
     * Returns null when parsing fails or the list is empty; otherwise it returns one MapRecord per
     * entry, in reverse order. Each record keeps the raw priority, and its constructor gets the
     * mapped one. A non-numeric priority or count field throws NumberFormatException to the
     * caller.
     */
    public static final Vector readSamples(final PacketBuffer buffer, final long startTime, final long endTime) {
        Vector samples = null;
        Vector entries;
        try {
            entries = (Vector)Painter.parse(buffer);
        }
        catch (Throwable t) {
            entries = null;
        }
        if (entries != null) {
            if (!entries.isEmpty()) {
                samples = BufferPool.acquireVector();
            }
            int i = entries.size();
            while (--i >= 0) {
                final Hashtable entry = (Hashtable)entries.elementAt(i);
                final int priority;
                final MapRecord sample = new MapRecord(Painter.getField(entry, 262965), startTime, endTime, MapRecord.toPriority(priority = Integer.parseInt(Painter.getField(entry, 525113))));
                sample.active = 1;
                sample.priority = priority;
                sample.count = Integer.parseInt(Painter.getField(entry, 459585));
                samples.addElement(sample);
            }
        }
        return samples;
    }
    
    /**
     * Modes 1 to 4 map to text ids 775 to 778; any other mode returns null.
     */
    public final String getTypeLabel() {
        int textId = 0;
        final int mode = this.mode;
        int id = 0;
        switch (mode) {
            case 1: {
                id = 775;
                textId = id;
                break;
            }
            case 2: {
                id = 776;
                textId = id;
                break;
            }
            case 3: {
                id = 777;
                textId = id;
                break;
            }
            case 4: {
                id = 778;
                textId = id;
                break;
            }
            default: {
                return null;
            }
        }
        return Registry.getString(textId);
    }
}
