package unnamed;

import java.util.Vector;

/**
 * Contact of a ClientSession list, keyed by its address (id). flags are the server contact flags
 * (0x10 ignore, 0x20 shadow, 8 visible list, 4 invisible list, 0x80 conference, 0x100000 phone
 * entry, 0x10000 local entry not yet on the server), state the server-side flags (bit 0: not
 * authorized).
 */
public final class ClientContact extends HistoryEntry {

    /**
     * Address of the contact; uin holds the same text for the info screens.
     */
    public final String id;
    public final String uin;

    public String nick;

    /**
     * Contact flags; HistoryEntry.flags keeps the unread marks.
     */
    public int flags;
    public int groupId;

    /**
     * Server id of the contact record.
     */
    public int kindCode;
    public int state;

    /**
     * Phone numbers, comma separated; address holds the same text.
     */
    public String extra;
    public String address;

    /**
     * Location text and last blog line, shown on the info screen.
     */
    public String detailText;
    public String statusText;

    private int presence;
    private String statusUri;
    private String userAgent;
    private String[] fields;
    // the contact's place on the map, once a location record came
    ContactPlace place;
    private long activityTime;
    private Vector members;

    public ClientContact(ClientSession session, int kindCode, int flags, int groupId, String id, String nick, int state,
            int presence, String phones, String uri, String userAgent) {
        super(session);
        this.kindCode = kindCode;
        this.flags = flags;
        this.groupId = groupId;
        this.id = id;
        // uin is the same string as id for the info screens.
        this.uin = id;
        this.state = state;
        this.presence = presence;
        this.statusUri = uri;
        this.userAgent = userAgent;
        setPhones(phones);
        register(nick);
    }

    /**
     * Read order must match attach: record id, contact flags, group, address, nick, server
     * flags, phones, then the mark byte. The presence starts offline.
     */
    public ClientContact(ContactList session, PacketBuffer buf) {
        super(session);
        kindCode = buf.readInt();
        flags = buf.readInt();
        groupId = buf.readInt();
        id = buf.readCharString();
        uin = id;
        // A null nick is allowed. register passes the id to chooseName along with it.
        String name = buf.readStringWithDefault(null);
        state = buf.readInt();
        setPhones(buf.readCharString());
        // This is HistoryEntry's mark byte. The flags field of this class holds the contact flags.
        super.flags = buf.readByte();
        // A non-zero mark byte puts the entry on the menu at load time.
        if (super.flags != 0) {
            MenuController.addEntry(this);
        }
        // Status uri and client both start as the application name.
        statusUri = Registry.getAppName();
        userAgent = statusUri;
        register(name);
    }

    private final void register(String name) {
        nick = name;
        setName(Lists.chooseName(name, id));
        type = getIcon();
        // The record name is the session header followed by the address.
        recordName = session.buildHeader().appendStringRaw(id).readRemainingAscii();
        session.addContact(this);
        updateFlags();
        alias = id;
    }

    private final void setPhones(String phones) {
        extra = phones;
        address = phones;
    }

    public final void attach(PacketBuffer buf) {
        buf.appendIntLE(kindCode).appendIntLE(flags).appendIntLE(groupId)
                .appendPrefixedAscii(id).appendPrefixedUtf16(nick)
                .appendIntLE(state).appendPrefixedAscii(extra).appendByte(super.flags);
    }

    public final String getSummaryText() {
        return id;
    }

    public final String getId() {
        return id;
    }

    public final RichElement toPacket() {
        return RichElement.createText(recordName).addCode(getKind())
                .addTextRange(getName(), 0, Lists.isActive(presence) ? 3 : 0).setData(this);
    }

    /**
     * Status icon of the presence, numbered like the account's own (ClientSession
     * computeModeCode): 155 offline, 156 online, 157 away, 158 invisible, 159 and 160 for 260 and
     * 516, other modes by their high byte.
     */
    public final int getIcon() {
        int p;
        // A negative presence shows as invisible.
        if ((p = presence) < 0) {
            return 158;
        }
        switch (p) {
            case 0:
                return 155;
            case 1:
                return 156;
            case 2:
                return 157;
            case 3:
                return 158;
            case 260:
                return 159;
            case 516:
                return 160;
            default:
                // With the high byte, 0x0200 gives 157 + 2 = 159. 260 (0x0104) and 516 (0x0204)
                // would give 158 and 159 this way, so they are mapped above.
                return 157 + (p >> 8);
        }
    }

    /**
     * Status uri of an extended status, or null when none is set.
     */
    public final String getExtraText() {
        // An empty uri reads as none.
        return Lists.isNotEmpty(statusUri) ? statusUri : null;
    }

    /**
     * Client program reported with the presence.
     */
    public final String getExtraInfo() {
        return userAgent;
    }

    /**
     * Stores a presence change; the previous presence is returned so a caller can tell a contact
     * that just came online.
     */
    public final int onStatus(int presence, String uri, String userAgent) {
        int old = this.presence;
        this.presence = presence;
        statusUri = uri;
        this.userAgent = userAgent;
        type = getIcon();
        modified = true;
        updateFlags();
        return old;
    }

    /**
     * A blog line from the contact: the newest one is kept as status text.
     */
    public final void onActivity(int kind, int time, String text, long stamp) {
        // An equal stamp replaces the text; an older one is ignored.
        if (stamp >= activityTime) {
            activityTime = stamp;
            statusText = text;
            modified = true;
        }
    }

    /**
     * Location fields in the order SyncRecord.toStringArray writes them; the label (index 3)
     * becomes the detail text.
     */
    public final void setFields(String[] values) {
        fields = values;
        // With fewer than four fields there is no detail text. A null array clears the text but
        // keeps the place.
        detailText = values != null && values.length > 3 ? values[3] : null;
        modified = true;
        if (values != null) {
            // The place is made once and then updated.
            if (place == null) place = new ContactPlace(this);
            place.set(values);
        }
    }

    /**
     * Confirmed edit: new nick and, for a conference, the member list.
     */
    public final void applyRename(String name, String list) {
        nick = name;
        setName(Lists.chooseName(name, id));
        // Only a conference takes the list. Other contacts keep their phones.
        if (isConference()) {
            setPhones(list);
        }
        Cache.changed = true;
    }

    public final void setMembers(Vector v) {
        members = v;
    }

    public final boolean includes(String address) {
        if (members != null) {
            for (int i = members.size(); --i >= 0; ) {
                // Members set by setMembers are checked first. Otherwise only a conference looks
                // in its stored list.
                if (TileLoader.sameString(address, Lists.stringAt(members, i))) {
                    return true;
                }
            }
        }
        return isConference() && listed(extra, address);
    }

    /**
     * True for the address itself or one of the phone numbers.
     */
    public final boolean matches(String s) {
        if (TileLoader.sameString(s, id)) {
            return true;
        }
        // A conference's list holds members, not phones, so it never matches here. An empty s
        // matches no phone.
        return !isConference() && Lists.isNotEmpty(s) && listed(extra, s);
    }

    /**
     * True when s is one of the comma-separated entries of list.
     */
    private static boolean listed(String list, String s) {
        Vector parts = Lists.split(list, ',');
        boolean found = false;
        // The loop stops at the first match; the split vector is returned to the pool afterwards.
        for (int i = parts.size(); --i >= 0 && !found; ) {
            found = TileLoader.sameString(s, Lists.stringAt(parts, i));
        }
        BufferPool.releaseVector(parts);
        return found;
    }

    public final boolean isOnline() {
        return Lists.isActive(presence);
    }

    public final boolean isSelf() {
        return TileLoader.sameString(id, session.name);
    }

    public final boolean isVisible() {
        return (flags & 8) != 0;
    }

    public final boolean isConference() {
        return (flags & 0x80) != 0;
    }

    public final boolean isPhone() {
        return (flags & 0x100000) != 0;
    }

    /**
     * Tests 0x20, the shadow flag of the class comment. 0x10, the ignore flag, is what isReadable
     * tests.
     */
    public final boolean isIgnored() {
        return (flags & 0x20) != 0;
    }

    public final boolean isPending() {
        return (state & 1) != 0;
    }

    public final boolean isAuthorized() {
        return !isPending();
    }

    public final boolean canInvite() {
        // A local entry not yet on the server cannot be invited.
        return !isConference() && !isBusy() && session.isReady();
    }

    public final boolean usesOscarSmileys() {
        return Lists.isUin(id);
    }

    public final String getAddresses() {
        return extra;
    }

    /**
     * Asks the contact for authorization.
     */
    public final int authorize() {
        if (!session.isReady()) {
            // 303 is returned while the session is not ready, 0 once the lookup is sent.
            return 303;
        }
        ((ClientSession) session).sendLookup(id);
        return 0;
    }

    /**
     * Sends text as SMS to the given number.
     */
    public final int sendSmsText(String text, String number) {
        return ((ClientSession) session).checkSendSms(this, text, number);
    }

    /**
     * Local entry, not yet on the server list.
     */
    public final boolean isBusy() {
        return (flags & 0x10000) != 0;
    }

    /**
     * On the ignore list.
     */
    public final boolean isReadable() {
        return (flags & 0x10) != 0;
    }

    public final boolean isAwaitingAuth() {
        return isPending() && !isBusy();
    }

    public final boolean isOutgoing() {
        return isPhone();
    }

    public final boolean isIncoming() {
        return false;
    }

    public final boolean isService() {
        return isConference();
    }

    /**
     * Drops the ignore mark locally.
     */
    public final void load() {
        // Only entries already on the server lose the ignore mark (0x10).
        if (!isBusy()) {
            flags &= ~0x10;
            updateFlags();
        }
    }
}
