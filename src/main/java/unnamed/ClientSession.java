/*
 * Runs one account's session over a binary protocol and keeps its contacts, groups, boards and
 * status record in step with the server. Outgoing records are built by encodeRecord: twenty bytes
 * of ints plus 24 zero bytes make a 44-byte header, and onLoaded skips the same 44 bytes on each
 * incoming message. onLoaded is called repeatedly as a state machine: states 0 to 4 bring up two
 * RequestTasks, and from state 5 it drains incoming messages, dispatches them by type, sends
 * keep-alives and publishes the position. Many builders pass their record through acceptPacket,
 * which queues an argument array in tree; the static and instance dispatch* methods then apply the
 * change when the reply code is 0. The board list and status record are saved and restored through
 * writeList, writeExtra, readExtra and the buffer constructor.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ClientSession extends ContactList implements MapItem {

    /**
     * Set from the server's flag message in processFlags and cleared by updateIdentity; getName3
     * returns it.
     */
    private String name2;

    /**
     * When non-null, nextMessage routes received bytes through it. initSession creates it on
     * message 0x1087, and onLoaded drops it in state 0.
     */
    private BufferPool reader;

    /**
     * Holds the part of a caption from processFlags that comes before its first colon.
     */
    private String ownName;

    /**
     * Set when processFlags meets its key; no method in this class clears it.
     */
    public boolean flagged;

    /**
     * Board list. It stays null until parseStream or loadFrom creates it, and a failed parse sets
     * it back to null. The board whose type is -1 is left out when buildStream writes the list.
     */
    public Vector entries;

    /**
     * Cleared by loadFrom and set by updateIdentity after the account's name or password changes.
     */
    public boolean dirty;

    // Set when the account is handed to Sender (Dispatcher.handleCode6) and cleared again by
    // Dispatcher.handleRetry.
    public boolean pending;

    /**
     * Written at the start of the board stream; buildStream stores no boards while it is null.
     */
    private String signature;

    /**
     * Holds the published position fields and a mode from 1 to 4. activate, deactivate, pause and
     * resume set the mode, and refreshStatus reads it to choose what to send.
     */
    public SyncRecord status;

    /**
     * True after either constructor and after onHide, false after onShow; isActive requires it.
     */
    public boolean active;

    /**
     * Backs mapXAt and mapYAt. updateRecord, updateRecords and logEvent set its key to -1 after
     * they assign new status fields.
     */
    private KeyedPairCache pairCache;

    /**
     * Holds the tokens queued by queueTask. Each token is tagged with the sequence id of its
     * select record, and removeOps takes tokens out by that id.
     */
    private Vector pendingOps;

    /**
     * Counter changed by setUpdateFlag, loaded from field 7 in loadFrom, and shown by
     * buildPacketQuery.
     */
    private int level;

    /**
     * Counts handleSettings calls; from the second call on, that method takes lock 1.
     */
    private int messageCount;

    /**
     * Creates a new account with no boards. entries stays null until loadFrom or a stored stream
     * supplies it.
     */
    public ClientSession(int id, String name, String password) {

        super(id, name, password);

        // result 0 makes computeModeCode return 155 until a mode is applied while connected.
        result = 0;

        // remoteId is the requested mode; 1 is the value setMode(0) produces.
        remoteId = 1;

        // The default group has id -1 and code 102. It is kept in defaultGroup, not added to
        // groups.
        MenuGroup group = new MenuGroup(this, -1, 102, Registry.getString(1041));
        group.collapsed = true;
        defaultGroup = group;

        status = new SyncRecord();

        active = true;

        pairCache = new KeyedPairCache();

        // pendingOps must exist before queueTask or removeOps runs, so both constructors create
        // it.
        pendingOps = BufferPool.acquireVector();
    }

    /**
     * The element is cast without a check, so a vector holding anything else throws
     * ClassCastException.
     */
    public static final ClientSession pageAt(Vector v, int i) {

        return (ClientSession) v.elementAt(i);
    }

    public final int getListType() {

        return 0;
    }

    /**
     * Wraps a payload in the packet header: magic, version, sequence id, type and payload length.
     */
    public final PacketBuffer encodeRecord(int type, PacketBuffer payload) {

        // Header layout is five ints (two fixed constants, a per-session sequence id from
        // nextId(), the record type and the payload length), padded to 24 bytes, then the
        // payload. A null payload is sent as header only with length 0.
        return BufferPool.newPacket().appendIntLE(0xdeadbeef).appendIntLE(0x10016).appendIntLE(nextId()).appendIntLE(type)
                .appendIntLE(payload != null ? payload.size : 0).appendZeros(24).appendIfNotNull(payload);
    }

    /**
     * Restores a stored account. After the base fields it reads a count-prefixed list of groups,
     * then the default group, then the board stream that writeList wrote.
     */
    public ClientSession(PacketBuffer pb) {

        super(pb);

        // The count is read once and decremented before each pass, so a count of 0 or less reads
        // no groups.
        for (int i = pb.readInt(); --i >= 0;) {

            groups.addElement(new MenuGroup(this, pb));
        }

        MenuGroup group = new MenuGroup(this, pb);
        group.collapsed = true;
        defaultGroup = group;

        // The board stream is split off as its own buffer. parseStream turns a bad or empty stream
        // into null boards instead of letting construction fail.
        parseStream(pb.splitOff());

        status = new SyncRecord();

        active = true;

        pairCache = new KeyedPairCache();

        pendingOps = BufferPool.acquireVector();
    }

    /**
     * full selects whether the board stream is stored; when false a zero int stands in its place.
     * keepGroups is passed to buildStream() and decides whether it writes any content.
     */
    public final ContactList writeList(PacketBuffer buf, boolean keepGroups, boolean full) {

        // The base class writes its part first, and the board stream follows in the order the
        // buffer constructor reads it.
        super.writeList(buf, keepGroups, full);

        if (full) {

            // When keepGroups is false or buildStream finds too few boards, an empty prefixed
            // stream is written, and parseStream reads it back as no boards.
            buf.appendPrefixed(buildStream(keepGroups));
        } else {
            // A zero int takes the place of the stream, so the buffer constructor still finds a
            // board-stream slot to read.
            buf.appendIntLE(0);
        }

        return this;
    }

    /**
     * Always writes format 13: three counters, then the status record.
     */
    public final void writeExtra(PacketBuffer buf) {

        buf.appendIntLE(13).appendIntLE(version).appendIntLE(updateStamp).appendIntLE(contactCount);
        SyncRecord.writeRecord(status, buf);
    }

    public final void readExtra(PacketBuffer pb) {

        int format = pb.readInt();
        // Format 12 has one trailing int that is read and discarded, so status keeps its default.
        // Any other format leaves every field unchanged.
        if (format == 12) {
            version = pb.readInt();
            updateStamp = pb.readInt();
            contactCount = pb.readInt();
            pb.readInt();
        } else if (format == 13) {
            version = pb.readInt();
            updateStamp = pb.readInt();
            contactCount = pb.readInt();
            status = SyncRecord.readRecord(pb);
        }
    }

    /**
     * Returns an empty buffer when withBoards is false. When there is no signature or fewer than 3
     * boards, the thrown Throwable lands in the catch, which releases the buffer before it is
     * returned.
     */
    private final PacketBuffer buildStream(boolean withBoards) {

        // The buffer is returned even when no boards are written; the catch empties it in that
        // case.
        PacketBuffer pb = BufferPool.newPacket();

        if (withBoards) {

            try {

                int count = Lists.size(entries);

                // A signature and at least three boards are required; with fewer, the Throwable
                // below sends control to the catch.
                if (signature != null && count >= 3) {

                    // Reserves 20480 bytes (5120 << 2) up front before the boards are written.
                    pb.ensureCapacity(5120 << 2);
                    // Start marker; parseStream rejects a stream whose first short is not 0x1234
                    // and one whose last short is not 0x5432.
                    pb.appendShortLE(0x1234);
                    pb.appendPrefixedUtf16(signature);
                    // parseStream reads this slot with readCharString and discards it.
                    pb.appendIntLE(0);
                    // count - 1 is the number of boards written, since the loop leaves out the
                    // type -1 board. For example, five boards are written as a count of 4.
                    pb.appendIntLE(count - 1);

                    for (int j = 0; j < count; j++) {

                        Board board = (Board) entries.elementAt(j);
                        if (board != findRecordById(-1)) {
                            board.write(pb);
                        }
                    }

                    pb.appendShortLE(0x5432);
                } else {
                    throw new Throwable();
                }

            } catch (Throwable throwable) {
                // Resetting discards a half-written stream, so the caller gets an empty buffer and
                // never a truncated one.
                pb.reset();
            }
        }

        return pb;
    }

    /**
     * Reads the format buildStream writes and rebuilds signature and entries, then appends a
     * terminator Board. Any failure clears both fields.
     */
    private final void parseStream(PacketBuffer pb) {

        try {

            // An empty stream goes straight to the catch, leaving the account with no boards.
            if (pb.size != 0) {

                // The marker is peeked first so the buffer position is unchanged when it is
                // rejected.
                if (pb.peekShortLE(0) != 0x1234) {
                    throw new RuntimeException();
                }

                pb.skip(2);
                signature = pb.readStringWithDefault(null);
                pb.readCharString();
                entries = BufferPool.acquireVector();
                // The count is not checked. Truncated data makes one of the reads throw, and the
                // catch clears the partial list.
                int count = pb.readInt();

                for (int j = 0; j < count; j++) {
                    entries.addElement(Board.readFrom(pb));
                }

                if (pb.readShort() != 0x5432) {
                    throw new Throwable();
                }

                // Passing false appends a new terminator Board, because the stored stream never
                // contains one.
                ensureTerminator(false);
            } else {
                throw new Throwable();
            }

        } catch (Throwable throwable) {
            // Both fields are cleared together, so the signature never survives with a partial or
            // missing list.
            signature = null;
            entries = null;
        }
    }

    /**
     * Builds a list element for the account: the name, an icon code from computeModeCode that
     * follows result, and a label from buildModeLabel that follows remoteId. setData attaches the
     * session to the element.
     */
    public final RichElement createQuery() {

        return RichElement.createText(getName()).addCode(computeModeCode()).addText(buildModeLabel()).setData(this);
    }

    /**
     * Delegates to the inherited keyed lookup; the cast assumes every contact is a ClientContact.
     */
    public final ClientContact findEntry(String address) {

        Dispatcher.doNothing();

        return (ClientContact) getContact(address);
    }

    public final String getName3() {

        String s = name2;

        Dispatcher.doNothing();

        return name2;
    }

    public final void setName(String s) {

        Dispatcher.doNothing();

        name2 = s;
    }

    public final String getOwnName() {

        String s = ownName;

        Dispatcher.doNothing();

        return ownName;
    }

    private final void setOwnName(String s) {

        Dispatcher.doNothing();

        ownName = s;
    }

    /**
     * Each of these four factories returns a new group with id -1 and its own code (101, 104, 103
     * or 105). Nothing is added to groups.
     */
    public final MenuGroup newIgnoreGroup() {

        return new MenuGroup(this, -1, 101, Registry.getString(1042));
    }

    public final MenuGroup newHiddenGroup() {

        return new MenuGroup(this, -1, 104, Registry.getString(1044));
    }

    public final MenuGroup newPendingGroup() {

        return new MenuGroup(this, -1, 103, Registry.getString(1043));
    }

    public final MenuGroup newNotInListGroup() {

        return new MenuGroup(this, -1, 105, Registry.getString(1045));
    }

    /**
     * Throws ArrayIndexOutOfBoundsException when groups is empty; createEntry checks the size
     * before calling it.
     */
    public final MenuGroup getRoot() {

        return (MenuGroup) groups.elementAt(0);
    }

    private int computeModeCode() {

        // While state is 1 to 99 (connecting or connected), the icon is 153 whatever the mode.
        if (state > 0 && state < 100) {
            return 153;
        }

        switch (result) {

            case 0: {
                return 155;
            }

            case 1: {
                return 156;
            }

            case 2: {
                return 157;
            }

            case 3: {
                return 158;
            }

            case 260: {
                return 159;
            }

            case 516: {
                return 160;
            }

            default: {
                break;
            }
        }

        // Values without a case use their high byte. For example, result 0x304 (772) gives 157 + 3
        // = 160.
        return 157 + (result >> 8);
    }

    /**
     * Despite its name, it resets the session: task state, deadline and timeout (which stops
     * keep-alives), contacts and queued reply arguments. It returns 0, which onLoaded and endLoad
     * store in result.
     */
    public final int getStatusCode() {

        resetTaskState();
        deadline = 0L;
        timeout = 0L;
        refreshContacts();
        tree.removeAllElements();

        return 0;
    }

    public final int getKind() {

        return computeModeCode();
    }

    /**
     * Post-increment, so the id used is the value before the step. serial is reset to 0 in state
     * 1, so the first record after connecting carries id 0.
     */
    private int nextId() {

        return serial++;
    }

    /**
     * Called repeatedly. Each call moves states 0 to 4 forward at most one step, sets sequence to
     * a rising progress value and sets Cache.dirty on each change. From state 5 on, it also
     * processes messages.
     */
    public final void onLoaded() {

        switch (state) {
            case 0:
                // State 0 only clears input and drops the message reader; it does not advance on
                // its own.
                outBuffer.reset();
                reader = null;
                sequence = 0;
                break;

            case 1:
                sequence = 20;
                serial = 0;
                // Starts the first request task and waits for it in state 2; serial restarts so
                // record ids begin at 0.
                pendingTask = new RequestTask(1047);
                state = 2;
                Cache.dirty = true;
                break;

            case 2:
                sequence = 30;
                // Stays in state 2 until the task reports state 2; each later call checks again.
                if (pendingTask.getState() == 2) {
                    sequence = 40;
                    state = 3;
                    Cache.dirty = true;
                }
                break;

            case 3: {
                // State 3 waits until the task has delivered bytes; with none, it stays in state
                // 3.
                receiveInput();

                int available;
                if ((available = outBuffer.size) > 0) {

                    Task.countReceived(this, available);
                    sequence = 60;

                    StringBuffer buffer = BufferPool.acquireStringBuffer();

                    // Only bytes accepted by Lists.isAllowedChar() go into the text of the next
                    // request; all others are dropped.
                    while (available-- > 0) {
                        char c;
                        if (Lists.isAllowedChar(c = (char) outBuffer.readByte())) {
                            buffer.append(c);
                        }
                    }

                    // The old task is marked state 3 before it is replaced. The filtered text
                    // becomes the argument of the new task.
                    pendingTask.state = 3;
                    pendingTask = new RequestTask(BufferPool.buildNameString(buffer));
                    state = 4;
                    Cache.dirty = true;
                }
                break;
            }

            case 4:
                if (pendingTask.getState() == 2) {
                    sequence = 80;
                    // Once the second task reports state 2, the first protocol record (type 4097)
                    // is sent and state 5 turns on the message loop.
                    dispatchRequest(buildStatus());
                    state = 5;
                    Cache.dirty = true;
                }
                break;

            default:
                break;
        }

        // Runs in state 5 and in state 6, which scheduleTimeout sets.
        if (state >= 5) {

            receiveInput();

            PacketBuffer pb;
            // Drains every complete message now available; the loop ends only when nextMessage
            // returns null.
            while ((pb = nextMessage()) != null) {

                Task.countReceived(this, pb);

                // Each message starts with the 44-byte header: the int at byte 12 is the type, the
                // int at byte 8 the sequence id that some handlers receive. The body follows.
                int type = pb.peekInt(12);
                int sequenceId = pb.peekInt(8);

                pb.skip(44);

                switch (type) {

                    case 0x1002: {

                        // The body starts with an interval; handleRequest arms the timeout and
                        // answers.
                        handleRequest(pb);
                        break;
                    }

                    case 0x1004: {

                        // Marks the session as running and sets progress to 85.
                        startRunning();
                        break;
                    }

                    case 0x1005: {

                        respondCodeOf(pb);
                        break;
                    }

                    case 0x1009: {

                        GpsTracker.handleReply(this, pb, 0L);
                        break;
                    }

                    case 0x100f: {

                        handleStatusChange(pb);
                        break;
                    }

                    case 0x1012: {

                        // These command types all go to Task.dispatchCommand with the message's
                        // sequence id.
                        Task.dispatchCommand(this, pb, sequenceId);
                        break;
                    }

                    case 0x1013: {

                        abortTask();
                        break;
                    }

                    case 0x1015: {

                        processFlags(pb);
                        break;
                    }

                    case 0x101a: {

                        Task.dispatchCommand(this, pb, sequenceId);
                        break;
                    }

                    case 0x101c: {

                        Task.dispatchCommand(this, pb, sequenceId);
                        break;
                    }

                    case 0x101d: {

                        handleSettings(pb);
                        break;
                    }

                    case 0x1021: {

                        handleAuthorized(pb);
                        break;
                    }

                    case 0x1025: {

                        Task.dispatchCommand(this, pb, sequenceId);
                        break;
                    }

                    case 0x1028: {

                        Task.dispatchCommand(this, pb, sequenceId);
                        break;
                    }

                    case 0x1037: {

                        BufferPool.parseLogin(this, pb);
                        break;
                    }

                    case 0x1040: {

                        Task.dispatchCommand(this, pb, sequenceId);
                        break;
                    }

                    case 0x1043: {

                        Dispatcher.applyUnit(this, pb, sequenceId);
                        break;
                    }

                    case 0x1048: {

                        handleRemove(pb);
                        break;
                    }

                    case 0x1054: {

                        handleUpdate(pb);
                        break;
                    }

                    case 0x1063: {

                        handleActivity(pb);
                        break;
                    }

                    case 0x1077: {

                        handleNotice(pb);
                        break;
                    }

                    case 0x1085: {

                        AppCommands.readEntry(this, pb);
                        break;
                    }

                    case 0x1087: {

                        // From now on, received bytes pass through the new reader, and the login
                        // record is sent again.
                        initSession();
                        break;
                    }

                    case 0x1088: {

                        sendCurrent();
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // The message buffer is reset after its handler, so handlers must not keep pb.
                pb.reset();
                Cache.modified = true;
            }

            // After the loop pb is null. A nonzero result together with a task back at state 0
            // resets the session and sets result to 0.
            if (pb == null && result != 0 && pendingTask != null && pendingTask.getState() == 0) {

                resetTaskState();
                result = getStatusCode();
            }

            // A deadline is armed by scheduleTimeout() and re-armed by each sent record, so once it
            // passes a header-only record goes out as the keep-alive.
            if (timeout > 0L && Dispatcher.isPast(deadline)) {
                tryWrite(buildKeepAliveRecord());
            }

            // Runs on every call once the message loop is on, after the keep-alive check.
            publishPosition();
        }
    }

    /**
     * Returns the next complete message, or null when none is available. Routing depends on
     * whether initSession has created the reader.
     */
    private final PacketBuffer nextMessage() {

        if (reader != null) {
            return reader.queueOutput(outBuffer).takeInput();
        } else {
            return outBuffer.readEmbeddedOrNull();
        }
    }

    /**
     * Requires pendingTask. Both state 3 and the message loop call this, so a task must exist from
     * state 1 on.
     */
    private final void receiveInput() {

        pendingTask.receive(outBuffer);
    }

    /**
     * Returns null when not connected, so callers send nothing. Otherwise the first element of the
     * packed arguments is replaced by an 8-bit value read from the packet and the arguments are
     * queued in tree for the reply.
     */
    public final PacketBuffer acceptPacket(Object packed) {

        if (isReady()) {

            Object[] args = (Object[]) packed;

            PacketBuffer pb = (PacketBuffer) args[0];
            // The int at byte 8 of an encodeRecord record is the sequence id, so the queued
            // arguments carry the id of the request they belong to.
            args[0] = AppCommands.boxInteger(pb.peekInt(8));

            // The array holds the id in slot 0, then the reply code and any objects the builder
            // packed (for example a contact and a group). The dispatch methods read those objects
            // from index 2 on.
            tree.addElement(packed);

            return pb;

        } else {

            return null;
        }
    }

    public final ClientContact lookupEntry(String address) {

        Dispatcher.doNothing();

        return searchEntries(address);
    }

    /**
     * Scans all contacts linearly with matches and returns the first hit, unlike findEntry's keyed
     * lookup; no match returns null.
     */
    public final ClientContact searchEntries(String address) {

        Dispatcher.doNothing();

        Enumeration enumeration = contacts.elements();

        do {

            if (!enumeration.hasMoreElements()) {
                break;
            }

            ClientContact contact;

            if ((contact = (ClientContact) enumeration.nextElement()).matches(address) && contact != null) {
                return contact;
            }

        } while (true);

        return null;
    }

    /**
     * Handles message 0x1002. It arms the keep-alive deadline, answers with a ping or login
     * record, and moves to state 6.
     */
    private void scheduleTimeout(int interval) {

        boolean canRetry = DeviceInfo.canRetry();

        // The chosen interval is in seconds. For example, if pickInterval returns 30, timeout is
        // 30000 and the deadline is 30000 ms from now.
        long value = timeout = Lists.pickInterval(interval, canRetry ? 25 : 45) * 1000;

        deadline = System.currentTimeMillis() + value;

        // Setting 297 selects a ping record (type 4233) over resending the login record.
        if (Registry.isTrue(297)) {
            dispatchRequest(buildPing());
        } else {
            sendCurrent();
        }

        state = 6;
    }

    /**
     * Maps remoteId to a string index through deliberate fall-through. 1 gives 1228-1+1-3-1 =
     * 1224, 2 gives 1225, 3 gives 1224, 260 gives 1227 and 516 gives 1228.
     */
    private final String buildModeKey() {

        int index = 1228;
        switch (remoteId) {

            case 1:
                index--;
            case 2:
                index++;

            case 3:
                index -= 3;

            case 260:
                index--;

            case 516:
                break;

            default:
                // Modes without a case take string 1229 with the mode's high byte appended; for
                // example 0x304 appends 3.
                return TileLoader.concatInt(Registry.getString(1229), remoteId >> 8);

        }

        return Registry.getString(index);
    }

    /**
     * Modes 1 and 3 share label 639. Other values use 151 plus the high byte, so 0x304 gives
     * string 154.
     */
    public final String buildModeLabel() {

        switch (remoteId) {

            case 1:
                return Registry.getString(639);

            case 2:
                return Registry.getString(641);

            case 3:
                return Registry.getString(639);

            case 260:
                return Registry.getString(640);

            case 516:
                return Registry.getString(642);

            default:
                break;
        }

        return Registry.getString(151 + (remoteId >> 8));
    }

    /**
     * Adds every contact that is visible and not the account itself to the base class's items.
     */
    public final Vector getExtraItems() {

        Vector items = super.getExtraItems();

        Enumeration enumeration = contacts.elements();

        do {

            if (!enumeration.hasMoreElements()) {
                break;
            }

            ClientContact contact;

            if ((contact = (ClientContact) enumeration.nextElement()).isVisible() && !contact.isSelf()) {
                items.addElement(contact);
            }

        } while (true);

        return items;
    }

    /**
     * remoteId is stored in every case. When connected, result follows at once and the mode record
     * is sent. Otherwise it returns 499 while busy, or starts connecting with beginLoad(0).
     */
    public final int applyMode(int mode) {

        this.remoteId = mode;
        if (isReady()) {

            result = mode;

            // Only the low three bits of the mode go on the wire. buildModePacket() turns 3 into
            // 0x80000001.
            return tryWrite(buildModePacket(this.remoteId & 7, buildModeKey(), buildModeLabel()));
        }

        if (isBusy()) {
            return 499;
        } else {
            return beginLoad(0);
        }
    }

    /**
     * Base checks run first. updateStamp counts each message that passes them, and writeExtra
     * stores it.
     */
    public final int checkSendMessage(HistoryEntry entry, String text, long time) {

        int code;

        if (0 != (code = super.checkSendMessage(entry, text, time))) {
            return code;
        }

        updateStamp++;

        return tryWrite(GpsTracker.buildTimedRequest(this, (ClientContact) entry, text, time));
    }

    /**
     * Stores the trimmed value locally under the account's name and password; nothing is sent.
     */
    public final void sendPair(String key, String value) {

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        Storage.put(name, password, key, Lists.trim(value));
    }

    public final int sendBatch(String s, boolean flag, Vector names) {

        return tryWrite(TileLoader.buildSubmitPacket(this, s, flag, names));
    }

    public final int sendWithArgs(ClientContact contact, Vector names) {

        return tryWrite(GpsTracker.buildListRequest(this, contact, names));
    }

    public final int sendEntry(ClientContact contact) {

        return tryWrite(GpsTracker.buildPing(this, contact));
    }

    /**
     * Returns 303 when not connected. The flag picks code 5 or 20 for a type 4196 record.
     */
    public final int sendTimed(String s, boolean flag, long j) {

        if (!isReady()) {
            return 303;
        }

        TileLoader.queueText(508);

        int code = flag ? 5 : 20;

        return tryWrite(buildSend(code, s, j));
    }

    /**
     * Sends only while status is valid and not hidden (markHidden sets pending). It returns 0 even
     * when nothing is written, so callers cannot see a refused write.
     */
    private int sendWithStatus(int kind, String[] values, SyncRecord record) {

        if (record.isValid() && !record.pending) {
            tryWrite(buildPair(kind, values, record.toStringArray()));
        }

        return 0;
    }

    private int sendStrings(String[] values, String kind) {

        return tryWrite(buildList(values, kind));
    }

    /**
     * Mode 1 sends kind 1 with Registry.strings, mode 2 sends kind 0 with the same strings, and
     * mode 3 sends kind 0 with status.values. Mode 4 (pause) sends nothing.
     */
    public final void refreshStatus() {

        if (isReady()) {

            int mode;
            if ((mode = status.mode) == 1) {
                sendWithStatus(1, Registry.strings, status);
            } else if (mode == 2) {
                sendWithStatus(0, Registry.strings, status);
            } else if (mode == 3) {
                sendWithStatus(0, status.values, status);
            }
        }
    }

    public final void sendDescription() {

        tryWrite(buildDescription(status.toTree().toString()));
    }

    public final void activate() {

        // The earlier mode decides whether the mode-3 values must be listed first. The new mode is
        // stored even when disconnected, so a later refreshStatus uses it.
        int previousMode = status.mode;

        status.mode = 1;

        if (isReady()) {

            if (previousMode == 3) {
                // Leaving mode 3 first sends a list record of its values, before the new status
                // goes out.
                sendStrings(status.values, Registry.getString(590811));
            }

            sendWithStatus(1, Registry.strings, status);
        }
    }

    public final void deactivate() {

        int previousMode = status.mode;

        status.mode = 2;

        if (isReady()) {

            if (previousMode == 3) {
                sendStrings(status.values, Registry.getString(590811));
            }

            sendWithStatus(0, Registry.strings, status);
        }
    }

    public final void pause() {

        int previousMode = status.mode;

        status.mode = 4;

        if (isReady()) {
            if (previousMode == 3) {
                sendStrings(status.values, Registry.getString(590811));
            }

            // Pausing sends only the list record of Registry.strings and no status record.
            sendStrings(Registry.strings, Registry.getString(590811));
        }
    }

    public final void resume() {

        int previousMode = status.mode;

        status.mode = 3;

        if (isReady()) {

            // Resuming from mode 3 sends the previous values, from modes 1 or 2 the
            // Registry.strings list, and from 4 no extra list, before the new status.
            if (previousMode == 3) {
                sendStrings(status.previousValues, Registry.getString(590811));
            } else if (previousMode == 1 || previousMode == 2) {
                sendStrings(Registry.strings, Registry.getString(590811));
            }

            sendWithStatus(0, status.values, status);
        }
    }

    /**
     * Publishes the current position once it has moved far enough since the last update.
     */
    private final void publishPosition() {

        // Setting 285 turns publishing on; without it the method does nothing.
        if (Registry.isTrue(285)) {

            MapRecord job = Images.job;

            long now;

            // The position fix must be younger than 20 seconds; an older fix also drops the cached
            // image job (the else branch).
            if ((now = System.currentTimeMillis()) - Painter.time < 20000L) {

                // At least 30 seconds must have passed since the last status, and the move from
                // the stored point must exceed 310 in Painter.distance's units.
                if (now - status.timestamp > 30000L
                        && Painter.distance(status.limit, status.value, Painter.lat, Painter.lon) > 310L) {

                    // An image job younger than 60 seconds supplies area and cell codes directly;
                    // otherwise a new request starts, unless one is already running.
                    if (job != null && now - Images.jobTime < 60000L) {

                        updateRecords(Painter.latitudeText(), Painter.longitudeText(),
                                TileLoader.internString(String.valueOf(job.areaCode)),
                                TileLoader.internString(String.valueOf(job.cellId)));

                        setLabelText(job.description());

                        refreshStatus();

                        return;
                    }

                    if (!Images.busy) {

                        Images.request(this, Painter.latitudeText(), Painter.longitudeText(),
                                MenuController.toRadians(Painter.lon), MenuController.meridianDistance(Painter.lat));
                        return;
                    }
                }

            } else {

                Images.job = null;
            }
        }
    }

    /**
     * Reads an address and a vector of item buffers for applyLocations.
     */
    private final void handleNotice(PacketBuffer pb) {

        applyLocations(pb.readCharString(), pb.readVector());
    }

    /**
     * Each item starts with an int that is skipped and a key; only matching items update the
     * contact's fields. The vector goes back to the pool afterwards, so callers must not use it
     * again.
     */
    public final void applyLocations(String address, Vector items) {

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        for (int i = 0; i < items.size(); i++) {

            PacketBuffer pb;

            (pb = (PacketBuffer) items.elementAt(i)).readInt();

            if (TileLoader.matchesKey(590811, pb.readCharString())) {
                applyValues(address, SyncRecord.readFields(pb));
            }
        }

        BufferPool.releaseVector(items);
    }

    private final void applyValues(String address, String[] values) {

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        ClientContact contact;

        // Values for an address with no contact are dropped.
        if ((contact = findEntry(address)) != null) {
            contact.setFields(values);
        }
    }

    private final void handleUpdate(PacketBuffer pb) {

        handleChange(pb.readCharString(), pb.readCharString());
    }

    private final void handleChange(String key, String value) {

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        // Only the matching key is used: its value is parsed into the status tree and the status
        // is sent again.
        if (TileLoader.matchesKey(525197, key)) {

            sendText(value);

            refreshStatus();
        }
    }

    private final void sendText(String s) {

        Dispatcher.doNothing();

        status.setTree(new MarkupParser(s).parse());
    }

    /**
     * s1 goes into the first slot and s into the second. Any exception resets the whole status
     * instead of leaving it half assigned.
     */
    public final void updateRecord(String s, String s1) {

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        try {

            SyncRecord record = this.status;
            String altitudeText = Registry.getString(525086);
            String appName = Registry.getAppName();
            record.assign(s1, s, altitudeText, appName, appName, appName, appName, appName);

        } catch (Throwable throwable) {

            this.status.reset();
        }

        pairCache.key = -1;
    }

    /**
     * Longitude is passed before latitude to match assign's slot order, and the area and cell
     * codes fill the last two slots.
     */
    public final void updateRecords(String latitude, String longitude, String areaCode, String cellId) {

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        try {

            SyncRecord record = this.status;
            String altitudeText = Registry.getString(590630);
            String appName = Registry.getAppName();
            record.assign(longitude, latitude, altitudeText, appName, appName, appName, areaCode, cellId);

        } catch (Throwable throwable) {

            this.status.reset();
        }

        pairCache.key = -1;
    }

    public final void markHidden() {

        status.pending = true;
    }

    public final void setLabelText(String s) {

        Dispatcher.doNothing();

        status.label = s;
    }

    /**
     * Fills status from an image job: formatted coordinates, the job's description and its area
     * and cell codes.
     */
    public final void logEvent(MapRecord job) {

        Dispatcher.doNothing();

        try {

            SyncRecord record = this.status;
            String longitude = Images.formatLongitude(job.longitude);
            String latitude = Images.formatLatitude(job.latitude);
            String altitudeText = Registry.getString(590630);
            String description = job.description();
            String appName = Registry.getAppName();
            record.assign(longitude, latitude, altitudeText, description, appName, appName, TileLoader.internString(Integer.toString(job.areaCode)),
                    TileLoader.internString(Integer.toString(job.cellId)));

        } catch (Throwable throwable) {

            this.status.reset();
        }

        pairCache.key = -1;
    }

    public final int queueCommand(ClientContact contact) {

        Dispatcher.doNothing();

        return tryWrite(buildClose(contact));
    }

    public final int checkRenameGroup(ContactGroup group, String title) {

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        int code;

        if (0 != (code = super.checkRenameGroup(group, title))) {
            return code;
        } else {
            return tryWrite(buildGroupRename((MenuGroup) group, title));
        }
    }

    public final int validateName(String s) {

        Dispatcher.doNothing();

        int code;

        if (0 != (code = super.validateName(s))) {
            return code;
        } else {
            return tryWrite(TileLoader.buildQueryPacket(this, s));
        }
    }

    public final int checkGroupRemove(ContactGroup group) {

        Dispatcher.doNothing();

        int code;

        if (0 != (code = super.checkGroupRemove(group))) {
            return code;
        } else {
            return tryWrite(buildGroupRemove((MenuGroup) group));
        }
    }

    /**
     * After the base checks, a busy entry is removed at once without a record. Other entries send
     * a remove record, and dispatchRemove finishes the job when the reply comes.
     */
    public final int checkRemoveContact(HistoryEntry entry) {

        Dispatcher.doNothing();

        int code;

        if (0 != (code = super.checkRemoveContact(entry))) {
            return code;
        } else if (entry.isBusy()) {
            return removeContact(entry);
        } else {
            return tryWrite(buildContactRemove((ClientContact) entry));
        }
    }

    public final int checkContact(HistoryEntry entry) {

        return checkRecordName(((ClientContact) entry).id);
    }

    public final int checkRecordName(String address) {

        Dispatcher.doNothing();

        return tryWrite(buildSlot(address, 7));
    }

    /**
     * Returns 303 when not connected. Otherwise it writes a history record of the prefix, the
     * escaped number, a delimiter and the text before the record is sent.
     */
    public final int checkSendSms(ClientContact contact, String text, String number) {

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        if (!isReady()) {
            return 303;
        }

        String prefix = Registry.getString(264180);

        contact.writeRecord(1, BufferPool.buildNameString(Lists.appendDelimiter(
                BufferPool.acquireStringBuffer().append(prefix).append(Lists.escape(number))).append(text)), 0L, 0L);

        return tryWrite(buildSendEntry(contact, text, number));
    }

    public final int addContactRecord(Object values) {

        Dispatcher.doNothing();

        return tryWrite(buildArray((String[]) values));
    }

    /**
     * Returns 303 when not connected, 703 for an empty title, 704 for no names and 498 when any
     * existing contact matches any name. Otherwise it sends the list record under the root group.
     */
    public final int createConference(String title, String[] names) {

        if (!isReady()) {
            return 303;
        }

        if (!Lists.isNotEmpty(title)) {
            return 703;
        }

        int count;

        if (names == null || (count = names.length) == 0) {
            return 704;
        }

        Enumeration enumeration = contacts.elements();

        ClientContact contact = null;

        label0:
        do {
            do {

                if (!enumeration.hasMoreElements()) {
                    break label0;
                }

                // For each contact the inner loop counts j down through names; reaching -1 without
                // a match moves to the next contact.
                contact = (ClientContact) enumeration.nextElement();

                int j = count;
                do {

                    if (--j < 0) {
                        continue label0;
                    }

                } while (!contact.matches(names[j]));

                return 498;
            } while (true);
        } while (true);

        return tryWrite(TileLoader.buildListPacket(this, title, names, getRoot()));
    }

    public final int checkEdit(HistoryEntry entry, Object[] args) {

        int code;
        if (0 != (code = super.checkEdit(entry, args))) {
            return code;
        }

        // args[0] is the new name and the rest are member ids, normalized before the checks.
        String name = (String) args[0];

        String names[] = new String[args.length - 1];

        int k;
        for (k = 0; k < names.length; k++) {
            names[k] = Lists.normalizeId((String) args[k + 1]);
        }

        ClientContact contact = (ClientContact) entry;
        // A conference needs at least one member, or 704 is returned.
        if (contact.isConference() && names.length == 0) {
            return 704;
        }

        Enumeration enumeration = contacts.elements();

        ClientContact other = null;
        label0:
        do {
            do {

                if (!enumeration.hasMoreElements()) {
                    break label0;
                }

                other = (ClientContact) enumeration.nextElement();

                int j = names.length;
                do {

                    if (--j < 0) {
                        continue label0;
                    }

                } while (other == entry || !other.matches(names[j]));

                // 498 means some other contact, never the edited entry itself, already matches one
                // of the members.
                return 498;
            } while (true);
        } while (true);

        String joined = Lists.join(names);

        return tryWrite(buildReplace(contact, name, joined));
    }

    private final void handleAuthorized(PacketBuffer pb) {

        clearFlag(pb.readCharString());
    }

    private final void clearFlag(String address) {

        ClientContact contact = findEntry(address);

        if (null != contact) {
            // Clears bit 0 of the contact's state and leaves the other bits as they are.
            contact.state &= 0xfffffffe;
        }
    }

    public final void sendSetting(String target, int statusCode) {

        tryWrite(buildSetting(target, statusCode));
    }

    public final void sendLookup(String address) {

        tryWrite(buildLookup(address));
    }

    /**
     * Returns the lowest group id below 20 that no group uses yet.
     */
    public final int findFreeGroupId() {

        Vector list = groups;

        int count = list.size();

        // For example, groups with ids 0, 1 and 3 give 2. When ids 0 to 19 are all taken, the
        // method falls through and returns 0.
        for (int i = 0; i < 20; i++) {

            for (int j = 0; j <= count; j++) {

                // j reaching count means no group uses id i.
                if (j == count) {
                    return i;
                }

                if (((MenuGroup) list.elementAt(j)).parentId == i) {
                    break;
                }
            }
        }

        return 0;
    }

    /**
     * A known, non-busy contact is moved into the group and then sent a request whose flags depend
     * on flag. An unknown or busy address gets a lookup and an add record.
     */
    public final int checkAddContact(String address, String nick, String text, ContactGroup group, boolean flag) {

        int code;

        if (0 != (code = super.checkAddContact(address, nick, text, group, flag))) {
            return code;
        }

        ClientContact contact = findEntry(address);

        if (contact != null && !contact.isBusy()) {

            tryWrite(buildModify(contact, (MenuGroup) group));

            int flags = flag ? 524300 : 12;

            return tryWrite(GpsTracker.buildTextRequest(this, address, text, flags));

        } else {

            tryWrite(buildLookup(address));

            return tryWrite(TileLoader.buildMovePacket(this, 0, address, nick, text, (MenuGroup) group, flag));
        }
    }

    public final int checkToggleIgnore(HistoryEntry entry) {

        ClientContact contact = (ClientContact) entry;

        // A busy contact is added again with code 48 in the root group instead of having its flags
        // toggled.
        if (contact.isBusy()) {

            return tryWrite(TileLoader.buildMovePacket(this, 48, contact.id, contact.nick, Registry.getAppName(),
                    getRoot(), false));
        }

        int flags;

        // Bits 0x10 and 0x20 move together: both clear when 0x10 is set, both set otherwise. For
        // example 0x30 becomes 0 and 0x04 becomes 0x34.
        if ((contact.flags & 0x10) != 0) {
            flags = contact.flags & 0xffffffcf;
        } else {
            flags = contact.flags | 0x10 | 0x20;
        }

        // The local flags stay unchanged until dispatchSetFlags applies them after a reply code of
        // 0.
        return tryWrite(buildContactFlags(contact, flags));
    }

    public final int checkToggleVisible(HistoryEntry entry) {

        ClientContact contact = (ClientContact) entry;

        int flags = contact.flags;

        // Toggles bit 8. Turning it on also clears bit 4, so the two bits are never sent set
        // together. checkToggleInvisible() applies the reverse rule.
        flags ^= 8;
        if ((flags & 8) != 0) {
            flags &= 0xfffffffb;
        }

        return tryWrite(buildContactFlags(contact, flags));
    }

    public final int checkToggleInvisible(HistoryEntry entry) {

        ClientContact contact = (ClientContact) entry;

        int flags = contact.flags;

        // Toggles bit 4. Turning it on also clears bit 8; see checkToggleVisible().
        flags ^= 4;
        if ((flags & 4) != 0) {
            flags &= 0xfffffff7;
        }

        return tryWrite(buildContactFlags(contact, flags));
    }

    /**
     * Sends a typing record only after the base checks pass.
     */
    public final int checkSendTyping(HistoryEntry entry) {

        int code;

        if (0 != (code = super.checkSendTyping(entry))) {
            return code;
        }

        code = tryWrite(buildTypingNotice((ClientContact) entry));
        return code;
    }

    public final int checkMove(HistoryEntry entry, ContactGroup fromGroup, ContactGroup toGroup) {

        int code;

        if (0 != (code = super.checkMove(entry, fromGroup, toGroup))) {
            return code;
        }

        // The move takes effect locally only in dispatchContactMove, after the reply.
        return tryWrite(buildModify((ClientContact) entry, (MenuGroup) toGroup));
    }

    /**
     * After the base checks, the logout record is sent while still connected, and then the session
     * is reset with result 0.
     */
    public final int endLoad() {

        int code;

        if (0 != (code = super.endLoad())) {
            return code;
        }

        tryWrite(buildLogout());

        resetTaskState();

        result = getStatusCode();

        return 0;
    }

    /**
     * Falls back to the raw address when no contact is known.
     */
    private final String resolveName(String address) {

        Dispatcher.doNothing();

        ClientContact contact;

        if ((contact = findEntry(address)) != null) {
            return contact.getName();
        } else {
            return address;
        }
    }

    /**
     * Produces the display name, a separator and a newline, ready for the message text.
     */
    private final StringBuffer buildHeader(String address) {

        Dispatcher.doNothing();

        String displayName = resolveName(address);

        return Lists.appendSeparator(BufferPool.acquireStringBuffer().append(displayName), true).append('\n');
    }

    /**
     * An unknown address gets a new contact first, which may send an add record. contactCount
     * counts every record stored.
     */
    public final void storeRecord(String address, String text, String nick, String sender, long timestamp) {

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        ClientContact contact = findEntry(address);

        if (null == contact) {
            contact = createEntry(address, nick);
        }

        contactCount++;

        StringBuffer buffer = buildHeader(sender).append(text);

        contact.saveAs(timestamp, buffer);
    }

    /**
     * Records for unknown addresses are dropped and not counted.
     */
    public final void storeRecordBytes(String address, String text, String sender, PacketBuffer pb, long timestamp) {

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        ClientContact contact;

        if (null == (contact = findEntry(address))) {
            return;
        }

        contactCount++;

        StringBuffer buffer = buildHeader(sender).append(text);

        // The first int of the extra data is skipped; then a counted list of member addresses is
        // appended as display names.
        pb.readInt();

        for (int i = pb.readInt(); --i >= 0;) {

            String member = pb.readCharString();

            member = resolveName(member);

            // Every member except the last is followed by a separator; for three members, the
            // third gets none.
            Lists.appendSeparator(buffer.append(member), i != 0);
        }

        contact.saveAs(timestamp, buffer);
    }

    /**
     * Creates a contact with flags 0x10080 in the default group. The add record (code 128) goes
     * out only when a group exists, since getRoot needs one.
     */
    private final ClientContact createEntry(String address, String nick) {

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        String appName = Registry.getAppName();

        ClientContact contact
                = new ClientContact(this, 0, 0x10080, 3, address, nick, 0, 0, appName, appName, appName);

        defaultGroup.add(contact);

        if (groups.size() > 0) {

            tryWrite(TileLoader.buildMovePacket(this, 128, address, nick, appName, getRoot(), false));
        }

        return contact;
    }

    /**
     * Skips the account's own address and addresses already known; the others are added with reply
     * code 16.
     */
    public final void ensureEntry(String address) {

        Dispatcher.doNothing();

        if (!TileLoader.sameString(address, name) && findEntry(address) == null) {
            addEntry(address, 16);
        }
    }

    public final HistoryEntry createContact(String address) {

        return addEntry(address, 13);
    }

    /**
     * The contact is placed in the default group at once, and the tag record sent through
     * buildSlot carries reply code i.
     */
    private final HistoryEntry addEntry(String address, int i) {

        Dispatcher.doNothing();

        String appName = Registry.getAppName();

        ClientContact contact = new ClientContact(this, 0, 65536, 3, address, address, 0, 0, appName, appName, appName);

        defaultGroup.add(contact);

        tryWrite(buildSlot(address, i));

        return contact;
    }

    public final void sendFrame(ContactList session, int listType, int j, String sessionName, boolean flag, byte data[]) {

        tryWrite(buildFrame(session, listType, j, sessionName, flag, data));
    }

    /**
     * Looks the contact up by the message's label and renames it; an unknown label does nothing.
     */
    public final void applyUpdate(MessageBuilder message) {

        Dispatcher.doNothing();

        HistoryEntry entry;

        if (null != (entry = (ClientContact) contacts.get(message.getLabel()))) {

            entry.setName(message.getDisplayName());
        }
    }

    /**
     * After the rename, an add request with flag true is sent under the root group.
     */
    public final void applyUpdateAndNotify(MessageBuilder message) {

        Dispatcher.doNothing();

        String address;
        HistoryEntry entry;

        if (null != (entry = (ClientContact) contacts.get(address = message.getLabel()))) {

            String displayName = message.getDisplayName();

            entry.setName(displayName);

            checkAddContact(address, displayName, Registry.getString(737), getRoot(), true);
        }
    }

    /**
     * Maps a menu index to a mode value: 0 to 1, 1 to 260, 2 to 2, 3 to 516 and 4 to 3. Any other
     * index logs out through endLoad.
     */
    public final void setMode(int i) {

        switch (i) {

            case 0: {
                i = 1;
                break;
            }

            case 1: {
                i = 260;
                break;
            }

            case 2: {
                i = 2;
                break;
            }

            case 3: {
                i = 516;
                break;
            }

            case 4: {
                i = 3;
                break;
            }

            default: {

                endLoad();
                return;
            }
        }

        applyMode(i);
    }

    /**
     * Builds a row element from the account name and the level counter, bound back to this
     * session.
     */
    public final RichElement buildPacketQuery() {

        return RichElement.createBlank()
                .setData(this).setIndent(5).addRepeated(5, 0)
                .addTextRange(name, 1, 36)
                .addBreakMarker().addTextRange(Integer.toString(level), 1, 36).addRepeated(5, 0)
                .addRepeated(1, 34)
                .setColors(32, 33);
    }

    /**
     * hadEntries records whether entries already existed. A terminator Board is appended only when the
     * list was created here, so repeated loads do not add extra ones.
     */
    public final void loadFrom(Object obj) {

        // The list is created here only when absent, and the flag remembers whether it existed
        // before.
        dirty = false;
        boolean hadEntries = true;
        if (entries == null) {
            hadEntries = false;
            entries = BufferPool.acquireVector();
        }

        // Member 8 holds the boards, field 7 the level and field 2 the signature.
        loadEntries(Painter.member(obj, 8));

        level = Painter.getIntField(obj, 7);
        signature = Painter.getField(obj, 2);

        ensureTerminator(hadEntries);
    }

    /**
     * A board whose id is already in the list is updated in place; a new id is appended. When the
     * list already existed, new boards land after the terminator.
     */
    private final void loadEntries(Object items) {

        for (int i = 0; i < ((Vector) items).size(); i++) {

            Object item = Painter.member(items, i);
            Board board;

            if ((board = findRecordById(Painter.getIntField(item, 0))) == null) {
                entries.addElement(new Board(item));
            } else {
                board.load(item);
            }
        }
    }

    /**
     * hasTerminator true means the list already has its terminator.
     */
    private void ensureTerminator(boolean hasTerminator) {

        if (!hasTerminator) {
            entries.addElement(new Board());
        }
    }

    /**
     * Compares each board's type field; the first match wins and null means none.
     * findRecordById(-1) is how other methods find the terminator.
     */
    public final Board findRecordById(int boardId) {

        if (entries != null) {

            Vector vector = entries;
            Enumeration enumeration = vector.elements();

            do {

                if (!enumeration.hasMoreElements()) {
                    break;
                }

                Board board;

                if ((board = (Board) enumeration.nextElement()).type == boardId) {
                    return board;
                }

            } while (true);
        }

        return null;
    }

    /**
     * Returns false when there are no boards or none contains the name.
     */
    public final boolean containsEntry(String boardName) {

        Dispatcher.doNothing();

        if (entries == null) {
            return false;
        }

        Enumeration enumeration = entries.elements();

        do {

            if (!enumeration.hasMoreElements()) {
                break;
            }

            Board board = (Board) enumeration.nextElement();
            if (board.contains(boardName)) {
                return true;
            }

        } while (true);

        return false;
    }

    public final int replaceEntry(String boardName, Board board) {

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        if (board == findRecordById(-1)) {
            return 3;
        }

        if (TileLoader.sameString(boardName, board.name)) {

            int i = board.type;
            return 3;

        } else {

            return 3;
        }
    }

    /**
     * Returns the first board whose name equals boardName, or null.
     */
    public final Board findRecordByName(String boardName) {

        Dispatcher.doNothing();

        if (entries == null) {
            return null;
        }

        Enumeration enumeration = entries.elements();

        do {

            if (!enumeration.hasMoreElements()) {
                break;
            }

            Board board;

            if (TileLoader.sameString(boardName, (board = (Board) enumeration.nextElement()).name)) {
                return board;
            }

        } while (true);

        return null;
    }

    public final int getMapKind() {

        return 6;
    }

    /**
     * Requires the active flag together with a valid status. onShow() clears active, which
     * disables it.
     */
    public final boolean isActive() {

        if (active && status != null && status.isValid()) {
            return true;
        }

        return false;

    }

    public final void onShow() {

        active = false;
    }

    public final void onHide() {

        active = true;
    }

    /**
     * The end time of status is used as the map x value, truncated to int; with no status it is 0.
     */
    public final int getMapX() {

        if (status != null) {
            return (int) status.getEndTime();
        } else {
            return 0;
        }
    }

    public final int getMapY() {

        if (status != null) {
            return (int) status.getStartTime();
        } else {
            return 0;
        }
    }

    /**
     * A hidden status shows string 501, the label and string 502. Otherwise it shows string 500,
     * the account name in parentheses only when there is more than one account, the label and the
     * type label.
     */
    public final String getLabel() {

        StringBuffer buffer = BufferPool.acquireStringBuffer();
        String text = null;
        if (status.pending) {

            buffer.append(Registry.getString(501));

            if (Lists.isNotEmpty(text = status.label)) {
                buffer.append(text).append('.').append(' ');
            }

            buffer.append(Registry.getString(502));

        } else {

            buffer.append(Registry.getString(500));

            if (AccountStore.accounts().size() > 1) {
                buffer.append(' ').append('(').append(name).append(')').append('.').append(' ');
            }

            if (Lists.isNotEmpty(text = status.label)) {
                buffer.append(text).append('.').append(' ');
            }

            if (Lists.isNotEmpty(text = status.getTypeLabel())) {
                buffer.append(text).append('.');
            }
        }

        return BufferPool.buildNameString(buffer);
    }

    public final int getLayer() {

        return status.getRetryCount();
    }

    /**
     * True for a valid status that markHidden has not hidden.
     */
    public final boolean isEnabled() {

        if (status.isValid() && !status.pending) {
            return true;
        }

        return false;
    }

    public final int mapXAt(int i) {

        return pairCache.firstFor(i, this);
    }

    public final int mapYAt(int i) {

        return pairCache.secondFor(i, this);
    }

    /**
     * Only while connected. The token takes the current serial, which is the id the select record
     * receives, so removeOps can find it when a reply with that id arrives.
     */
    public final void queueTask(Token token) {

        if (isReady()) {

            token.index = serial;

            dispatchRequest(buildSelect(token.text));

            pendingOps.addElement(token);
        }
    }

    public final void removeOps(int requestId, String address) {

        Dispatcher.doNothing();

        int j = pendingOps.size();

        // Scans from the end so removing an element does not skip the next one, and every token
        // with the id is handled.
        while (--j >= 0) {

            Token token = (Token) pendingOps.elementAt(j);

            if (requestId != token.index) {
                continue;
            }

            pendingOps.removeElementAt(j);

            Dispatcher.doNothing();

            int code;

            // Code 1 sends a tag record and opens the contact; code 2 stores a message builder in
            // slot 1317 and queues a flush.
            if ((code = token.code) == 1) {

                checkRecordName(address);
                AppCommands.openContact(this, address);

            } else if (code == 2) {

                MessageBuilder message = MessageBuilder.of(this);

                message.setUin(address);

                Registry.setSlot(1317, message);

                TileLoader.queueFlush();
            }
        }
    }

    /**
     * Replaces the first board of the same type at its index; with no match, or no list, nothing
     * is added.
     */
    public final void replacePending(Board board) {

        int index = 0;

        if (entries == null) {
            return;
        }

        Enumeration enumeration = entries.elements();

        do {

            if (!enumeration.hasMoreElements()) {
                break;
            }

            Board existing = (Board) enumeration.nextElement();

            if (existing.type == board.type) {
                entries.setElementAt(board, index);
                return;
            }

            index++;

        } while (true);
    }

    private final void sendCurrent() {

        dispatchRequest(buildSave(true));
    }

    private final void handleRequest(PacketBuffer pb) {

        scheduleTimeout(pb.readInt());
    }

    private final void startRunning() {

        sequence = 85;
        markRenamed();
    }

    /**
     * Any later message passes through the new reader.
     */
    private final void initSession() {

        reader = new BufferPool();
        sendCurrent();
    }

    private final PacketBuffer buildPing() {

        return encodeRecord(4233, BufferPool.newPacket().appendIntLE(0));
    }

    private final PacketBuffer buildClose(ClientContact contact) {

        // The reply code is 14; the record is queued only when connected, otherwise acceptPacket
        // returns null.
        return acceptPacket(Lists.pack(encodeRecord(0x1008, BufferPool.newPacket().appendIntLE(16512).appendPrefixedAscii(contact.id)
                .appendPrefixedUtf16(Registry.getString(503)).appendPrefixedAscii(Registry.getString(33817572))), AppCommands.boxInteger(14)));
    }

    private final PacketBuffer buildTypingNotice(ClientContact contact) {

        return encodeRecord(0x1008, BufferPool.newPacket().appendIntLE(1024).appendPrefixedAscii(contact.id).appendIntLE(0)
                .appendIntLE(0));
    }

    private final PacketBuffer buildSendEntry(ClientContact contact, String text, String number) {

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        StringBuffer buffer = BufferPool.acquireStringBuffer().append('+');

        // A leading '8' is replaced by '7', and '+' is always prepended; for example "8123"
        // becomes "+7123". number must not be empty.
        if (number.charAt(0) == '8') {
            buffer.append('7').append(TileLoader.tailIntern(number, 1));
        } else {
            buffer.append(number);
        }

        String fullNumber = BufferPool.buildNameString(buffer);

        // The reply arguments are code 6, then the contact, the text and the number as entered.
        return acceptPacket(Lists.pack(encodeRecord(0x1039, BufferPool.newPacket().appendIntLE(0).appendPrefixedAscii(fullNumber).appendPrefixedUtf16(text)),
                AppCommands.boxInteger(6), contact, text, number));
    }

    /**
     * Reply code 1 is ignored; any other code is forwarded with the arguments.
     */
    public static void dispatchCallback(int code, Object[] args) {

        Dispatcher.doNothing();

        if (code != 1) {
            TileLoader.sendRequest(args, code);
        }
    }

    /**
     * A header-only record of type 4102 with payload length 0.
     */
    private final PacketBuffer buildKeepAliveRecord() {

        return encodeRecord(4102, null);
    }

    private final PacketBuffer buildSend(int code, String s, long j) {

        return encodeRecord(4196, BufferPool.newPacket().appendIntLE(code).appendPrefixedUtf16(s).appendLong(j));
    }

    /**
     * The first record sent in state 4, with a single int payload of 120.
     */
    public final PacketBuffer buildStatus() {

        return encodeRecord(4097, BufferPool.newPacket().appendIntLE(120));
    }

    private final PacketBuffer buildModePacket(int mode, String modeKey, String modeLabel) {

        PacketBuffer pb = null;
        if (mode == 3) {
            mode = 0x80000001;
        }

        // Setting 105 chooses -1 or 22 for the final int, the same choice buildSave makes.
        boolean interactive = Registry.isTrue(105);

        pb = BufferPool.newPacket().appendIntLE(mode).appendPrefixedAscii(modeKey).appendPrefixedUtf16(modeLabel).appendIntLE(0)
                .appendIntLE(interactive ? -1 : 22);

        return encodeRecord(4130, pb);
    }

    private final PacketBuffer buildSetting(String target, int statusCode) {

        return encodeRecord(0x1011, BufferPool.newPacket().appendPrefixedAscii(target).appendIntLE(statusCode));
    }

    private final PacketBuffer buildLogout() {

        return encodeRecord(0x1062, null);
    }

    public final PacketBuffer buildSyncPacketLegacy() {

        return encodeRecord(0x1084, BufferPool.newPacket().appendEmptyVector().appendEmptyVector());
    }

    /**
     * Type 0x1076 record: the value list followed by the kind string.
     */
    private PacketBuffer buildList(String[] values, String kind) {

        return encodeRecord(0x1076, BufferPool.newPacket().appendStringList(values).appendPrefixedAscii(kind));
    }

    private final PacketBuffer buildLookup(String address) {

        Dispatcher.doNothing();

        return encodeRecord(0x1020, BufferPool.newPacket().appendPrefixedAscii(address));
    }

    private final PacketBuffer buildSlot(String address, int i) {

        Dispatcher.doNothing();

        // Queues the tag record with reply code i, the value callers such as addEntry and
        // checkRecordName pass.
        return acceptPacket(Lists.pack(buildTag(address), AppCommands.boxInteger(i)));
    }

    private final PacketBuffer buildArray(String[] values) {

        Dispatcher.doNothing();

        PacketBuffer body = BufferPool.newPacket();

        // Index 9 is skipped here and written last as plain text. values must hold at least ten
        // elements.
        for (int i = 0; i < values.length; i++) {

            if (i != 9) {

                String value = values[i];

                if (Lists.isNotEmpty(value)) {

                    // The tag 1 << i & 0x1c is nonzero only for i = 2, 3 and 4 (4, 8 and 16);
                    // every other index gets tag 0.
                    body.appendIntLE(i).appendTaggedString(value, 1 << i & 0x1c);
                }
            }
        }

        if (Lists.isNotEmpty(values[9])) {

            body.appendIntLE(9).appendPrefixedAscii(values[9]);
        }

        return acceptPacket(Lists.pack(encodeRecord(0x1029, body), AppCommands.boxInteger(8)));
    }

    private final PacketBuffer buildTag(String address) {

        Dispatcher.doNothing();

        // Splits the address around the separator: the text before it goes in field 0 and the text after it
        // in field 1.
        int at = TileLoader.indexOfAt(address);

        return encodeRecord(0x1029,

                BufferPool.newPacket()

                .appendIntLE(0).appendPrefixedAscii(TileLoader.headIntern(address, at))

                .appendIntLE(1).appendPrefixedAscii(TileLoader.tailIntern(address, at + 1)));
    }

    private final PacketBuffer buildDescription(String s) {

        return encodeRecord(0x1055,

                BufferPool.newPacket()

                .appendPrefixedAscii(Registry.getString(525197))

                .appendPrefixedAscii(s));
    }

    private final PacketBuffer buildSelect(String s) {

        Dispatcher.doNothing();

        return encodeRecord(0x1042,

                BufferPool.newPacket()

                .appendIntLE(1)

                .appendPrefixedAscii(s));
    }

    private final PacketBuffer buildPair(int kind, String values[], String[] fields) {

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        return encodeRecord(0x1075, BufferPool.newPacket().appendIntLE(kind).appendStringList(values)
                .appendPrefixedAscii(Registry.getString(590811)).appendIfNotNull(SyncRecord.writeFields(fields)));
    }

    /**
     * Reply code 12; dispatchContactMove later reads the contact from args[2] and the group from
     * args[3].
     */
    private final PacketBuffer buildModify(ClientContact contact, MenuGroup group) {

        PacketBuffer body = BufferPool.newPacket()

                .appendIntLE(contact.kindCode)
                .appendIntLE(contact.flags)
                .appendIntLE(group.parentId)
                .appendPrefixedAscii(contact.id)
                .appendPrefixedUtf16(contact.getName())
                .appendPrefixedAscii(contact.extra);

        return acceptPacket(Lists.pack(encodeRecord(0x101b, body), AppCommands.boxInteger(12), contact, group));
    }

    /**
     * On code 0 the contact gets the group's id, is removed from every group and is then added to
     * the target. Any other code is forwarded.
     */
    public final void dispatchContactMove(int code, Object[] args) {

        if (code == 0) {

            ClientContact contact = (ClientContact) args[2];

            MenuGroup group = (MenuGroup) args[3];
            ContactGroup target = group;

            ClientContact moved = contact;
            moved.groupId = group.parentId;

            for (int c = groups.size(); --c >= 0;) {
                getGroup(c).removeItem(contact);
            }

            target.add(moved);

        } else {
            TileLoader.sendPut(args, code);
        }
    }

    /**
     * Reads a presence value, a uri, two skipped strings and a lowercased address; unknown or busy
     * contacts are ignored.
     */
    private final void handleStatusChange(PacketBuffer pb) {

        int presence = pb.readInt();
        String uri = pb.readCharString();

        pb.readStringWithDefault(null);

        pb.readStringWithDefault(null);

        ClientContact contact = findEntry(TileLoader.internString(pb.readCharString().toLowerCase()));

        if (contact != null && !contact.isBusy()) {

            pb.readInt();

            // A contact that was offline (previous presence 0) and now has a nonzero presence
            // fires event 1.
            if (contact.onStatus(presence, uri, pb.readCharString()) == 0) {
                if (presence != 0) {
                    Dispatcher.applyMenuCode(1);
                }
            }
        }
    }

    /**
     * Reads key and value pairs until the buffer is empty. Unknown keys still consume one value so
     * the pairs stay aligned.
     */
    private final void processFlags(PacketBuffer pb) {

        do {

            if (pb.size <= 0) {
                break;
            }

            String key;

            if (TileLoader.matchesKey(852902, key = pb.readCharString())) {

                setName(pb.readStringWithDefault(null));

            } else if (TileLoader.matchesKey(983987, key)) {

                // The value is parsed as a count and shown through handleFlagText with no detail
                // or location.
                handleFlagText(Lists.parseInt(pb.readStringWithDefault(null)), null, null);

            } else if (TileLoader.matchesKey(984002, key)) {

                String caption = pb.readStringWithDefault(null);
                int colon = caption.indexOf(':');
                caption = TileLoader.headIntern(caption, colon);

                setOwnName(caption);

            } else if (TileLoader.matchesKey(656337, key)) {

                pb.readCharString();

                flagged = true;

            } else {

                pb.readCharString();
            }

        } while (true);
    }

    /**
     * The first int is skipped. The low byte of the second picks the reply: 65, 66 and 68 give
     * item codes 495 to 497, 73 finishes with a retry, and any other value fails with status 0.
     */
    private final void respondCodeOf(PacketBuffer pb) {

        pb.readInt();

        switch (pb.readInt() & 0xff) {

            case 65: {
                respondCode(495);
                return;
            }

            case 66: {
                respondCode(496);
                return;
            }

            case 68: {
                respondCode(497);
                return;
            }

            case 73: {

                finishWithRetry();
                return;
            }

            default: {
                break;
            }

        }

        failWithStatus(0);
        TileLoader.queueMarker();
        return;
    }

    /**
     * Shows the item code and then completes the current task.
     */
    private final void respondCode(int code) {

        TileLoader.queueItemCode(this, code);
        completeTask();
    }

    /**
     * The address is lowercased and interned so the lookup matches stored keys; busy contacts are
     * skipped.
     */
    private final void handleActivity(PacketBuffer pb) {

        int kind = pb.readInt();
        String address = TileLoader.internString(pb.readCharString().toLowerCase());
        long stamp = pb.readUnsignedInt64();
        int time = pb.readInt();
        String text = pb.readStringWithDefault(null);

        ClientContact contact = findEntry(address);
        if (contact != null && !contact.isBusy()) {

            contact.onActivity(kind, time, text, stamp);
        }
    }

    /**
     * Password bytes reduced by resetTo16; buildFrame and sendMessageOk use the result.
     */
    public final PacketBuffer buildSize() {

        return BufferPool.newPacket().appendStringRaw(password).resetTo16();
    }

    private PacketBuffer buildFrame(ContactList session, int listType, int j, String sessionName, boolean flag, byte data[]) {

        // The body holds two fixed shorts, the list type, j, the session name, the flag and the
        // data length, followed by the data.
        PacketBuffer body = BufferPool.newPacket()

                .appendShortLE(266).appendShortLE(20200)

                .appendIntLE(listType).appendIntLE(j).appendPrefixedAscii(sessionName).appendIntLE(flag ? 1 : 0).appendIntLE(data.length)

                .appendBytes(data);

        // the payload is padded to a multiple of 8 bytes before it is encrypted
        while ((body.size & 7) != 0) {

            // For example, a 21-byte body gets three zero bytes and stops at 24.
            body.appendByte(0);
        }

        // Reply code 17, with the target session in args[2].
        return acceptPacket(Lists.pack(encodeRecord(0x1024, BufferPool.newPacket().appendPrefixed(body.appendAlignedFrom(buildSize()))),
                AppCommands.boxInteger(17), session));
    }

    /**
     * Only code 1 is handled: the password bytes are applied to the payload and the result is
     * passed to the session in args[2].
     */
    public final void sendMessageOk(int code, Object[] args, PacketBuffer pb) {

        if (code == 1) {

            pb.readInt();

            pb.ensureCapacity(0);

            pb.appendBitsFrom(buildSize());

            pb.readInt();

            ProtocolSession session = (ProtocolSession) args[2];
            session.receive(pb);
        }
    }

    public final PacketBuffer buildSave(boolean digestPassword) {

        Images.flush();

        // digestPassword selects whether the password is sent as a digest or as raw bytes.
        PacketBuffer passwordData = BufferPool.newPacket().appendStringRaw(getLoginPassword());

        // Setting 105 picks -1 or 22 and also decides whether the version string is sent or null
        // is written in its place.
        boolean pushSubscription = Registry.isTrue(105);

        PacketBuffer body = BufferPool.newPacket()

                .appendPrefixedAscii(name)

                .appendPrefixed(digestPassword ? passwordData.resetTo16() : passwordData)

                .appendIntLE(pushSubscription ? -1 : 22)

                .appendPrefixedAscii(pushSubscription ? null : buildVersion())

                .appendVarInt(1704827)

                .appendPrefixedAscii(buildFooter())

                .appendIfNotNull(buildSyncPacket());

        // Login record of type 4216; the nested sync packet follows the fixed fields.
        return encodeRecord(4216, body);
    }

    /**
     * Builds a string from constant codes; buildSave sends it when setting 105 is off.
     */
    private static String buildVersion() {

        return BufferPool.newPacket().appendVarInt(1640005).appendIntCode(2229598).takeString();
    }

    /**
     * Builds a fixed string from constant codes, written into every login record.
     */
    private static String buildFooter() {

        return BufferPool.newPacket()

                .appendVarInt(984678)
                .appendIntCode(2098526)
                .appendIntCode(2097374)
                .appendLongBytes(4423776686951391594L)
                .appendIntCode(2098525)
                .appendUnsignedInt(1030516845)
                .appendIntCode(2098527)
                .appendUnsignedInt(1030712676)
                .appendIntCode(2098528)
                .appendUnsignedInt(1953653104)
                .appendLongBytes(465624460605L)
                .takeString();
    }

    /**
     * Packs three version parts into bytes. For example, parts 2, 5 and 1 give 2<<16 + 5<<8 + 1 =
     * 132353.
     */
    private static int computeVersionCode() {

        return (DeviceInfo.getVersionPart(0) << 16) + (DeviceInfo.getVersionPart(1) << 8)
                + DeviceInfo.getVersionPart(2);
    }

    public final PacketBuffer buildSyncPacket() {

        // A sequence of tag and value pairs; each appendUnsignedShort tag is followed by its
        // value.
        PacketBuffer pb = BufferPool.newPacket()

                .appendUnsignedShort(0x203)

                .appendIntLE(Lists.parseInt(Lists.trim(Registry.getString(222))))

                .appendUnsignedShort(0x12c)

                .appendPrefixedAscii(Lists.trim(Registry.getString(223)))

                .appendUnsignedShort(0x201)

                .appendIntLE(version)

                .appendUnsignedShort(0x14f)

                .appendPrefixedAscii(BufferPool.buildNameString(BufferPool.acquireStringBuffer()

                        .append(Registry.getInt(1552))

                        .append('x')

                        .append(Registry.getInt(1553))))

                .appendUnsignedShort(0x143)

                .appendPrefixedUtf16(Lists.trim(Registry.getString(1375)))

                .appendUnsignedShort(0x144)

                .appendPrefixedUtf16(Lists.trim(Registry.getString(1376)))

                .appendUnsignedShort(0x145)

                .appendPrefixedUtf16(Lists.trim(Registry.getString(1380)))

                .appendUnsignedShort(0x192)

                .appendPrefixedAscii(DeviceInfo.getKey())

                .appendUnsignedShort(0x183)

                .appendPrefixedAscii(BufferPool.buildLongName(1818845549L))

                .appendUnsignedShort(0x185)

                .appendPrefixedAscii(Lists.trim(Registry.getString(295)))

                .appendUnsignedShort(0x250)

                .appendIntLE(Registry.getInt(251)).appendUnsignedShort(0x23d)

                .appendIntLE(Registry.getInt(250)).appendUnsignedShort(0x27c)

                .appendIntLE(Registry.getInt(290)).appendUnsignedShort(0x202)

                .appendIntLE(Registry.getInt(291)).appendUnsignedShort(0x27e)

                .appendIntLE(Registry.getInt(292)).appendUnsignedShort(0x27f)

                .appendIntLE(Registry.getInt(294)).appendUnsignedShort(0x280)

                .appendIntLE(Registry.getInt(293));

        int versionCode;

        // Tag 0x28c is added only when the stored code differs from the current one, and the new
        // code is stored, so it goes out once per version change.
        if (Registry.getInt(298) != (versionCode = computeVersionCode())) {

            pb.appendUnsignedShort(0x28c).appendIntLE(1);

            Registry.setInt(298, versionCode);
        }

        // Accounts of other kinds add their own sync packets under tag 0x330; ClientSession
        // accounts are skipped.
        for (int i = AccountStore.count(); --i >= 0;) {

            ContactList list = AccountStore.accountAt(i);

            if (!(list instanceof ClientSession)) {

                pb.appendUnsignedShort(0x330).appendPrefixed(list.buildSyncPacket());
            }
        }

        // Saves the settings, including the version code just stored.
        Registry.saveAll(true);

        return pb;
    }

    /**
     * Parses a message made of "key:value" header lines, an empty line and a body.
     */
    private final void handleSettings(PacketBuffer pb) {

        // An acknowledgement built from the first two ints goes out before parsing, even if
        // parsing later fails.
        tryWrite(buildStatusLine(pb.readInt(), pb.readInt()));

        try {

            try {

                // Only the first message is handled without entering the section, yet
                // releaseLock(1) in the finally block runs every time, including after the early
                // return below.
                if (0 != messageCount++) {
                    Dispatcher.acquireLock(1);
                }

                Hashtable headers = new Hashtable();
                String key = null;
                boolean inValue = false;

                String text = Lists.removeChar(pb.readCharString(), '\r');

                StringBuffer buffer = BufferPool.acquireStringBuffer();

                int length = text.length();

                int pos;

                for (pos = 0; pos < length; pos++) {

                    char c = text.charAt(pos);

                    if (inValue) {

                        if (c == '\n') {

                            headers.put(key, BufferPool.finishString(buffer, false));
                            inValue = false;

                        } else {
                            buffer.append(c);
                        }

                        continue;
                    }

                    // An empty line ends the headers. pos is left at that newline, and the body is
                    // taken from there.
                    if (c == '\n' && buffer.length() == 0) {
                        break;
                    }

                    if (c == ':') {
                        key = BufferPool.finishString(buffer, false);
                        inValue = true;
                        // The extra step skips the character right after the colon, so "a: b"
                        // stores the value "b".
                        pos++;
                        continue;
                    }

                    buffer.append(c);
                }

                BufferPool.buildNameString(buffer);

                int j = -1;
                String numberText = (String) headers.get(Registry.getString(1377780));

                if (numberText != null) {
                    // A number that does not parse throws into the catch, and the whole message is
                    // dropped.
                    j = Integer.parseInt(numberText);
                }

                String decoded;
                if (j < 0) {
                    decoded = null;
                } else {
                    decoded = AppCommands.decodeBase64(TileLoader.substringOfObject(headers.get(Registry.getString(462228)), 13)).takeString();
                }

                String s2 = (String) headers.get(Registry.getString(394734));

                // The flags header is hexadecimal and required; if it is missing, the parse throws
                // and the message is dropped.
                int flags = Integer.parseInt((String) headers.get(Registry.getString(787977)), 16);
                long timestamp

                        = Lists.parseLong((String) headers.get(Registry.getString(263658)));

                int encoding = 1;

                String body;

                // With bit 0x80 clear, the body follows the headers and is base64-decoded unless a
                // bit in 0x200008 is set, in which case it is kept raw with encoding 0.
                if (0 == (flags & 0x80)) {

                    String raw = TileLoader.tailIntern(text, pos);

                    if (0 == (flags & 0x200008)) {
                        body = AppCommands.decodeBase64(raw).takeString();
                    } else {
                        body = raw;
                        encoding = 0;
                    }

                } else {

                    int start = Registry.indexOfLong(text, 57408234938722L);

                    body = AppCommands.decodeBase64(TileLoader.substringRange(text, start + 6,
                            text.indexOf(Registry.getString(132584), start))).takeString();
                }

                // A present value must be 0, 2, 4 or 5; for example 3 drops the message.
                if (j != -1 && (j < 0 || j > 5 || j == 1 || j == 3)) {
                    return;
                }

                // Rebuilds the message as a reply packet with bits 4 and 0x80 added and passes it
                // on with the header's timestamp.
                PacketBuffer packet = BufferPool.newPacket().appendIntLE(0).appendIntLE(flags | 4 | 0x80)

                        .appendPrefixedAscii((String) headers.get(Registry.getString(266114))).appendTaggedString(body, encoding)
                        .appendIntLE(0)

                        .appendIntLE(0).appendIntLE(j).appendPrefixedUtf16(decoded).appendPrefixedAscii(s2);

                GpsTracker.handleReply(this, packet, timestamp);

            } catch (Throwable throwable) {
            }

        } finally {
            Dispatcher.releaseLock(1);
        }
    }

    private final PacketBuffer buildStatusLine(int i, int j) {

        return encodeRecord(4126, BufferPool.newPacket().appendIntLE(i).appendIntLE(j));
    }

    private final PacketBuffer buildGroupRename(MenuGroup group, String title) {

        PacketBuffer body = BufferPool.newPacket().appendIntLE(group.parentId).appendIntLE(group.count).appendIntLE(0)
                .appendPrefixedUtf16(title).appendPrefixedUtf16(title).appendIntLE(0);

        // Reply code 1; dispatchGroupRename applies the title only after a reply code of 0.
        return acceptPacket(Lists.pack(encodeRecord(0x101b, body), AppCommands.boxInteger(1), group, title));
    }

    public static void dispatchGroupRename(int code, Object[] args) {

        if (code == 0) {

            ContactGroup group = (MenuGroup) args[2];

            Object title = args[3];

            Dispatcher.doNothing();
            group.rename((String) (title));

        } else {
            TileLoader.sendPut(args, code);
        }
    }

    private final PacketBuffer buildReplace(ClientContact contact, String name, String members) {

        PacketBuffer body = BufferPool.newPacket()

                .appendIntLE(contact.kindCode)
                .appendIntLE(contact.flags)
                .appendIntLE(contact.groupId)
                .appendPrefixedAscii(contact.id)
                .appendPrefixedUtf16(name)
                .appendPrefixedAscii(members);

        // Reply code 0; dispatchRename reads the contact, the name and the members from args[2] to
        // args[4].
        return acceptPacket(Lists.pack(encodeRecord(0x101b, body), AppCommands.boxInteger(0), contact, name, members));
    }

    public static void dispatchRename(int code, Object[] args) {

        if (code == 0) {

            ClientContact contact = (ClientContact) args[2];

            Object nameArg = args[3];

            Dispatcher.doNothing();
            String newName = (String) nameArg;

            Object members = args[4];
            Dispatcher.doNothing();
            contact.applyRename(newName, (String) members);

        } else {
            TileLoader.sendPut(args, code);
        }
    }

    private final PacketBuffer buildContactFlags(ClientContact contact, int flags) {

        PacketBuffer body = BufferPool.newPacket()

                .appendIntLE(contact.kindCode)
                .appendIntLE(flags)
                .appendIntLE(contact.groupId)
                .appendPrefixedAscii(contact.id)
                .appendPrefixedUtf16(contact.getName())
                .appendPrefixedAscii(contact.extra);

        // Reply code 11 with the boxed flags, which dispatchSetFlags stores on the contact when
        // the reply code is 0.
        return acceptPacket(Lists.pack(encodeRecord(0x101b, body), AppCommands.boxInteger(11), contact,
                AppCommands.boxInteger(flags)));
    }

    public static final void dispatchSetFlags(int code, Object[] args) {

        if (code == 0) {

            ClientContact entry = (ClientContact) args[2];

            Object flags = args[3];
            Dispatcher.doNothing();
            entry.flags = (Integer) flags;

        } else {
            TileLoader.sendPut(args, code);
        }
    }

    private final PacketBuffer buildContactRemove(ClientContact contact) {

        PacketBuffer body = BufferPool.newPacket()

                .appendIntLE(contact.kindCode)
                .appendIntLE(contact.flags | 1)
                .appendIntLE(contact.groupId)
                .appendPrefixedAscii(contact.id)
                .appendPrefixedUtf16(contact.getName())
                .appendPrefixedAscii(contact.extra);

        // The record carries the contact's flags with bit 0 set; reply code 2 lets dispatchRemove
        // remove it locally.
        return acceptPacket(Lists.pack(encodeRecord(0x101b, body), AppCommands.boxInteger(2), contact));
    }

    public final void dispatchRemove(int code, Object[] args) {

        if (code == 0) {
            removeContact((ClientContact) args[2]);
        } else {
            TileLoader.sendDelete(args, code);
        }
    }

    private final PacketBuffer buildGroupRemove(MenuGroup group) {

        String title;

        PacketBuffer body = BufferPool.newPacket()

                .appendIntLE(group.parentId)
                .appendIntLE(group.count | 1)
                .appendIntLE(0)
                .appendPrefixedUtf16(title = group.title)
                .appendPrefixedUtf16(title).appendIntLE(0);

        // The group's count with bit 0 set marks the removal; reply code 3.
        return acceptPacket(Lists.pack(encodeRecord(0x101b, body), AppCommands.boxInteger(3), group));
    }

    public final void dispatchGroupRemove(int code, Object[] args) {

        if (code == 0) {

            MenuGroup removed = (MenuGroup) args[2];

            // The high byte of count is a position. Groups placed after the removed one move down
            // by one; for example, 4 becomes 3 when 2 is removed.
            int removedPage = removed.count >> 24;

            for (int k = groups.size(); --k >= 0;) {

                MenuGroup group = (MenuGroup) getGroup(k);

                if (group.count >> 24 > removedPage) {
                    group.count -= 0x1000000;
                }
            }

            removeGroup(removed);

        } else {
            TileLoader.sendDelete(args, code);
        }
    }

    /**
     * Reads a count, a detail and a location, either of which may be null, for handleFlagText.
     */
    private final void handleRemove(PacketBuffer pb) {

        int code = pb.readInt();

        String detail = pb.readStringWithDefault(null);

        String location = pb.readStringWithDefault(null);

        handleFlagText(code, detail, location);
    }

    private final void handleFlagText(int count, String detail, String location) {

        boolean showNotice = Registry.isTrue(91);
        boolean notify = Registry.isTrue(90);

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        if (notify || showNotice) {

            if (detail != null) {

                // Character 60 is '<'. A detail longer than 30 characters is cut before its last
                // '<' when that character is past index 1.
                int lt = detail.lastIndexOf(60);

                if (detail.length() > 30 && lt > 1) {
                    detail = TileLoader.headIntern(detail, lt - 1);
                }

                Dispatcher.applyMenuCode(0);
            }

            StringBuffer buffer;

            // The notice is shown unless the platform is 10 and the app is active.
            if (showNotice && (AccountStore.platform() != 10 || !Registry.isActive())) {

                buffer = BufferPool.acquireStringBuffer();

                // Without both location and detail, only the count line is shown, and only when
                // the count is above zero.
                if (location == null || detail == null) {

                    if (count > 0) {

                        TileLoader.queueItemStr(this, BufferPool.buildNameString(buffer
                                .append(Registry.getString(491)).append(count)
                                .append(Registry.getString(492 + Lists.pluralIndex(count)))
                                .append('\n').append(Registry.getString(489))));
                    }

                } else {

                    String countText;

                    if (count > 0) {

                        countText = (new StringBuffer()).append(Registry.getString(491)).append(count)
                                .append(Registry.getString(492 + Lists.pluralIndex(count))).append('\n')
                                .toString();
                    } else {
                        countText = Registry.getAppName();
                    }

                    TileLoader.queueItemStr(this, BufferPool.buildNameString(buffer.append(Registry.getString(490))
                            .append(detail).append(' ')
                            .append('"').append(location).append('"').append('.').append('\n')
                            .append((new StringBuffer()).append(countText)
                            .append(Registry.getString(489)).toString()))

                    );
                }
            }

            // Notification needs a positive count or both location and detail.
            if (notify && (count > 0 || location != null && detail != null)) {
                AppCommands.notifyChanged(this);
            }
        }
    }

    /**
     * Hex of the account name's bytes followed by bytes built from a constant.
     */
    public final String buildHostString() {

        String s = this.name;

        return BufferPool.newPacket().appendStringRaw(s).appendBuffer(BufferPool.newPacket().appendVarInt(591420))
                .toHexString();
    }

    /**
     * Hex of the password bytes followed by the given buffer.
     */
    public final String buildPacketString(PacketBuffer pb) {

        String s = this.password;

        return BufferPool.newPacket().appendStringRaw(s).appendBuffer(pb).toHexString();
    }

    public final void setUpdateFlag(boolean increase) {

        level += 1 * (increase ? 1 : -1);
    }

    /**
     * On success the server-sent name is cleared, the account is marked dirty and setting 1413 is
     * set to 1.
     */
    public final int updateIdentity(String name, String password) {

        int code;
        if ((code = super.updateIdentity(name, password)) == 0) {

            setName(null);
            dirty = true;
            Registry.setInt(1413, 1);
        }

        return code;
    }
}
