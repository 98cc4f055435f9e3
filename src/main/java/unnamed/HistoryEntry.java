/*
 * Keeps one contact's message history as length-prefixed records in a PacketBuffer and turns those
 * records into chat-log and summary menus. The buffer is loaded lazily from the path held in
 * recordName and written back after each change. Each record is a big-endian short payload length,
 * a flag byte, two longs and the text as UTF-16 chars, so the length is 17 plus twice the
 * character count. updateFlags folds the flags, timestamp, pending, busy, readable and
 * authorization answers into sortIndex, which getKey combines with timestamp and sortKey to order
 * contacts. Several user actions first check isBusy and then return the int status code from a
 * session check method.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
    * Contact structure implementation
    */
public abstract class HistoryEntry implements KeyProvider {

    /**
        * Source session
        */
    public final ContactList session;

    /**
        * Contact flags
        */
    public byte flags;

    /**
        * Pending state
        */
    public boolean pending;

    /**
        * History records storage
        */
    private PacketBuffer records;

    /**
        * Date flag
        */
    private long timestamp;

    /**
        * Sort index
        */
    private int sortIndex;

    /**
     * Non-zero while the entry is open: setOpen fills it from registry int 1555 and clearOpen
     * zeroes it. getKind returns 26 for it only when no flag bit is set.
     */
    public int status;

    public HistoryEntry(final ContactList source) {
        this.session = source;
    }

    /**
        * Write data
        */
    public abstract void attach(PacketBuffer buf);

    public String getAlias() {
        return alias;
    }

    /**
        * Get display kind
        */
    public int getKind() {
        // Flags win over status, and status wins over type. Flags with bit 1 give 16384, any other
        // non-zero flags give 16386 (for example flags 4 after writeEntry with type 4), a non-zero
        // status gives 26, and otherwise the stored type is returned.
        if ( flags != 0 ) {
            if ( (flags & 1) != 0 ) {
                return 16384;
            }
            return 16386;
        }
        if ( status != 0 ) {
            return 26;
        }
        return type;
    }

    /*
        * Add entry flag
        */
    public final void markAs(int mask) {
        // The mask is OR-ed in, so earlier bits stay until reset. The entry is registered with
        // MenuController and stamped from registry long 1554, and updateFlags then sets the
        // 0x40000000 and 0x10000000 bits of sortIndex.
        flags |= mask;
        MenuController.addEntry(this);
        modified = true;
        timestamp = Registry.getLong(1554);
        updateFlags();
    }

    /*
        * Remove flags
        */
    public final HistoryEntry reset() {
        // Reverses markAs: the entry is unregistered from MenuController and every flag bit is
        // cleared. timestamp is kept, so only the flag bit leaves sortIndex.
        MenuController.removeEntry(this);
        flags = 0;
        modified = true;
        updateFlags();
        return this;
    }

    public String describe() {
        return Registry.getAppName();
    }

    /*
        * Recompute sort index from state
        */
    public final void updateFlags() {
        // Each state sets one high bit, and a higher sortIndex sorts first in getKey: flags
        // 0x40000000, pending 0x20000000, timestamp 0x10000000, not busy 0x8000000, unreadable
        // 0x4000000, not awaiting auth 0x2000000. Example: flags set, a timestamp, not pending,
        // readable, not awaiting auth and not busy give 0x50000000, then 0x52000000, then
        // 0x5A000000.
        int mask = flags != 0 ? 0x40000000 : 0;

        if ( timestamp != 0 ) {
            mask |= 0x10000000;
        }

        if ( pending ) {
            mask |= 0x20000000;
        }

        if ( !isReadable() ) {
            mask |= 0x4000000;
        }

        int index;
        // While authorization is awaited, 0x8dffffff clears the flag, pending and timestamp bits
        // and 0x2000000, so at most 0x4000000 survives this step.
        if ( !isAwaitingAuth() ) {
            index = mask | 0x2000000;
        } else {
            index = mask & 0x8dffffff;
        }

        int sort;
        // A busy entry is masked with 0xf9ffffff, which clears 0x4000000 and 0x2000000 and never
        // gets 0x8000000. Every result stays at or below 0x7E000000, so the subtraction in getKey
        // cannot overflow an int.
        if ( !isBusy() ) {
            sort = index | 0x8000000;
        } else {
            sort = index & 0xf9ffffff;
        }

        // Cache.changed is raised only when the value really changes; recomputing an unchanged
        // state leaves it alone.
        if (sort != sortIndex) {
            sortIndex = sort;
            Cache.changed = true;
        }
    }

    /**
        * True if any flag is set
        */
    private boolean isFlagged() {
        return ( flags != 0 );
    }

    /**
        * Get RMS path
        */
    private String getPath() {
        // The value returned is recordName, the key that Images.load and Images.save use for this
        // entry's records.
        String result = recordName;
        Dispatcher.doNothing();
        return this.recordName;
    }

    /**
        * Create storage
        */
    public final void initRecords() {
        // Starts an empty buffer instead of loading one, and writes it to recordName at once.
        records = BufferPool.newPacket();
        saveRecords();
    }

    public abstract boolean isBusy();

    public abstract boolean isReadable();

    public boolean isSystem() {
        return false;
    }

    /**
        * True for entries listed with the extra items rather than in a group
        */
    public boolean isWritable() {
        return false;
    }

    /**
        * True for entries hidden from the sender list
        */
    public boolean isIgnored() {
        return false;
    }

    /**
        * False while the contact has not granted authorization
        */
    public boolean isAuthorized() {
        return true;
    }

    /**
        * True when files can be chosen for this entry
        */
    public boolean acceptsFiles() {
        return false;
    }

    /**
        * True when the entry uses the OSCAR smiley set
        */
    public boolean usesOscarSmileys() {
        return false;
    }

    /**
        * Comma-separated addresses of the entry
        */
    public String getAddresses() {
        return getAlias();
    }

    /**
        * Set open state
        */
    public final void setOpen() {
        status = Registry.getInt(1555);
        modified = true;
    }

    /**
        * Clear open state
        */
    public final void clearOpen() {
        status = 0;
        modified = true;
    }

    /**
        * Store buffer text as an entry of kind 4
        */
    public final void saveAs(long timestamp, StringBuffer val) {
        // Kind 4 makes writeEntry OR 4 into flags and store the record with flag byte 8.
        // buildHistory then shows that record as a title line followed by the body.
        writeEntry( timestamp, BufferPool.buildNameString(val), 4 );
    }

    /**
        * Store an entry and refresh the contact
        */
    public final void writeEntry(long timestamp, String message, int type) {
        int recordFlag;
        Dispatcher.doNothing();
        String name = this.recordName;
        Dispatcher.doNothing();
        Registry.setString( 1233, this.recordName );
        Dispatcher.applyMenuCode(2);

        // type doubles as the flag mask for markAs. It stamps the timestamp and registers the
        // entry before the session receives the subclass summary text.
        markAs(type);
        session.notifyOffline( getSummaryText() );

        // Clearing status here means getKind afterwards reflects only the new flags or the type.
        clearOpen();
        // Only type 4 produces flag byte 8. Every other type is stored with flag 0, which
        // buildHistory shows under the contact name with style 8; the second time is always 0.
        if ( type == 4 ) {
            recordFlag = 8;
        } else {
            recordFlag = 0;
        }
        writeRecord(recordFlag, message, timestamp, 0);
        ContactGroup group;
        // A collapsed group holding the entry is expanded. When findGroup returns null, the step
        // is skipped.
        if ( (group = session.findGroup(this)) != null ) {
            if ( group.collapsed ) {
                group.toggleCollapsed();
            }
        }
        updateFlags();
        // The refresh runs last, after the record is saved and sortIndex is recomputed.
        PageState.refresh( session, this.recordName );
    }

    public final int sendMessage(String text) {
        int code;
        long time;
        Dispatcher.doNothing();
        Dispatcher.applyMenuCode(4);
        // An empty text returns code 313; a non-zero code from the session aborts before anything
        // is written.
        if ( TileLoader.isEmpty(text) ) {
            return 313;
        }
        // The same registry time 1554 goes to the session check and is stored as both record
        // times. Flag byte 1 makes buildHistory show the record under session.alias with color 10.
        if ( 0 != (code = session.checkSendMessage(this, text, time = Registry.getLong(1554))) ) {
            return code;
        }
        writeRecord(1, text, time, time);
        timestamp = Registry.getLong(1554);
        updateFlags();
        return 0;
    }

    public final int toggleIgnore() {
        return session.checkToggleIgnore(this);
    }

    public final int toggleVisibleList() {
        // A busy entry answers 314 without contacting the session. toggleInvisibleList and
        // moveToGroup use the same gate.
        if ( isBusy() ) {
            return 314;
        }
        return session.checkToggleVisible(this);
    }

    public final int toggleInvisibleList() {
        if ( isBusy() ) {
            return 314;
        }
        return session.checkToggleInvisible(this);
    }

    public final int submitEdit(Object[] args) {
        // For a busy entry only the name in args[0] is applied locally and 0 is returned; the
        // session check is skipped and any other args are ignored.
        if ( isBusy() ) {
            setName( (String)args[0] );
            Cache.changed = true;
            return 0;
        }
        return session.checkEdit(this, args);
    }

    public final int sendTyping() {
        // Returns 0 without asking the session when the entry is busy, isReadable is true, or
        // authorization is awaited.
        if ( isBusy() || isReadable() || isAwaitingAuth() ) {
            return 0;
        }
        return session.checkSendTyping(this);
    }

    public final int moveToGroup(ContactGroup group) {
        if ( isBusy() ) {
            return 314;
        }
        // The current group comes from findGroup and can be null; the session check receives both
        // the old and the new group.
        return session.checkMove( this, session.findGroup(this), group );
    }

    public final int delete() {
        return session.checkContact(this);
    }

    public final int save() {
        return session.checkAccess(this);
    }

    public final int getKey(Object match) {
        final HistoryEntry other = (HistoryEntry) match;
        long timeDiff;
        int sortDiff;
        // Orders by sortIndex descending, then newest timestamp first, then sortKey ascending; a
        // negative result puts this entry first. For example, this 0x5A000000 against other
        // 0x0A000000 returns a negative value. The last step relies on setName having set sortKey.
        if (0 != (sortDiff = other.sortIndex - sortIndex)) {
            return sortDiff;
        }
        timeDiff = other.timestamp - timestamp;
        if (timeDiff != 0) {
            // The long difference is reduced to -1 or 1 instead of being cast, because casting it
            // to int could drop the sign.
            return ( timeDiff < 0 ? -1 : 1 );
        }
        return sortKey.compareTo(other.sortKey);
    }

    /**
        * Clear timestamp
        */
    public void clearTimestamp() {
        // timestamp is zeroed only for busy entries. pending is cleared for every entry before
        // sortIndex is recomputed.
        if ( isBusy() ) {
            timestamp = 0;
        }
        pending = false;
        updateFlags();
    }

    /*
        * Limit number of records
        */
    private final void trimRecords(final int maxCount) {
        // The first pass counts records by hopping over each length plus its 2-byte prefix,
        // without consuming anything. The second pass drops records from the front until at most
        // maxCount remain; with 5 records and maxCount 3, the two oldest go.
        int pos = 0;
        int count = 0;
        int len;
        PacketBuffer buffer = this.records;
        for ( len = buffer.size; len > 0; ++count ) {
            int recordSize = buffer.peekShortBE(pos);
            pos += recordSize + 2;
            len -= recordSize + 2;
        }
        while ( count > maxCount ) {
            buffer.skip( buffer.readShortBE() );
            --count;
        }
    }

    /*
        * Set message status
        */
    public final void markRecord(final long timestamp, final int flags) {
        modified = true;

        /**
            * Read old records
            */
        PacketBuffer buf = records == null ? Images.load( getPath() ) : records;
        // Every record whose second time equals the argument gets the bits OR-ed into its flag
        // byte at offset 2. The long at offset 3 + 8 is the second time, not the first. Edits
        // happen in place, so record lengths never change.
        records = buf;
        PacketBuffer b2 = records;
        int length = (b2 = buf).size;
        int offset = 0;
        int itemLen;
        while ( offset < length ) {
            itemLen = b2.peekShortBE(offset);
            b2.peekUnsignedByte(offset + 2);
            b2.peekLong(offset + 3);
            if ( timestamp == b2.peekLong(offset + 3 + 8) ) {
                b2.setByteAt(offset + 2, b2.peekUnsignedByte(offset + 2) | flags);
            }
            // itemLen excludes the 2-byte prefix, so the next record starts itemLen + 2 bytes
            // further on.
            offset += itemLen + 2;
        }
        saveRecords();
    }

    /**
        * Add record
        */
    public final void writeRecord(int flags, String message, long timestamp, long secondTime) {
        Dispatcher.doNothing();
        modified = true;

        /**
            * Read old records
            */
        PacketBuffer buf = records = records == null ? Images.load(getPath()) : records;

        /**
            * Make room
            */
        trimRecords( Registry.getInt(102) - 1);

        // Trimming to registry int 102 minus one before the append leaves at most that many
        // records: with 20, 19 are kept and the new one makes 20. The length 17 + 2n covers the
        // flag byte, two 8-byte longs and n UTF-16 chars. A zero timestamp falls back to the
        // current clock, and the first time is shifted by (registry int 246 minus 13) hours; for
        // example, 16 adds 3 * 3600000 ms.
        buf.appendShortBE(17 + (message.length() << 1) ).appendByte(flags).appendLong( ( timestamp != 0 ? timestamp : System.currentTimeMillis() ) + ( Registry.getInt(246) - 13 ) * 3600000 ).appendLong(secondTime).appendShortChars(message).trim();

        saveRecords();

        // Stamping timestamp from registry long 1554 after the save puts the 0x10000000 bit into
        // sortIndex.
        this.timestamp = Registry.getLong(1554);
        updateFlags();
    }

    /**
        * Returns true if contact is activated
        */
    public final boolean hasTimestamp() {
        return ( timestamp != 0 );
    }

    /**
        * Second time value of the last record of type 16
        */
    public final long getTimestamp() {
        // Scans a copy of the buffer. Each later record whose flag is exactly 16 overwrites the
        // result, so it holds the last such second time, or 0 when there is none. A record with
        // bits added by markRecord no longer matches 16.
        PacketBuffer b = getRecords().copyRemainder();
        long result = 0;
        while (b.size > 0) {
            int len = b.readShortBE();
            final byte recordFlag = b.readByte();
            b.readUnsignedInt64();
            long secondTime = b.readUnsignedInt64();
            b.skip(len - 17);
            if (recordFlag == 16) {
                result = secondTime;
            }
        }
        b.reset();
        return result;
    }

    /**
        * Create chat log
        */
    public final ScrollMenu buildHistory() {
        // Building the log clears modified, so afterwards isModified reports only whether flags
        // are set.
        modified = false;
        String name;
        Registry.setString(1287, ( name = getName() ) );

        int kind = getKind();

        if ( (this instanceof ItemNode) ) {
            // Chat nodes shift kinds 381 to 384 by session type: a ConfigParser session adds 4
            // (382 becomes 386), a MenuController session adds 18 (382 becomes 400). The second
            // test sees the already shifted kind, so it never adds a second shift.
            if ( (session instanceof ConfigParser) && kind >= 381 && kind <= 384 ) {
                kind = kind + 4;
            }

            if (session instanceof MenuController ) {
                if ((kind >= 381) && (kind <= 384)) {
                    kind = kind + 18;
                }
            }
        }

        Registry.setInt(2617, kind);

        ScrollMenu menu = Screens.createMenu(2610);

        PacketBuffer buf = getRecords().copyRemainder();

        int now = Registry.getDateKey();

        String message,
                header;

        int len, color, newline;

        long timeStamp,
             secondTime;

        int recordFlag;

        while ( buf.size > 0 ) {
            len = buf.readShortBE();

            recordFlag = buf.readByte();

            // Registry long 1556 is subtracted from each stored first time before it is formatted.
            timeStamp = buf.readUnsignedInt64() - Registry.getLong(1556);

            secondTime = buf.readUnsignedInt64();

            // len - 17 is the text's byte count, twice its character count.
            message = Lists.toLabel( buf.readUtf16Chars( len - 17 ) );

            // Color: 0 for flags 0, 8 and 16, and 10 for flag 1. Any other flag byte, such as 1
            // with bits from markRecord, gets 11 unless bit 0x40 is set; for example 0x41 gives 0.
            if ( recordFlag == 0 || recordFlag == 16 || recordFlag == 8 ) {
                color = 0;
            } else if ( recordFlag == 1 ) {
                color = 10;
            } else {
                color = ( recordFlag & 0x40 ) == 0 ? 11 : 0;
            }

            // Flag 16 shows the contact name, registry string 315 and the date, then the text.
            // When the session is ready it adds a radio item labelled with registry string 829
            // that packs the text, the name and the second time.
            if ( recordFlag == 16 ) {
                header = getName();
                menu.addSimpleItem(
                    BufferPool.buildNameString( BufferPool.acquireStringBuffer().append(header).append( Registry.getString(315) ).append( formatDate(timeStamp, now) ) ),
                    8
                );

                menu.addTextItem( 2, message, 0);

                if (session.isReady()) {
                    menu.addRadioItem(
                        -1, Registry.getString(829), color, Lists.packMessage( AppCommands.boxInteger(1), message, name, new Long(secondTime) )
                    );
                }
            } else if ( recordFlag == 8 ) {
                // For kind-8 entries the first line is the title and the rest is the body. If
                // there is no newline, newline is -1 and the whole text goes to the body.
                newline = message.indexOf('\n');
                String title = TileLoader.headIntern(message, newline);
                String text = TileLoader.tailIntern(message, newline + 1);
                menu.addSimpleItem( TileLoader.concat(title, formatDate(timeStamp, now) ), 8 );
                addLines(menu, text, color);
            } else {
                // Flag 0 is headed by the contact name with style 8; every other flag is headed by
                // session.alias with style 9.
                header = recordFlag == 0 ? getName() : session.alias;
                menu.addSimpleItem(
                    BufferPool.buildNameString( BufferPool.acquireStringBuffer().append(header).append(',').append(' ').append( formatDate(timeStamp, now) ) ),
                    recordFlag == 0 ? 8 : 9
                );
                addLines(menu, message, color);
            }
        }

        buf.reset();

        return menu;
    }

    /**
        * Parse message and add each line
        */
    private final void addLines(ScrollMenu menu, String text, int color) {
        Vector parts;
        int count;
        String lineItem;
        Dispatcher.doNothing();
        // Link parts become radio items with id 264 carrying the packed link. Other parts become
        // icon items whose level is the session list type, except that level 0 becomes 1 for local
        // entries. The vector is returned to the pool afterwards.
        parts = LinkParser.split(text);
        count = parts.size();
        for (int z = 0; z < count; z++) {
            lineItem = (String) parts.elementAt(z);
            if ( LinkParser.isLink(lineItem) ) {
                menu.addRadioItem( 264,
                                    LinkParser.linkTitle(lineItem),
                                    color,
                                    Lists.packLink( AppCommands.boxInteger(0), lineItem) );
            } else {
                int level = session.getListType();

                menu.addIconItem(
                    lineItem,
                    color,
                    level == 0 && isLocal() ? 1 : level
                );
            }
        }
        BufferPool.releaseVector(parts);
    }

    /**
        * Get records
        */
    private final PacketBuffer getRecords() {
        // Loads on first use only; later calls return the same buffer, which writeRecord and
        // markRecord edit in place.
        if ( records == null ) {

            /**
                * Read old records
                */
            records = Images.load( getPath() );
        }

        return this.records;
    }

    /**
        * Save records
        */
    private final void saveRecords() {
        // Loads the records first if none are in memory, then saves getRecords().copyRemainder()
        // under getPath.
        Images.save( getPath(), getRecords().copyRemainder() );
    }

    /**
        * Create summary log
        */
    public final ScrollMenu buildSummary() {
        // Pairs each record's full text with a label cut to 50 chars plus '…'. A 60-char text
        // shows 50 chars and the ellipsis, while 50 or fewer stay whole; flags and times are read
        // past.
        Registry.setString(1287, getName());
        ScrollMenu menu = Screens.createMenu(2650);
        String label;
        PacketBuffer buf = getRecords().copyRemainder();
        while (buf.size > 0) {
            int len = buf.readShortBE();
            buf.readByte();
            buf.readUnsignedInt64();
            buf.readUnsignedInt64();
            String text = buf.readUtf16Chars( len - 17 );
            if ( text.length() > 50) {
                label = TileLoader.headIntern(text, 50);
                label = BufferPool.buildNameString( BufferPool.acquireStringBuffer().append(label).append('\u2026') );
            } else {
                label = text;
            }
            menu.addPair(label, text);
        }
        buf.reset();
        return menu;
    }

    /**
        * Check if someone has changed
        */
    public final boolean isModified() {
        // Stays true while any flag bit is set, even after buildHistory has cleared modified.
        return isFlagged() || modified;
    }

    /**
        * Get indicator icon
        */
    public final int getIconCode() {
        // Any stored record or a session that is not ready gives 40, as does isUnread. Awaiting
        // authorization takes its code from MenuController.clearRecipients; otherwise the result
        // is 63.
        if (getRecords().size > 0 || !session.isReady() ) {
            return 40;
        }
        if ( isUnread() ) {
            return 40;
        }
        if ( isAwaitingAuth() ) {
            return MenuController.clearRecipients();
        }
        return 63;
    }

    public final boolean isUnread() {
        // Only one subclass can report unread: it needs hasSpecialSuffix and pending to be false.
        return (this instanceof MailRuContact) && ( ((MailRuContact)this).hasSpecialSuffix() && !pending );
    }

    public abstract RichElement toPacket();

    public abstract boolean isOutgoing();

    public abstract boolean isIncoming();

    public abstract boolean isService();

    private static String formatDate(long time, int dateKey) {
        Calendar c;
        (c = Registry.getCalendar()).setTime( new Date(time) );
        int month,
            dayOfMonth;
        StringBuffer sb = BufferPool.acquireStringBuffer();
        // Day and month are shown only when the date differs from dateKey, which is packed as year<<16
        // + month<<8 + day. For example, 2001 with month index 4 and day 9 gives 0x7D10409.
        if ( ( ( c.get(Calendar.YEAR) ) << 16 ) + ( ( (month = c.get(Calendar.MONTH) ) ) << 8) + ( (dayOfMonth = c.get(Calendar.DAY_OF_MONTH) ) ) != dateKey) {
            // Calendar months start at 0, so month + 1 is shown; index 5 appears as 6.
            sb.append( Lists.twoDigits(dayOfMonth) ).append('/').append( Lists.twoDigits(month + 1) ).append(' ');
        }
        // HOUR_OF_DAY runs from 0 to 23, so an afternoon hour shows as 15 rather than 3.
        return BufferPool.buildNameString(
            sb.append( Lists.twoDigits( c.get(Calendar.HOUR_OF_DAY) ) ).append(':').append( Lists.twoDigits( c.get(Calendar.MINUTE) ) )
        );
    }

    public final int requestRemove() {
        return session.checkRemoveContact(this);
    }

    public abstract String getSummaryText();

    public boolean isAwaitingAuth() {
        return false;
    }

    public abstract void load();

    /**
        * Set contact name
        */
    public final void setName(String value) {
        Dispatcher.doNothing();
        // Only a different name updates title, the lower-cased interned sortKey used by getKey,
        // and Cache.changed. A value that differs must not be null, since toLowerCase is called on
        // it.
        if ( !TileLoader.sameString(value, title) ) {
            title = value;
            sortKey = TileLoader.internString( value.toLowerCase() );
            Cache.changed = true;
        }
    }

    /**
        * Get name
        */
    public final String getName() {
        String result = title;
        Dispatcher.doNothing();
        return this.title;
    }

    /**
        * Display label
        */
    public final String toString() {
        return getName();
    }

    public void onReady() { }

    public boolean isLocal() {
        return false;
    }

    /**
     * Names this entry's stored records for Images; writeEntry also copies it to registry key
     * 1233.
     */
    public String recordName;

    public String alias;

    public String title;

    /**
        * Sorting key
        */
    public String sortKey;

    /**
     * The fallback returned by getKind when neither flags nor status are set.
     */
    public int type;

    /**
        * Modification flag
        */
    public boolean modified;

    public final int getKindCode() {
        // Outgoing is checked first, so an entry that is both outgoing and incoming gets 267; an
        // entry that is neither gets -1.
        if ( isOutgoing() ) {
            return 267;
        }
        if ( isIncoming() ) {
            return 266;
        }
        return -1;
    }

}
