/*
 * A contact group with a numeric level, saved as level and title followed by the ContactGroup
 * state, and rebuilt from a stream as level, name, its contacts and the collapsed flag. encode
 * builds a packet listing the group's contact ids with one left out and one added, wrapped after
 * the group title and level.
 */
package unnamed;

public final class Folder extends ContactGroup
{
    public int level;

    public Folder(final ProtocolSession session, final PacketBuffer dataInput)
    {
        super(session);
        level = dataInput.readInt();
        rename(dataInput.readStringWithDefault(null));
        for(int k = dataInput.readInt(); --k >= 0; )
            appendItem(new MailRuContact(session, dataInput));
        collapsed = dataInput.readBoolean();
    }

    public Folder(final ProtocolSession session, final int folderLevel, final String folderName)
    {
        super(session);
        level = folderLevel;
        rename(folderName);
    }

    public final void writeState(final PacketBuffer dataOutput, final boolean completeDump)
    {
        dataOutput.appendIntLE(level);
        dataOutput.appendPrefixedUtf16(title);
        super.writeState(dataOutput, completeDump);
    }

    public Folder()
    {
        super(null);
    }

    public final int getKind()
    {
        return level;
    }

    /**
     * Length field: two bytes per contact, minus 2 when one contact is left out, plus 2 when
     * addedId is appended; e.g. 3 contacts with both set gives 6.
     */
    public final PacketBuffer encode(final String groupTitle, final int removedId, final int addedId)
    {
        final PacketBuffer requestData = BufferPool.newPacket();
        requestData.appendShortBE(200);
        final int count = items.size();
        requestData.appendShortBE(((addedId != -1 ? 2 : 0) - (removedId != -1 ? 2 : 0)) + (count << 1));
        for(int i = 0; i < count; i++)
        {
            final int contactId;
            if(removedId != (contactId = ((MailRuContact) getItem(i)).contactId))
                requestData.appendShortBE(contactId);
        }
        if(addedId != -1)
            requestData.appendShortBE(addedId);
        // Outer packet: the encoded group title, the level as a short, the constant 1, then
        // requestData through appendWithLength.
        return BufferPool.newPacket().appendEncodedBytes(groupTitle).appendShortBE(level).appendIntBE(1).appendWithLength(requestData);
    }

    public final boolean isEditable()
    {
        // Levels of 0 and above are editable; Section uses the opposite rule of 0 and below.
        return level >= 0;
    }
}
