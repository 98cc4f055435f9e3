/*
 * Holds one attachment record that is read from a PacketBuffer and written back in the same field
 * order: version, typeId, label, value, flags and extra. The label goes out as UTF-16 and value
 * and extra as ASCII.
 */
package unnamed;

public final class Attachment
{
    public final String label;
    public final int version;
    public final int typeId, flags;
    public String value;
    private String extra;

    public Attachment(final PacketBuffer data)
    {
        version = data.readInt();
        typeId = data.readInt();
        label = data.readStringWithDefault(null);
        value = data.readCharString();
        flags = data.readInt();
        extra = data.readCharString();
    }

    public final PacketBuffer writeTo(final PacketBuffer dataOutput)
    {
        return dataOutput.appendIntLE(version).appendIntLE(typeId).appendPrefixedUtf16(label).appendPrefixedAscii(value).appendIntLE(flags).appendPrefixedAscii(extra);
    }

    /**
     * Builds a new record with version fixed at 1 and value left null, ready for writeTo.
     */
    public Attachment(final int typeId, final String label, final int flags, final String extra)
    {
        version = 1;
        this.typeId = typeId;
        this.label = label;
        value = null;
        this.flags = flags;
        this.extra = extra;
    }

}
