/*
 * Represents one contact entry in a session's list, built either from live values or read back
 * from a PacketBuffer, and registered with its parent in both cases. A presence state set by apply
 * or copyFrom drives the icon type, the pending flag and the text alignment used by toPacket.
 * getKind adjusts the inherited kind from the contact's text, and sessionKind shifts some kinds
 * further depending on the session's class. attach writes label then title, the same order the
 * buffer constructor reads them.
 */
package unnamed;

public final class ItemNode
        extends HistoryEntry {

    public String label;
    public boolean selected;

    private int state;
    private int align;
    private String text;
    private String target;

    /**
     * Fields and name are set before addContact and updateFlags run, so the session sees a
     * complete entry.
     */
    public ItemNode(ChatSession session, String id, String name, String text) {
        super(session);
        this.label = id;
        this.text = text;
        this.align = 0;
        setName(Lists.chooseName(name, id));
        type = ChatSession.presenceIcon(state);
        // The record name is the session's header with the id appended.
        recordName = session.buildHeader().appendStringRaw(id).readRemainingAscii();
        session.addContact(this);
        updateFlags();
        alias = id;
    }

    /**
     * Drops presence to state 0 with icon 0x17d and clears text and target before the inherited
     * reset runs.
     */
    public final void clearTimestamp() {
        state = 0;
        type = 0x17d;
        align = 0;
        target = text = null;
        super.clearTimestamp();
    }

    public final String getSummaryText() {
        return label;
    }

    /**
     * Reads a char string as label, then an optional name; state starts at 0 until apply or
     * copyFrom sets it.
     */
    public ItemNode(ContactList parent, PacketBuffer buf) {
        super(parent);
        label = buf.readCharString();
        setName(buf.readStringWithDefault(null));
        recordName = parent.buildHeader().appendStringRaw(label).readRemainingAscii();
        state = 0;
        type = ChatSession.presenceIcon(0);
        parent.addContact(this);
        updateFlags();
        alias = label;
    }

    public final void attach(PacketBuffer buf) {
        buf.appendPrefixedAscii(label).appendPrefixedUtf16(title);
    }

    /**
     * Low 16 bits between 0x17d and 0x180 are raised by 4 for ConfigParser sessions and by 18 for
     * MenuController sessions; for example 0x17e becomes 0x182 or 0x190. The sum stays below
     * 0x10000, so high bits are untouched.
     */
    private final int sessionKind() {
        int kind;
        int lowKind = (kind = getKind()) & 65535;
        if (session instanceof ConfigParser) {
            if (lowKind >= 0x17d && lowKind <= 0x180) {
                return kind + 4;
            }
            return kind;
        }
        if (session instanceof MenuController) {
            if (lowKind >= 0x17d && lowKind <= 0x180) {
                return kind + 18;
            }
            return kind;
        }
        return kind;
    }

    public final RichElement toPacket() {
        return RichElement.createText(recordName).addCode(sessionKind()).addTextRange(getName(), 0, align).setData(this);
    }

    /**
     * An inherited 0x4000 is returned as is. Otherwise a text matching one of three keys replaces
     * the kind with 0x180, and key 131632 keeps the low 16 bits under a high part of 0x13a, so
     * 0x180 becomes 0x13a0180.
     */
    public final int getKind() {
        int baseKind;
        if ((baseKind = super.getKind()) == 0x4000) {
            return baseKind;
        }
        if (TileLoader.matchesKey(262894, text) || TileLoader.matchesKey(269336, text) || TileLoader.matchesKey(203808, text)) {
            baseKind = 0x180;
        }
        if (TileLoader.matchesKey(131632, text)) {
            baseKind = (baseKind & 65535) | 0x13a0000;
        }
        return baseKind;
    }

    public final boolean isOutgoing() {
        return false;
    }

    public final boolean isIncoming() {
        return false;
    }

    public final boolean isService() {
        return false;
    }

    public final boolean isBusy() {
        return selected;
    }

    public final boolean isReadable() {
        return TileLoader.matchesKey(269336, text) || TileLoader.matchesKey(262894, text);
    }

    public final void onReady() {
    }

    /**
     * State is read from meta only when the uri matches key 596407; any other uri leaves state 0.
     * copyFrom(this) then recomputes the derived fields.
     */
    public final void apply(String uri, XmlNode meta) {
        target = uri;
        state = 0;
        if (TileLoader.matchesKey(596407, uri)) {
            state = resolveKind(meta);
        }
        copyFrom(this);
    }

    /**
     * A null source clears state and target. A nonzero state marks the entry pending and sets
     * alignment 3; state 0 gives alignment 0.
     */
    public final void copyFrom(ItemNode source) {
        state = source != null ? source.state : 0;
        target = source != null ? source.target : null;
        pending = state != 0;
        type = ChatSession.presenceIcon(state);
        align = state == 0 ? 0 : 3;
        modified = true;
        updateFlags();
    }

    /**
     * Returns 1 when the child is missing, its text is empty or no key matches; otherwise one of 2
     * to 6 by the matched key.
     */
    private static int resolveKind(XmlNode meta) {
        XmlNode child;
        if ((child = meta.findChildCoded(269332)) == null) {
            return 1;
        }
        String text;
        if (TileLoader.isEmpty(text = TileLoader.internBuffer(child.text))) {
            return 1;
        }
        if (TileLoader.matchesKey(263018, text)) {
            return 4;
        }
        if (TileLoader.matchesKey(269247, text)) {
            return 2;
        }
        if (TileLoader.matchesKey(138179, text)) {
            return 6;
        }
        if (TileLoader.matchesKey(203717, text)) {
            return 5;
        }
        if (TileLoader.matchesKey(203720, text)) {
            return 3;
        }
        return 1;
    }

    public final void load() {
        Registry.clearSlot(1314);
    }

    /**
     * When syncContact returns a value other than mode, that value is returned and nothing is
     * sent. Otherwise modes 1 and then 0 are sent whatever mode was passed.
     */
    public final int applyMode(int mode) {
        int decision;
        if ((decision = ((ChatSession) session).syncContact(this, mode)) != mode) {
            return decision;
        }
        sendMode(1);
        sendMode(0);
        return mode;
    }

    public final void sendMode(int mode) {
        ((ChatSession) session).sendCommand(label, mode);
    }

    public final AttributeList toAttributes() {
        return new AttributeList(this).withKind(sessionKind());
    }
}
