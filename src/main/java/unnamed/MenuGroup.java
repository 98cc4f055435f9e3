/*
 * Extends ContactGroup with a count, which is also its kind, and a parent id that decides whether
 * it can be edited. The buffer constructor reads count, title, a counted list of ClientContact
 * entries and the collapsed flag; writeState writes count and title and leaves the rest to the
 * base class.
 */
package unnamed;

public final class MenuGroup extends ContactGroup {

    public int parentId;
    public int count;

    public MenuGroup(ContactList parent, int id, int count, String title) {
        super(parent);
        parentId = id;
        this.count = count;
        rename(title);
    }

    public MenuGroup(ContactList parent, PacketBuffer buf) {
        super(parent);
        count = buf.readInt();
        rename(buf.readStringWithDefault(null));
        // Each ClientContact reads its own bytes, so the loop consumes exactly the counted entries
        // before the flag.
        int i = buf.readInt();
        while (--i >= 0) {
            appendItem(new ClientContact(parent, buf));
        }
        collapsed = buf.readBoolean();
    }

    public MenuGroup() {
        super(null);
    }

    public final void writeState(PacketBuffer buf, boolean full) {
        buf.appendIntLE(count);
        buf.appendPrefixedUtf16(title);
        super.writeState(buf, full);
    }

    public final int getKind() {
        return count;
    }

    public final boolean isEditable() {
        // Groups read from a buffer keep parentId 0 and are editable; only -1 marks a fixed group.
        return parentId != -1;
    }
}
