/*
 * Describes a named rectangular area by four long bounds, plus a tag, two flag words, a depth and
 * an index and level set by setSpan. writeTo writes name, minX, maxY, maxX, minY, tag, the two
 * flag words and depth, and the buffer constructor reads them back in that same order.
 */
package unnamed;

public final class Zone {

    public String name;
    /**
     * -1 until setSpan assigns an index.
     */
    public int index = -1;
    private long minX, maxY, maxX, minY;
    public int level;

    public String tag;

    public long flagsA, flagsB;
    /**
     * Depth is 16 unless a buffer supplies another value.
     */
    public int depth = 16;

    private Zone() {
    }

    public Zone(String name, long minX, long maxY, long maxX, long minY) {
        this();
        Dispatcher.doNothing();
        this.name = name;
        this.minX = minX;
        this.maxY = maxY;
        this.maxX = maxX;
        this.minY = minY;
    }

    public final Zone setSpan(int index, int level) {
        this.index = index;
        this.level = level;
        return this;
    }

    public final PacketBuffer writeTo(PacketBuffer buf) {
        return buf
                .appendPrefixedUtf16(name)
                .appendLong(minX).appendLong(maxY)
                .appendLong(maxX).appendLong(minY)
                .appendPrefixedUtf16(tag)
                .appendLong(flagsA).appendLong(flagsB)
                .appendIntLE(depth);
    }

    public Zone(PacketBuffer buf) {
        this(buf.readStringWithDefault(null),
                buf.readUnsignedInt64(),
                buf.readUnsignedInt64(),
                buf.readUnsignedInt64(),
                buf.readUnsignedInt64());
        tag = buf.readStringWithDefault(null);
        flagsA = buf.readUnsignedInt64();
        flagsB = buf.readUnsignedInt64();
        depth = buf.readInt();
    }

    /**
     * The bounds are exclusive: with minX 0 and maxX 10, x 0 and 10 are outside and 5 is inside.
     */
    public final boolean contains(long x, long y) {
        return x < maxX && x > minX && y < maxY && y > minY;
    }

    /**
     * True only when both width and height are strictly smaller than the other zone's.
     */
    public final boolean isSmallerThan(Zone other) {
        return (maxX - minX) < (other.maxX - other.minX)
                && (maxY - minY) < (other.maxY - other.minY);
    }

    public final int[] toIntArray() {
        // Each bound is cast to int, so values outside the int range lose their high bits.
        return Lists.boundsArray((int) minX, (int) maxY, (int) maxX, (int) minY);
    }
}
