/*
 * A contact group with a numeric level, saved as title first and level second (the reverse of
 * Folder) and then the ContactGroup state, and read back from a stream as name, level, items and
 * the collapsed flag.
 */
package unnamed;

public final class Section extends ContactGroup
{
    private int level;

    public Section(final ChatSession session, final int folderLevel, final String folderName)
    {
        super(session);
        level = folderLevel;
        rename(folderName);
    }

    public final void writeState(final PacketBuffer dataOutput, final boolean completeDump)
    {
        dataOutput.appendPrefixedUtf16(title);
        dataOutput.appendIntLE(level);
        super.writeState(dataOutput, completeDump);
    }

    public Section()
    {
        super(null);
    }

    public final Section selectAll()
    {
        // Marks every item selected and returns this for chaining.
        for(int i = Lists.size(items); --i >= 0; )
            ((ItemNode) items.elementAt(i)).selected = true;
        return this;
    }

    public Section(final ChatSession session, final PacketBuffer dataInput)
    {
        super(session);
        rename(dataInput.readStringWithDefault(null));
        level = dataInput.readInt();
        for(int k = dataInput.readInt(); --k >= 0; )
            appendItem(new ItemNode(session, dataInput));
        collapsed = dataInput.readBoolean();
    }

    public final int getKind()
    {
        return level;
    }

    public final boolean isEditable()
    {
        // Level 0 or below counts as editable.
        return level <= 0;
    }

}
