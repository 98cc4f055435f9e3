package unnamed;

/**
 * Fields read in little-endian order from storage.
 */
public final class Attachment
{
    public final String label;
    public final int version;
    public final int typeId, flags;
    public String value;
    private String extra;

    public Attachment(final PacketBuffer data)
    {
        version = data.readIntLE();
        typeId = data.readIntLE();
        label = data.readStringWithDefault(null);
        value = data.readCharString();
        flags = data.readIntLE();
        extra = data.readCharString();
    }

    /**
     * Writes ints big-endian and in a different field order than the reader, so writeTo output
     * cannot go straight back into the constructor.
     */
    public final PacketBuffer writeTo(final PacketBuffer dataOutput)
    {
        return dataOutput.appendIntBE(version).appendIntBE(typeId).appendPrefixedUtf16(label).appendPrefixedAscii(value).appendIntBE(flags).appendPrefixedAscii(extra);
    }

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
