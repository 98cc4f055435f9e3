package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ClientSession extends ContactList implements Listener {

    private String name2;

    private BufferPool reader;

    private String label;

    public boolean flagged;

    public Vector entries;

    public boolean dirty;

    // Set when the account is handed to Sender (Dispatcher.handleCode6) and cleared again by
    // Dispatcher.handleRetry.
    public boolean pending;

    private String signature;

    public SyncRecord status;

    public boolean active;

    private KeyedPairCache throttle;

    private Vector pendingOps;

    private int level;

    private int messageCount;

    public ClientSession(int i, String s, String s1) {

        super(i, s, s1);

        result = 0;

        remoteId = 1;

        MenuGroup group = new MenuGroup(this, -1, 102, Registry.getString(1041));
        group.collapsed = true;
        defaultGroup = group;

        status = new SyncRecord();

        active = true;

        throttle = new KeyedPairCache();

        pendingOps = BufferPool.acquireVector();
    }

    public static final ClientSession pageAt(Vector v, int i) {

        return (ClientSession) v.elementAt(i);
    }

    public final int getListType() {

        return 0;
    }

    /**
     * Wraps a payload in the packet header: magic, version, sequence id, type and payload length.
     */
    public final PacketBuffer encodeRecord(int i, PacketBuffer pb) {

        // Header layout is five ints (two fixed constants, a per-session sequence id from
        // nextId(), the record type i and the payload length), padded to 24 bytes, then the
        // payload. A null payload is sent as header only with length 0.
        return BufferPool.newPacket().appendIntLE(0xdeadbeef).appendIntLE(0x10016).appendIntLE(nextId()).appendIntLE(i)
                .appendIntLE(pb != null ? pb.size : 0).appendZeros(24).appendIfNotNull(pb);
    }

    /**
     * Reads in the order writeList() writes: the superclass part, a group count and that many
     * groups, the default group, then the board stream block. Changing either side requires
     * changing the other.
     */
    public ClientSession(PacketBuffer pb) {

        super(pb);

        for (int i = pb.readInt(); --i >= 0;) {

            groups.addElement(new MenuGroup(this, pb));
        }

        MenuGroup group = new MenuGroup(this, pb);
        group.collapsed = true;
        defaultGroup = group;

        parseStream(pb.splitOff());

        status = new SyncRecord();

        active = true;

        throttle = new KeyedPairCache();

        pendingOps = BufferPool.acquireVector();
    }

    /**
     * flag1 selects whether the board stream is stored; when false a zero int stands in its place.
     * flag is passed to buildStream() and decides whether it writes any content.
     */
    public final ContactList writeList(PacketBuffer q, boolean flag, boolean flag1) {

        super.writeList(q, flag, flag1);

        if (flag1) {

            q.appendPrefixed(buildStream(flag));
        } else {
            q.appendIntLE(0);
        }

        return this;
    }

    public final void writeExtra(PacketBuffer q) {

        // Always writes format 13, which carries the full status record. readExtra() still accepts
        // the older format 12.
        q.appendIntLE(13).appendIntLE(version).appendIntLE(updateStamp).appendIntLE(contactCount);
        SyncRecord.writeRecord(status, q);
    }

    public final void readExtra(PacketBuffer pb) {

        int i = pb.readInt();
        // Format 12 has a fourth int in place of the status record; it is read and dropped so the
        // stream stays aligned. Any other format reads nothing and leaves the fields as they were.
        if (i == 12) {
            version = pb.readInt();
            updateStamp = pb.readInt();
            contactCount = pb.readInt();
            pb.readInt();
        } else if (i == 13) {
            version = pb.readInt();
            updateStamp = pb.readInt();
            contactCount = pb.readInt();
            status = SyncRecord.readRecord(pb);
        }
    }

    /**
     * Returns an empty buffer when flag is false. When there is no signature or fewer than 3
     * boards, the thrown Throwable lands in the catch, which releases the buffer before it is
     * returned.
     */
    private final PacketBuffer buildStream(boolean flag) {

        PacketBuffer pb = BufferPool.newPacket();

        if (flag) {

            try {

                int i = Lists.size(entries);

                if (signature != null && i >= 3) {

                    pb.ensureCapacity(5120 << 2);
                    // 0x1234 and 0x5432 bracket the stream. parseStream() checks both and discards
                    // everything if either is missing.
                    pb.appendShortLE(0x1234);
                    pb.appendPrefixedUtf16(signature);
                    pb.appendIntLE(0);
                    // The count is one less than the list size because the board returned by
                    // findRecordById(-1) is skipped in the loop below. This assumes exactly one
                    // such board is present.
                    pb.appendIntLE(i - 1);

                    for (int j = 0; j < i; j++) {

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
                pb.reset();
            }
        }

        return pb;
    }

    /**
     * Any failure, including an empty block, a wrong start marker, a short read or a wrong end
     * marker, leaves signature and entries both null rather than half-filled.
     */
    private final void parseStream(PacketBuffer pb) {

        try {

            if (pb.size != 0) {

                if (pb.peekShortLE(0) != 0x1234) {
                    throw new RuntimeException();
                }

                pb.skip(2);
                signature = pb.readStringWithDefault((String) null);
                pb.readCharString();
                entries = BufferPool.acquireVector();
                int i = pb.readInt();

                for (int j = 0; j < i; j++) {
                    entries.addElement(Board.readFrom(pb));
                }

                if (pb.readShort() != 0x5432) {
                    throw new Throwable();
                }

                // Appends a new Board, restoring the entry that buildStream() leaves out.
                ensureTerminator(false);
            } else {
                throw new Throwable();
            }

        } catch (Throwable throwable) {
            signature = null;
            entries = null;
        }
    }

    public final RichElement createQuery() {

        return RichElement.createText(getName()).addCode(computeModeCode()).addText(buildModeLabel()).setData(this);
    }

    public final AsHolder findEntry(String s) {

        Dispatcher.doNothing();

        return (AsHolder) getContact((Object) s);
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

    public final String getLabel2() {

        String s = label;

        Dispatcher.doNothing();

        return label;
    }

    private final void setLabel(String s) {

        Dispatcher.doNothing();

        label = s;
    }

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

    public final MenuGroup getRoot() {

        return (MenuGroup) groups.elementAt(0);
    }

    private int computeModeCode() {

        // A step count from 1 to 99 overrides the result-based code with 153. Zero and 100 or more
        // fall through to the switch.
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

        // Unlisted results map by their high byte. For example, result 772 gives 157 + (772 >> 8)
        // = 160.
        return 157 + (result >> 8);
    }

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
     * Post-increment, so the first record after onLoaded() state 1 resets serial carries id 0.
     * queueTask() reads serial before sending, so a Token holds the id its request goes out with.
     */
    private int nextId() {

        return serial++;
    }

    /**
     * Connection state machine. State 0 drops buffers, 1 starts the first request, 2 waits for it
     * to finish, 3 forwards collected output as a second request, 4 waits for that and sends the
     * status record, and 5 and above exchange framed messages. sequence holds coarse progress
     * values from 0 to 85.
     */
    public final void onLoaded() {

        switch (state) {
            case 0:
                outBuffer.reset();
                reader = null;
                sequence = 0;
                break;

            case 1:
                sequence = 20;
                serial = 0;
                pendingTask = new RequestTask(1047);
                state = 2;
                Cache.dirty = true;
                break;

            case 2:
                sequence = 30;
                if (pendingTask.getState() == 2) {
                    sequence = 40;
                    state = 3;
                    Cache.dirty = true;
                }
                break;

            case 3: {
                transmitPending();

                int available;
                // Nothing moves on until the first request has produced output.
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

                    // The finished task is marked state 3 before it is replaced.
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
                    dispatchRequest(buildStatus());
                    state = 5;
                    Cache.dirty = true;
                }
                break;

            default:
                break;
        }

        if (state >= 5) {

            transmitPending();

            PacketBuffer pb;
            while ((pb = nextMessage()) != null) {

                Task.countReceived(this, pb);

                // Each message starts with the 44-byte header: the int at byte 12 is the type, the
                // int at byte 8 the sequence id j that some handlers receive. The body follows.
                int i = pb.peekInt(12);
                int j = pb.peekInt(8);

                pb.skip(44);

                switch (i) {

                    case 0x1002: {

                        handleRequest(pb);
                        break;
                    }

                    case 0x1004: {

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

                        handleDisplay(pb);
                        break;
                    }

                    case 0x1012: {

                        Task.dispatchCommand(this, pb, j);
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

                        Task.dispatchCommand(this, pb, j);
                        break;
                    }

                    case 0x101c: {

                        Task.dispatchCommand(this, pb, j);
                        break;
                    }

                    case 0x101d: {

                        handleSettings(pb);
                        break;
                    }

                    case 0x1021: {

                        handleDelete(pb);
                        break;
                    }

                    case 0x1025: {

                        Task.dispatchCommand(this, pb, j);
                        break;
                    }

                    case 0x1028: {

                        Task.dispatchCommand(this, pb, j);
                        break;
                    }

                    case 0x1037: {

                        BufferPool.parseLogin(this, pb);
                        break;
                    }

                    case 0x1040: {

                        Task.dispatchCommand(this, pb, j);
                        break;
                    }

                    case 0x1043: {

                        Dispatcher.applyUnit(this, pb, j);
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

                        handleQuery(pb);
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

                // Every message is released and the cache marked modified, including unknown types
                // that fall to default.
                pb.reset();
                Cache.modified = true;
            }

            // Reached only after the message queue is drained. A session with a nonzero result
            // whose task has fallen back to state 0 is reset and its status recomputed.
            if (pb == null && result != 0 && pendingTask != null && pendingTask.getState() == 0) {

                resetTaskState();
                result = getStatusCode();
            }

            // A deadline is armed by scheduleTimeout() and re-armed by each sent record, so once it
            // passes a header-only record goes out as the keep-alive.
            if (timeout > 0L && Dispatcher.isPast(deadline)) {
                tryWrite(buildAuthPacket());
            }

            checkTimeouts();
        }
    }

    private final PacketBuffer nextMessage() {

        // When initSession() has installed a reader, input goes through it; otherwise packets come
        // straight from outBuffer.
        if (reader != null) {
            return reader.queueOutput(outBuffer).takeInput();
        } else {
            return outBuffer.readEmbeddedOrNull();
        }
    }

    private final void transmitPending() {

        pendingTask.receive(outBuffer);
    }

    /**
     * Returns null when not connected, so callers send nothing. Otherwise the first element of the
     * packed arguments is replaced by an 8-bit value read from the packet and the arguments are
     * queued in tree for the reply.
     */
    public final PacketBuffer acceptPacket(Object obj) {

        if (isReady()) {

            Object[] args = (Object[]) obj;

            PacketBuffer pb = (PacketBuffer) args[0];
            args[0] = AppCommands.boxInteger(pb.peekInt(8));

            tree.addElement(obj);

            return pb;

        } else {

            return null;
        }
    }

    public final AsHolder lookupEntry(String s) {

        Dispatcher.doNothing();

        return searchEntries(s);
    }

    public final AsHolder searchEntries(String s) {

        Dispatcher.doNothing();

        Enumeration enumeration = contacts.elements();

        do {

            if (!enumeration.hasMoreElements()) {
                break;
            }

            AsHolder asholder;

            if ((asholder = (AsHolder) enumeration.nextElement()).matches(s) && asholder != null) {
                return asholder;
            }

        } while (true);

        return null;
    }

    /**
     * The interval is turned from seconds into milliseconds. pickInterval() receives 25 when a
     * retry is possible and 45 otherwise. The session moves to state 6.
     */
    private void scheduleTimeout(int interval) {

        boolean canRetry = RecordStore2.canRetry();

        // timeout and deadline are set together; the check in onLoaded() needs both.
        long value = timeout = Lists.pickInterval(interval, canRetry ? 25 : 45) * 1000;

        deadline = System.currentTimeMillis() + value;

        if (Registry.isTrue(297)) {
            dispatchRequest(buildPing());
        } else {
            sendCurrent();
        }

        state = 6;
    }

    private final String buildModeKey() {

        // The cases fall through on purpose. The key index is 1228 adjusted by every case below
        // the match: remoteId 1 gives 1224, 2 gives 1225, 3 gives 1224, 260 gives 1227 and 516
        // gives 1228.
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
                // Any other mode formats a shared text with the mode's high byte instead of
                // picking a fixed key.
                return TileLoader.concatInt(Registry.getString(1229), remoteId >> 8);

        }

        return Registry.getString(index);
    }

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

        // Unlisted modes pick their text by high byte. For example, remoteId 1028 gives index 151
        // + 4 = 155.
        return Registry.getString(151 + (remoteId >> 8));
    }

    public final Vector getExtraItems() {

        Vector vector = super.getExtraItems();

        Enumeration enumeration = contacts.elements();

        do {

            if (!enumeration.hasMoreElements()) {
                break;
            }

            AsHolder asholder;

            if ((asholder = (AsHolder) enumeration.nextElement()).isVisible() && !asholder.isSelf()) {
                vector.addElement(asholder);
            }

        } while (true);

        return vector;
    }

    /**
     * remoteId is stored even when not connected, so the next load starts in this mode. result
     * changes only when a prompt is actually sent.
     */
    public final int applyMode(int i) {

        this.remoteId = i;
        if (isReady()) {

            result = i;

            // Only the low three bits of the mode go on the wire. buildPrompt() turns 3 into
            // 0x80000001.
            return tryWrite(buildPrompt(this.remoteId & 7, buildModeKey(), buildModeLabel()));
        }

        // Code 499 means a load is already running. Otherwise a new load is started and its code
        // returned.
        if (isBusy()) {
            return 499;
        } else {
            return beginLoad(0);
        }
    }

    public final int checkRename(HistoryEntry entry, String s, long j) {

        int code;

        if (0 != (code = super.checkRename(entry, s, j))) {
            return code;
        }

        updateStamp++;

        PacketBuffer pb = GpsTracker.buildTimedRequest(this, (AsHolder) entry, s, j);

        return tryWrite(pb);
    }

    public final void sendPair(String s, String s1) {

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        Storage.put(name, account, s, Lists.trim(s1));
    }

    public final int sendBatch(String s, boolean flag, Vector vector) {

        PacketBuffer pb = TileLoader.buildSubmitPacket(this, s, flag, vector);

        return tryWrite(pb);
    }

    public final int sendWithArgs(AsHolder asholder, Vector vector) {

        return tryWrite(GpsTracker.buildListRequest(this, asholder, vector));
    }

    public final int sendEntry(AsHolder asholder) {

        return tryWrite(GpsTracker.buildPing(this, asholder));
    }

    public final int sendTimed(String s, boolean flag, long j) {

        if (!isReady()) {
            return 303;
        }

        TileLoader.queueText(508);

        int code = flag ? 5 : 20;

        return tryWrite(buildSend(code, s, j));
    }

    private int sendWithStatus(int kind, String[] str, SyncRecord sr) {

        if (sr.isValid() && !sr.pending) {
            tryWrite(buildPair(kind, str, sr.toStringArray()));
        }

        return 0;
    }

    private int sendStrings(String[] str, String kind) {

        PacketBuffer pb = buildList(str, kind);

        return tryWrite(pb);
    }

    /**
     * Mode 1 sends kind 1 with blank fields, mode 2 sends kind 0 with blank fields, and mode 3
     * sends kind 0 with the status fields. Mode 4 and unknown modes send nothing. sendWithStatus()
     * also sends nothing for an invalid or hidden status.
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

        PacketBuffer pb = buildRemove(status.toTree().toString());

        tryWrite(pb);
    }

    /**
     * The previous mode is checked after the new one is stored. Leaving mode 3 first sends the
     * status field list, so the old fields are replaced before the new state goes out.
     */
    public final void activate() {

        int j = status.mode;

        status.mode = 1;

        if (isReady()) {

            if (j == 3) {
                sendStrings(status.values, Registry.getString(590811));
            }

            sendWithStatus(1, Registry.strings, status);
        }
    }

    public final void deactivate() {

        int j = status.mode;

        status.mode = 2;

        if (isReady()) {

            if (j == 3) {
                sendStrings(status.values, Registry.getString(590811));
            }

            sendWithStatus(0, Registry.strings, status);
        }
    }

    public final void pause() {

        int j = status.mode;

        status.mode = 4;

        if (isReady()) {
            if (j == 3) {
                sendStrings(status.values, Registry.getString(590811));
            }

            sendStrings(Registry.strings, Registry.getString(590811));
        }
    }

    /**
     * Resuming from mode 3 resends the old fields. From modes 1 or 2 it first sends blank fields,
     * and then the current fields follow.
     */
    public final void resume() {

        int j = status.mode;

        status.mode = 3;

        if (isReady()) {

            if (j == 3) {
                sendStrings(status.previousValues, Registry.getString(590811));
            } else if (j == 1 || j == 2) {
                sendStrings(Registry.strings, Registry.getString(590811));
            }

            sendWithStatus(0, status.values, status);
        }
    }

    /**
     * Publishes the current position once it has moved far enough since the last update.
     */
    private final void checkTimeouts() {

        if (Registry.isTrue(285)) {

            Job2 job = Images.job;

            long l;

            // A position fix older than 20 s drops the cached job. A newer one is published only
            // when the last publish is over 30 s old and the position has moved more than 310
            // units.
            if ((l = System.currentTimeMillis()) - Canvas2.time < 20000L) {

                if (l - status.timestamp > 30000L
                        && Canvas2.distance(status.value, status.limit, Canvas2.lat, Canvas2.lon) > 310L) {

                    // A job less than 60 s old is used directly. Otherwise a new lookup starts
                    // unless one is already running.
                    if (job != null && l - Images.jobTime < 60000L) {

                        updateRecords(Canvas2.latitudeText(), Canvas2.longitudeText(),
                                TileLoader.internString(String.valueOf(job.areaCode)),
                                TileLoader.internString(String.valueOf(job.cellId)));

                        setLabelText(job.description());

                        refreshStatus();

                        return;
                    }

                    if (!Images.busy) {

                        Images.request(this, Canvas2.latitudeText(), Canvas2.longitudeText(),
                                MenuController.toRadians(Canvas2.lat), MenuController.meridianDistance(Canvas2.lon));
                        return;
                    }
                }

            } else {

                Images.job = null;
            }
        }
    }

    private final void handleNotice(PacketBuffer pb) {

        sendAll(pb.readCharString(), pb.readVector());
    }

    public final void sendAll(String s, Vector vector) {

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        for (int i = 0; i < vector.size(); i++) {

            PacketBuffer pb;

            (pb = (PacketBuffer) vector.elementAt(i)).readInt();

            if (TileLoader.matchesKey(590811, pb.readCharString())) {
                applyValues(s, SyncRecord.readFields(pb));
            }
        }

        BufferPool.releaseVector(vector);
    }

    private final void applyValues(String s, String[] values) {

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        AsHolder asholder;

        if ((asholder = findEntry(s)) != null) {
            asholder.setFields(values);
        }
    }

    private final void handleUpdate(PacketBuffer pb) {

        handleChange(pb.readCharString(), pb.readCharString());
    }

    private final void handleChange(String s, String s1) {

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        if (TileLoader.matchesKey(525197, s)) {

            sendText(s1);

            refreshStatus();
        }
    }

    private final void sendText(String s) {

        Dispatcher.doNothing();

        status.setTree(new MarkupParser(s).parse());
    }

    public final void updateRecord(String s, String s1) {

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        try {

            SyncRecord syncrecord = this.status;
            String s2 = Registry.getString(525086);
            String s3 = Registry.getAppName();
            syncrecord.assign(s1, s, s2, s3, s3, s3, s3, s3);

        } catch (Throwable throwable) {

            // A failed update clears the record instead of leaving part of the fields changed.
            this.status.reset();
        }

        // Reset to -1 after every update, successful or not, so the next mapping recomputes.
        throttle.key = -1;
    }

    public final void updateRecords(String s, String s1, String s2, String s3) {

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        try {

            SyncRecord syncrecord = this.status;
            String s4 = Registry.getString(590630);
            String s5 = Registry.getAppName();
            syncrecord.assign(s1, s, s4, s5, s5, s5, s2, s3);

        } catch (Throwable throwable) {

            this.status.reset();
        }

        throttle.key = -1;
    }

    public final void markHidden() {

        status.pending = true;
    }

    public final void setLabelText(String s) {

        Dispatcher.doNothing();

        status.label = s;
    }

    public final void logEvent(Job2 j) {

        Dispatcher.doNothing();

        try {

            SyncRecord syncrecord = this.status;
            String s = Images.formatLongitude(j.longitude);
            String s1 = Images.formatLatitude(j.latitude);
            String s2 = Registry.getString(590630);
            String s3 = j.description();
            String s4 = Registry.getAppName();
            syncrecord.assign(s, s1, s2, s3, s4, s4, TileLoader.internString(Integer.toString(j.areaCode)),
                    TileLoader.internString(Integer.toString(j.cellId)));

        } catch (Throwable throwable) {

            this.status.reset();
        }

        throttle.key = -1;
    }

    public final int queueCommand(AsHolder asholder) {

        Dispatcher.doNothing();

        return tryWrite(buildClose(asholder));
    }

    public final int checkMoveToGroup(Task3 group, String s) {

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        int code;

        if (0 != (code = super.checkMoveToGroup(group, s))) {
            return code;
        } else {
            return tryWrite(buildPosition((MenuGroup) group, s));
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

    public final int checkGroupRemove(Task3 group) {

        Dispatcher.doNothing();

        int code;

        if (0 != (code = super.checkGroupRemove(group))) {
            return code;
        } else {
            return tryWrite(buildSetNumber((MenuGroup) group));
        }
    }

    public final int checkRemoveContact(HistoryEntry entry) {

        Dispatcher.doNothing();

        int code;

        if (0 != (code = super.checkRemoveContact(entry))) {
            return code;
        } else if (entry.isBusy()) {
            return removeContact(entry);
        } else {
            return tryWrite(buildTouch((AsHolder) entry));
        }
    }

    public final int checkContact(HistoryEntry entry) {

        String s = ((AsHolder) entry).id;

        return checkRecordName(s);
    }

    public final int checkRecordName(String s) {

        Dispatcher.doNothing();

        PacketBuffer pb = buildSlot(s, 7);

        return tryWrite(pb);
    }

    public final int checkRecord(AsHolder asholder, String s, String s1) {

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        if (!isReady()) {
            return 303;
        }

        String s2 = Registry.getString(264180);

        asholder.writeRecord(1, BufferPool.buildNameString(Lists.appendDelimiter(
                BufferPool.acquireStringBuffer().append(s2).append(Lists.escape(s1))).append(s)), 0L, 0L);

        PacketBuffer pb = buildSendEntry(asholder, s, s1);

        return tryWrite(pb);
    }

    public final int addContactRecord(Object obj) {

        Dispatcher.doNothing();

        PacketBuffer pb = buildArray((String[]) obj);

        return tryWrite(pb);
    }

    /**
     * Returns 303 when not connected, 703 for an empty title, 704 for no names, and 498 when any
     * existing contact already matches any given name. Otherwise it sends the create record.
     */
    public final int createConference(String s, String[] names) {

        if (!isReady()) {
            return 303;
        }

        if (!Lists.isNotEmpty(s)) {
            return 703;
        }

        int i;

        if (names == null || (i = names.length) == 0) {
            return 704;
        }

        Enumeration enumeration = contacts.elements();

        AsHolder asholder = null;

        label0:
        do {
            do {

                if (!enumeration.hasMoreElements()) {
                    break label0;
                }

                asholder = (AsHolder) enumeration.nextElement();

                int j = i;
                // The inner loop counts j down through the names. Running out of names moves on to
                // the next contact, while a match falls through to the 498 return.
                do {

                    if (--j < 0) {
                        continue label0;
                    }

                } while (!asholder.matches(names[j]));

                return 498;
            } while (true);
        } while (true);

        PacketBuffer pb = TileLoader.buildListPacket(this, s, names, getRoot());

        return tryWrite(pb);
    }

    /**
     * Same duplicate check as createConference(), except that the entry being edited is ignored so
     * it does not conflict with itself. A conference entry needs at least one name.
     */
    public final int checkCommand(HistoryEntry entry, Object[] obj) {

        int i;
        if (0 != (i = super.checkCommand(entry, obj))) {
            return i;
        }

        String s = (String) obj[0];

        String names[] = new String[obj.length - 1];

        int k;
        for (k = 0; k < names.length; k++) {
            names[k] = Lists.normalizeId((String) obj[k + 1]);
        }

        AsHolder asholder = (AsHolder) entry;
        if (asholder.isConference() && names.length == 0) {
            return 704;
        }

        Enumeration enumeration = contacts.elements();

        AsHolder asholder1 = null;
        label0:
        do {
            do {

                if (!enumeration.hasMoreElements()) {
                    break label0;
                }

                asholder1 = (AsHolder) enumeration.nextElement();

                int j = names.length;
                do {

                    if (--j < 0) {
                        continue label0;
                    }

                } while (asholder1 == entry || !asholder1.matches(names[j]));

                return 498;
            } while (true);
        } while (true);

        String joined = Lists.join(names);

        PacketBuffer pb2 = buildReplace(asholder, s, joined);

        return tryWrite(pb2);
    }

    private final void handleDelete(PacketBuffer pb) {

        String s = pb.readCharString();

        clearFlag(s);
    }

    private final void clearFlag(String s) {

        AsHolder asholder = findEntry(s);

        if (null != asholder) {
            asholder.state &= 0xfffffffe;
        }
    }

    public final void sendSetting(String s, int i) {

        PacketBuffer pb = buildSetting(s, i);

        tryWrite(pb);
    }

    public final void sendLookup(String s) {

        tryWrite(buildLookup(s));
    }

    /**
     * Returns the lowest group id below 20 that no group uses yet.
     */
    public final int countHiddenSlots() {

        Vector vector = groups;

        int count = vector.size();

        for (int i = 0; i < 20; i++) {

            // j runs one past the end on purpose: reaching j == count means no group had id i.
            for (int j = 0; j <= count; j++) {

                if (j == count) {
                    return i;
                }

                if (((MenuGroup) vector.elementAt(j)).parentId == i) {
                    break;
                }
            }
        }

        return 0;
    }

    public final int checkAddContact(String s, String s1, String s2, Task3 bg, boolean flag) {

        int code;

        if (0 != (code = super.checkAddContact(s, s1, s2, bg, flag))) {
            return code;
        }

        AsHolder asholder = findEntry(s);

        // A known, non-temporary contact is moved to the group and then updated. An unknown or
        // temporary one is looked up and then requested. Both paths send two records.
        if (asholder != null && !asholder.isBusy()) {

            PacketBuffer pb1 = buildModify(asholder, (MenuGroup) bg);

            tryWrite(pb1);

            // flag adds 0x80000 to the base value: 524300 is 0x8000C, and 12 is 0xC.
            int i = flag ? 524300 : 12;

            PacketBuffer pb3 = GpsTracker.buildTextRequest(this, s, s2, i);

            return tryWrite(pb3);

        } else {

            PacketBuffer pb2 = buildLookup(s);

            tryWrite(pb2);

            PacketBuffer pb = TileLoader.buildMovePacket(this, 0, s, s1, s2, (MenuGroup) bg, flag);

            return tryWrite(pb);
        }
    }

    public final int checkContactUpdate(HistoryEntry entry) {

        AsHolder asholder = (AsHolder) entry;

        if (asholder.isBusy()) {

            PacketBuffer pb = TileLoader.buildMovePacket(this, 48, asholder.id, asholder.nick, Registry.getAppName(),
                    getRoot(), false);

            return tryWrite(pb);
        }

        int i;

        // Bits 0x10 and 0x20 toggle together. When 0x10 is set, both are cleared (the mask
        // 0xffffffcf removes 0x30); otherwise both are set.
        if ((asholder.flags & 0x10) != 0) {
            i = asholder.flags & 0xffffffcf;
        } else {
            i = asholder.flags | 0x10 | 0x20;
        }

        PacketBuffer pb1 = buildNotify(asholder, i);
        return tryWrite(pb1);
    }

    public final int checkContactDelete(HistoryEntry entry) {

        AsHolder asholder = (AsHolder) entry;

        int i = asholder.flags;

        // Toggles bit 8. Turning it on also clears bit 4, so the two bits are never sent set
        // together. checkContactMove() applies the reverse rule.
        i ^= 8;
        if ((i & 8) != 0) {
            i &= 0xfffffffb;
        }

        PacketBuffer pb = buildNotify(asholder, i);

        return tryWrite(pb);
    }

    public final int checkContactMove(HistoryEntry entry) {

        AsHolder asholder = (AsHolder) entry;

        int i = asholder.flags;

        // Toggles bit 4. Turning it on also clears bit 8; see checkContactDelete().
        i ^= 4;
        if ((i & 4) != 0) {
            i &= 0xfffffff7;
        }

        PacketBuffer pb = buildNotify(asholder, i);

        return tryWrite(pb);
    }

    public final int checkContactAdd(HistoryEntry entry) {

        int code;

        if (0 != (code = super.checkContactAdd(entry))) {
            return code;
        }

        PacketBuffer pb = buildFlushEntry((AsHolder) entry);
        code = tryWrite(pb);
        return code;
    }

    public final int checkMove(HistoryEntry entry, Task3 bg, Task3 bg1) {

        int code;

        if (0 != (code = super.checkMove(entry, bg, bg1))) {
            return code;
        }

        PacketBuffer pb = buildModify((AsHolder) entry, (MenuGroup) bg1);

        return tryWrite(pb);
    }

    public final int endLoad() {

        int code;

        if (0 != (code = super.endLoad())) {
            return code;
        }

        tryWrite(buildFlush());

        resetTaskState();

        result = getStatusCode();

        return 0;
    }

    private final String resolveName(String s) {

        Dispatcher.doNothing();

        AsHolder asholder;

        if ((asholder = findEntry(s)) != null) {
            return asholder.getName();
        } else {
            return s;
        }
    }

    private final StringBuffer buildHeader(String s) {

        Dispatcher.doNothing();

        String s1 = resolveName(s);

        return Lists.appendSeparator(BufferPool.acquireStringBuffer().append(s1), true).append('\n');
    }

    public final void storeRecord(String s, String s1, String s2, String s3, long j) {

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        AsHolder asholder = findEntry(s);

        if (null == asholder) {
            asholder = createEntry(s, s2);
        }

        contactCount++;

        StringBuffer stringbuffer = buildHeader(s3).append(s1);

        asholder.saveAs(j, stringbuffer);
    }

    /**
     * Unlike storeRecord(), an unknown sender is ignored instead of being created. The names list
     * is resolved to display names, and the separator flag is false for the last name.
     */
    public final void storeRecordBytes(String s, String s1, String s2, PacketBuffer pb, long j) {

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        AsHolder asholder;

        if (null == (asholder = findEntry(s))) {
            return;
        }

        contactCount++;

        StringBuffer stringbuffer = buildHeader(s2).append(s1);

        pb.readInt();

        for (int i = pb.readInt(); --i >= 0;) {

            String s3 = pb.readCharString();

            s3 = resolveName(s3);

            Lists.appendSeparator(stringbuffer.append(s3), i != 0);
        }

        asholder.saveAs(j, stringbuffer);
    }

    private final AsHolder createEntry(String s, String s1) {

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        String s2 = Registry.getAppName();

        AsHolder asholder
                = new AsHolder(this, 0, 0x10080, 3, s, s1, 0, 0, s2, s2, s2);

        defaultGroup.add((Object) asholder);

        // The creation request goes out only once groups exist; before that the entry is kept
        // locally.
        if (groups.size() > 0) {

            PacketBuffer pb
                    = TileLoader.buildMovePacket(this, 128, s, s1, s2, getRoot(), false);

            tryWrite(pb);
        }

        return asholder;
    }

    public final void ensureEntry(String s) {

        Dispatcher.doNothing();

        // The account's own name is never added as an entry.
        if (!TileLoader.sameString(s, name) && findEntry(s) == null) {
            addEntry(s, 16);
        }
    }

    public final HistoryEntry createContact(String s) {

        return addEntry(s, 13);
    }

    private final HistoryEntry addEntry(String s, int i) {

        Dispatcher.doNothing();

        String s1 = Registry.getAppName();

        AsHolder asholder = new AsHolder(this, 0, 65536, 3, s, s, 0, 0, s1, s1, s1);

        defaultGroup.add((Object) asholder);

        tryWrite(buildSlot(s, i));

        return asholder;
    }

    public final void sendFrame(ContactList x1, int i, int j, String s, boolean flag, byte data[]) {

        PacketBuffer pb = buildFrame(x1, i, j, s, flag, data);

        tryWrite(pb);
    }

    public final void applyUpdate(MessageBuilder message) {

        Dispatcher.doNothing();

        HistoryEntry entry;

        if (null != (entry = (AsHolder) contacts.get(message.getLabel()))) {

            entry.setName(message.getDisplayName());
        }
    }

    public final void applyUpdateAndNotify(MessageBuilder message) {

        Dispatcher.doNothing();

        String s;
        HistoryEntry entry;

        if (null != (entry = (AsHolder) contacts.get(s = message.getLabel()))) {

            String s1 = message.getDisplayName();

            entry.setName(s1);

            checkAddContact(s, s1, Registry.getString(737), getRoot(), true);
        }
    }

    /**
     * Maps a menu position 0..4 to a mode code (1, 260, 2, 516, 3). Any other position ends the
     * load instead of changing mode.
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

    public final RichElement buildPacketQuery() {

        return RichElement.createBlank()
                .setData(this).setIndent(5).addRepeated(5, 0)
                .addTextRange(name, 1, 36)
                .addBreakMarker().addTextRange(Integer.toString(level), 1, 36).addRepeated(5, 0)
                .addRepeated(1, 34)
                .setColors(32, 33);
    }

    /**
     * flag records whether entries already existed. A terminator Board is appended only when the
     * list was created here, so repeated loads do not add extra ones.
     */
    public final void loadFrom(Object obj) {

        dirty = false;
        boolean flag = true;
        if (entries == null) {
            flag = false;
            entries = BufferPool.acquireVector();
        }

        loadEntries(Canvas2.member(obj, 8));

        level = Canvas2.getIntField(obj, 7);
        signature = Canvas2.getField(obj, 2);

        ensureTerminator(flag);
    }

    private final void loadEntries(Object obj) {

        for (int i = 0; i < ((Vector) obj).size(); i++) {

            Object obj1 = Canvas2.member(obj, i);
            Board board;

            // Boards are merged by id: a known id updates the board in place, and a new id is
            // appended.
            if ((board = findRecordById(Canvas2.getIntField(obj1, 0))) == null) {
                entries.addElement(new Board(obj1));
            } else {
                board.load(obj1);
            }
        }
    }

    /**
     * flag true means the list already has its terminator.
     */
    private void ensureTerminator(boolean flag) {

        if (!flag) {
            entries.addElement(new Board());
        }
    }

    public final Board findRecordById(int i) {

        if (entries != null) {

            Vector vector = entries;
            Enumeration enumeration = vector.elements();

            do {

                if (!enumeration.hasMoreElements()) {
                    break;
                }

                Board board;

                if ((board = (Board) enumeration.nextElement()).type == i) {
                    return board;
                }

            } while (true);
        }

        return null;
    }

    public final boolean containsEntry(String s) {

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
            if (board.contains(s)) {
                return true;
            }

        } while (true);

        return false;
    }

    /**
     * Returns 3 on every path, including for the board returned by findRecordById(-1).
     */
    public final int replaceEntry(String s, Board board) {

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        if (board == findRecordById(-1)) {
            return 3;
        }

        if (TileLoader.sameString(s, board.name)) {

            int i = board.type;
            return 3;

        } else {

            return 3;
        }
    }

    public final Board findRecordByName(String s) {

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

            if (TileLoader.sameString(s, (board = (Board) enumeration.nextElement()).name)) {
                return board;
            }

        } while (true);

        return null;
    }

    public final int getWidth() {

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

    public final int getCount() {

        if (status != null) {
            return (int) status.getEndTime();
        } else {
            return 0;
        }
    }

    public final int getIndex() {

        if (status != null) {
            return (int) status.getStartTime();
        } else {
            return 0;
        }
    }

    public final String getLabel() {

        StringBuffer stringbuffer = BufferPool.acquireStringBuffer();
        String obj = null;
        if (status.pending) {

            stringbuffer.append(Registry.getString(501));

            if (Lists.isNotEmpty(obj = status.label)) {
                stringbuffer.append(obj).append('.').append(' ');
            }

            stringbuffer.append(Registry.getString(502));

        } else {

            stringbuffer.append(Registry.getString(500));

            if (Codec.accounts().size() > 1) {
                stringbuffer.append(' ').append('(').append(name).append(')').append('.').append(' ');
            }

            if (Lists.isNotEmpty(obj = status.label)) {
                stringbuffer.append(obj).append('.').append(' ');
            }

            if (Lists.isNotEmpty(obj = status.getTypeLabel())) {
                stringbuffer.append(obj).append('.');
            }
        }

        return BufferPool.buildNameString(stringbuffer);
    }

    public final int getColor() {

        return status.getRetryCount();
    }

    public final boolean isEnabled() {

        if (status.isValid() && !status.pending) {
            return true;
        }

        return false;
    }

    public final int mapIndex(int i) {

        return throttle.firstFor(i, this);
    }

    public final int mapBack(int i) {

        return throttle.secondFor(i, this);
    }

    public final void queueTask(Token token) {

        if (isReady()) {

            token.index = serial;

            dispatchRequest(buildSelect(token.text));

            pendingOps.addElement(token);
        }
    }

    /**
     * Walks backwards so removeElementAt() does not skip the next token. Every token with the
     * request id is handled. Kind 1 opens the contact, kind 2 posts a message, and other kinds are
     * just removed.
     */
    public final void removeOps(int i, String s) {

        Dispatcher.doNothing();

        int j = pendingOps.size();

        while (--j >= 0) {

            Token token = (Token) pendingOps.elementAt(j);

            if (i != token.index) {
                continue;
            }

            pendingOps.removeElementAt(j);

            Dispatcher.doNothing();

            int k;

            if ((k = token.code) == 1) {

                checkRecordName(s);
                AppCommands.openContact(this, s);

            } else if (k == 2) {

                MessageBuilder msg = MessageBuilder.of(this);

                msg.setUin(s);

                Registry.setSlot(1317, msg);

                TileLoader.queueFlush();
            }
        }
    }

    /**
     * Replaces the first board with the same id. Nothing changes when no board has that id.
     */
    public final void replacePending(Board board) {

        int i = 0;

        if (entries == null) {
            return;
        }

        Enumeration enumeration = entries.elements();

        do {

            if (!enumeration.hasMoreElements()) {
                break;
            }

            Board board1 = (Board) enumeration.nextElement();

            if (board1.type == board.type) {
                entries.setElementAt(board, i);
                return;
            }

            i++;

        } while (true);
    }

    private final void sendCurrent() {

        PacketBuffer pb = buildSave(true);

        dispatchRequest(pb);
    }

    private final void handleRequest(PacketBuffer pb) {

        int interval = pb.readInt();

        scheduleTimeout(interval);
    }

    private final void startRunning() {

        sequence = 85;
        markRenamed();
    }

    private final void initSession() {

        reader = new BufferPool();
        sendCurrent();
    }

    private final PacketBuffer buildPing() {

        return encodeRecord(4233, BufferPool.newPacket().appendIntLE(0));
    }

    private final PacketBuffer buildClose(AsHolder asholder) {

        PacketBuffer pb
                = encodeRecord(0x1008, BufferPool.newPacket().appendIntLE(16512).appendPrefixedAscii(asholder.id)
                        .appendPrefixedUtf16(Registry.getString(503)).appendPrefixedAscii(Registry.getString(33817572)));

        return acceptPacket(Lists.pack(pb, AppCommands.boxInteger(14)));
    }

    private final PacketBuffer buildFlushEntry(AsHolder asholder) {

        return encodeRecord(0x1008, BufferPool.newPacket().appendIntLE(1024).appendPrefixedAscii(asholder.id).appendIntLE(0)
                .appendIntLE(0));
    }

    private final PacketBuffer buildSendEntry(AsHolder asholder, String s, String s1) {

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        StringBuffer stringbuffer = BufferPool.acquireStringBuffer().append('+');

        // A leading '8' is replaced by '7', and '+' is always prepended; for example "8123"
        // becomes "+7123". s1 must not be empty.
        if (s1.charAt(0) == '8') {
            stringbuffer.append('7').append(TileLoader.tailIntern(s1, 1));
        } else {
            stringbuffer.append(s1);
        }

        String number = BufferPool.buildNameString(stringbuffer);

        PacketBuffer pb0
                = encodeRecord(0x1039, BufferPool.newPacket().appendIntLE(0).appendPrefixedAscii(number).appendPrefixedUtf16(s));

        return acceptPacket(Lists.pack(pb0, AppCommands.boxInteger(6), asholder, s, s1));
    }

    public static void dispatchCallback(int i, Object[] obj) {

        Dispatcher.doNothing();

        if (i != 1) {
            TileLoader.sendRequest(obj, i);
        }
    }

    private final PacketBuffer buildAuthPacket() {

        return encodeRecord(4102, (PacketBuffer) null);
    }

    private final PacketBuffer buildSend(int i, String s, long j) {

        return encodeRecord(4196, BufferPool.newPacket().appendIntLE(i).appendPrefixedUtf16(s).appendLong(j));
    }

    public final PacketBuffer buildStatus() {

        return encodeRecord(4097, BufferPool.newPacket().appendIntLE(120));
    }

    private final PacketBuffer buildPrompt(int i, String s, String s1) {

        PacketBuffer pb = null;
        if (i == 3) {
            // Mode 3 is sent with the top bit set rather than as the plain value.
            i = 0x80000001;
        }

        boolean interactive = Registry.isTrue(105);

        pb = BufferPool.newPacket().appendIntLE(i).appendPrefixedAscii(s).appendPrefixedUtf16(s1).appendIntLE(0)
                .appendIntLE(interactive ? -1 : 22);

        return encodeRecord(4130, pb);
    }

    private final PacketBuffer buildSetting(String s, int i) {

        return encodeRecord(0x1011, BufferPool.newPacket().appendPrefixedAscii(s).appendIntLE(i));
    }

    private final PacketBuffer buildFlush() {

        return encodeRecord(0x1062, (PacketBuffer) null);
    }

    public final PacketBuffer buildSyncPacketLegacy() {

        return encodeRecord(0x1084, BufferPool.newPacket().appendEmptyVector().appendEmptyVector());
    }

    private PacketBuffer buildList(String[] values, String s) {

        return encodeRecord(0x1076, BufferPool.newPacket().appendStringList(values).appendPrefixedAscii(s));
    }

    private final PacketBuffer buildLookup(String s) {

        Dispatcher.doNothing();

        return encodeRecord(0x1020, BufferPool.newPacket().appendPrefixedAscii(s));
    }

    private final PacketBuffer buildSlot(String s, int i) {

        Dispatcher.doNothing();

        return acceptPacket(Lists.pack(buildTag(s), AppCommands.boxInteger(i)));
    }

    private final PacketBuffer buildArray(String[] values) {

        Dispatcher.doNothing();

        PacketBuffer pb0 = BufferPool.newPacket();

        // Index 9 is skipped here and written last as a plain string. values must have at least 10
        // elements.
        for (int i = 0; i < values.length; i++) {

            if (i != 9) {

                String s = values[i];

                if (Lists.isNotEmpty(s)) {

                    // The mask keeps only bits 2 to 4, so indexes 2, 3 and 4 get encoding 4, 8 and
                    // 16 and every other index gets 0.
                    pb0.appendIntLE(i).appendTaggedString(s, 1 << i & 0x1c);
                }
            }
        }

        if (Lists.isNotEmpty(values[9])) {

            pb0.appendIntLE(9).appendPrefixedAscii(values[9]);
        }

        PacketBuffer pb1 = encodeRecord(0x1029, pb0);

        return acceptPacket(Lists.pack(pb1, AppCommands.boxInteger(8)));
    }

    private final PacketBuffer buildTag(String s) {

        Dispatcher.doNothing();

        // Splits s around the separator: the text before it goes in field 0 and the text after it
        // in field 1.
        int i = TileLoader.indexOfAt(s);

        return encodeRecord(0x1029,

                BufferPool.newPacket()

                .appendIntLE(0).appendPrefixedAscii(TileLoader.headIntern(s, i))

                .appendIntLE(1).appendPrefixedAscii(TileLoader.tailIntern(s, i + 1)));
    }

    private final PacketBuffer buildRemove(String s) {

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

    private final PacketBuffer buildPair(int i, String values[], String[] values1) {

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        return encodeRecord(0x1075, BufferPool.newPacket().appendIntLE(i).appendStringList(values)
                .appendPrefixedAscii(Registry.getString(590811)).appendIfNotNull(SyncRecord.writeFields(values1)));
    }

    private final PacketBuffer buildModify(AsHolder asholder, MenuGroup group) {

        PacketBuffer pb = BufferPool.newPacket()

                .appendIntLE(asholder.kindCode)
                .appendIntLE(asholder.flags)
                .appendIntLE(group.parentId)
                .appendPrefixedAscii(asholder.id)
                .appendPrefixedUtf16(asholder.getName())
                .appendPrefixedAscii(asholder.extra);

        PacketBuffer pb2 = encodeRecord(0x101b, pb);

        return acceptPacket(Lists.pack(pb2, AppCommands.boxInteger(12), asholder, group));
    }

    public final void applyValuesIndexed(int i, Object[] obj) {

        if (i == 0) {

            AsHolder asholder = (AsHolder) obj[2];

            MenuGroup group = (MenuGroup) obj[3];
            Task3 _taskTarget = group;

            AsHolder targetAsHolder = asholder;
            targetAsHolder.groupId = group.parentId;

            // The entry is removed from every group before it is added to the target, so it ends
            // up in exactly one group.
            for (int c = groups.size(); --c >= 0;) {
                getGroup(c).removeItem(asholder);
            }

            _taskTarget.add((Object) targetAsHolder);

        } else {
            TileLoader.sendPut(obj, i);
        }
    }

    private final void handleDisplay(PacketBuffer pb) {

        int i = pb.readInt();
        String s = pb.readCharString();

        pb.readStringWithDefault((String) null);

        pb.readStringWithDefault((String) null);

        // The sender id is lower-cased and cleaned before lookup. Unknown and temporary entries
        // are ignored, and the rest of the packet is not read for them.
        AsHolder asholder = findEntry(TileLoader.internString(pb.readCharString().toLowerCase()));

        if (asholder != null && !asholder.isBusy()) {

            pb.readInt();

            // A zero reply for a nonzero status code is recorded as a failure.
            if (asholder.onStatus(i, s, pb.readCharString()) == 0) {
                if (i != 0) {
                    Dispatcher.applyMenuCode(1);
                }
            }
        }
    }

    /**
     * Reads key and value pairs until the buffer is empty. An unknown key still consumes its value
     * string, so the pairs stay aligned.
     */
    private final void processFlags(PacketBuffer pb) {

        do {

            if (pb.size <= 0) {
                break;
            }

            String s;

            if (TileLoader.matchesKey(852902, s = pb.readCharString())) {

                setName(pb.readStringWithDefault((String) null));

            } else if (TileLoader.matchesKey(983987, s)) {

                handleFlagText(Lists.parseInt((Object) pb.readStringWithDefault((String) null)), null, null);

            } else if (TileLoader.matchesKey(984002, s)) {

                String caption = pb.readStringWithDefault((String) null);
                // Keeps the caption up to the first colon.
                int colon = caption.indexOf(':');
                caption = TileLoader.headIntern(caption, colon);

                setLabel(caption);

            } else if (TileLoader.matchesKey(656337, s)) {

                pb.readCharString();

                flagged = true;

            } else {

                pb.readCharString();
            }

        } while (true);
    }

    private final void respondCodeOf(PacketBuffer pb) {

        pb.readInt();

        // Only the low byte of the second int selects the response. Unlisted values reset the
        // error code to 0.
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
     * Shows the error, then disconnects.
     */
    private final void respondCode(int i) {

        TileLoader.queueItemCode(this, i);
        completeTask();
    }

    private final void handleQuery(PacketBuffer pb) {

        int i = pb.readInt();
        String s = TileLoader.internString(pb.readCharString().toLowerCase());
        long j = pb.readUnsignedInt64();
        int k = pb.readInt();
        String s1 = pb.readStringWithDefault((String) null);

        AsHolder asholder = findEntry(s);
        if (asholder != null && !asholder.isBusy()) {

            asholder.onActivity(i, k, s1, j);
        }
    }

    public final PacketBuffer buildSize() {

        return BufferPool.newPacket().appendStringRaw(account).resetTo16();
    }

    private PacketBuffer buildFrame(ContactList x1, int i, int j, String s, boolean flag, byte data[]) {

        PacketBuffer pb0 = BufferPool.newPacket()

                .appendShortLE(266).appendShortLE(20200)

                .appendIntLE(i).appendIntLE(j).appendPrefixedAscii(s).appendIntLE(flag ? 1 : 0).appendIntLE(data.length)

                .append2(data);

        // the payload is padded to a multiple of 8 bytes before it is encrypted
        while ((pb0.size & 7) != 0) {

            pb0.appendByte(0);
        }

        // The key is a digest of the account. sendMessageOk() decrypts replies with the same
        // digest, so both must change together.
        PacketBuffer pb2 = encodeRecord(0x1024, BufferPool.newPacket().appendPrefixed(pb0.appendAlignedFrom(buildSize())));

        return acceptPacket(Lists.pack(pb2, AppCommands.boxInteger(17), x1));
    }

    /**
     * Only result 1 is handled. The first int is dropped and the buffer resized to zero before
     * decrypting, then one more int is dropped before the body goes to the session.
     */
    public final void sendMessageOk(int i, Object[] obj, PacketBuffer pb) {

        if (i == 1) {

            pb.readInt();

            pb.ensureCapacity(0);

            pb.appendBitsFrom(buildSize());

            pb.readInt();

            ProtocolSession session = (ProtocolSession) obj[2];
            session.receive(pb);
        }
    }

    public final PacketBuffer buildSave(boolean flag) {

        Images.flush();

        // flag selects whether the name is sent as a digest or as raw bytes.
        PacketBuffer nameData = BufferPool.newPacket().appendStringRaw(getCapitalizedName());

        boolean pushSubscription = Registry.isTrue(105);

        PacketBuffer pb0 = BufferPool.newPacket()

                .appendPrefixedAscii(name)

                .appendPrefixed(flag ? nameData.resetTo16() : nameData)

                .appendIntLE(pushSubscription ? -1 : 22)

                .appendPrefixedAscii(pushSubscription ? null : buildVersion())

                .appendVarInt(1704827)

                .appendPrefixedAscii(buildFooter())

                .appendIfNotNull(buildSyncPacket());

        return encodeRecord(4216, pb0);
    }

    private static String buildVersion() {

        return BufferPool.newPacket().appendVarInt(1640005).appendIntCode(2229598).takeString();
    }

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
     * Packs three version parts one byte each; for example 1.2.3 gives (1 << 16) + (2 << 8) + 3 =
     * 66051. Each part must stay below 256 or it spills into the next one.
     */
    private static int computeVersionCode() {

        return (RecordStore2.getVersionPart(0) << 16) + (RecordStore2.getVersionPart(1) << 8)
                + RecordStore2.getVersionPart(2);
    }

    public final PacketBuffer buildSyncPacket() {

        PacketBuffer pb = BufferPool.newPacket()

                .appendUnsignedShort(0x203)

                .appendIntLE(Lists.parseInt((Object) Lists.trim(Registry.getString(222))))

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

                .appendPrefixedAscii(RecordStore2.getKey())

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

        // The version-change tag is sent only on the first sync after the stored code differs. The
        // new code is then saved, so later syncs leave it out.
        if (Registry.getInt(298) != (versionCode = computeVersionCode())) {

            pb.appendUnsignedShort(0x28c).appendIntLE(1);

            Registry.setInt(298, versionCode);
        }

        for (int i = Codec.count(); --i >= 0;) {

            ContactList list = Codec.getNode(i);

            // Sync packets of the other lists are nested as blocks. ClientSession instances are
            // skipped so that none is nested into another.
            if (!(list instanceof ClientSession)) {

                pb.appendUnsignedShort(0x330).appendPrefixed(list.buildSyncPacket());
            }
        }

        Registry.saveAll(true);

        return pb;
    }

    /**
     * Parses a message made of "key:value" header lines, an empty line and a body.
     */
    private final void handleSettings(PacketBuffer pb) {

        tryWrite(buildStatusLine(pb.readInt(), pb.readInt()));

        try {

            try {

                // Only the first message is handled without entering the section, yet
                // releaseLock(1) in the finally block runs every time, including after the early
                // return below.
                if (0 != messageCount++) {
                    Dispatcher.acquireLock(1);
                }

                Hashtable hashtable = new Hashtable();
                String s = null;
                boolean inValue = false;

                String text = Lists.removeChar(pb.readCharString(), '\r');

                StringBuffer buffer = BufferPool.acquireStringBuffer();

                int l = text.length();

                int pos;

                for (pos = 0; pos < l; pos++) {

                    char c = text.charAt(pos);

                    if (inValue) {

                        if (c == '\n') {

                            hashtable.put(s, BufferPool.finishString(buffer, false));
                            inValue = false;

                        } else {
                            buffer.append(c);
                        }

                        continue;
                    }

                    // A newline with nothing collected ends the header block; pos stays on that
                    // newline for the body cut below.
                    if (c == '\n' && buffer.length() == 0) {
                        break;
                    }

                    if (c == ':') {
                        s = BufferPool.finishString(buffer, false);
                        inValue = true;
                        pos++;
                        continue;
                    }

                    buffer.append(c);
                }

                BufferPool.buildNameString(buffer);

                int j = -1;
                String numberText = (String) hashtable.get(Registry.getString(1377780));

                if (numberText != null) {
                    j = Integer.parseInt(numberText);
                }

                String decoded;
                if (j < 0) {
                    decoded = null;
                } else {
                    decoded = AppCommands.decodeBase64(TileLoader.substringOfObject(hashtable.get(Registry.getString(462228)), 13)).takeString();
                }

                String s2 = (String) hashtable.get(Registry.getString(394734));

                // Flags are hexadecimal. A missing header makes the parse throw, and the catch
                // below then drops the whole message.
                int flags = Integer.parseInt((String) hashtable.get(Registry.getString(787977)), 16);
                long timestamp

                        = Lists.parseLong((String) hashtable.get(Registry.getString(263658)));

                int encoding = 1;

                String body;

                // Without 0x80 the body is the rest of the text; it is kept raw with encoding 0
                // when any bit of 0x200008 is set, and decoded otherwise. With 0x80 the body is
                // cut out of the text between two markers.
                if (0 == (flags & 0x80)) {

                    String raw = TileLoader.tailIntern(text, pos);

                    if (0 == (flags & 0x200008)) {
                        body = AppCommands.decodeBase64(raw).takeString();
                    } else {
                        body = raw;
                        encoding = 0;
                    }

                } else {

                    int i = Registry.indexOfLong(text, 57408234938722L);

                    body = AppCommands.decodeBase64(TileLoader.substringRange(text, i + 6,
                            text.indexOf(Registry.getString(132584), i))).takeString();
                }

                // Only j of -1, 0, 2, 4 or 5 is passed on; all other values drop the message after
                // the status line has already been sent.
                if (j != -1 && (j < 0 || j > 5 || j == 1 || j == 3)) {
                    return;
                }

                // Forwarded flags always have 4 and 0x80 set.
                PacketBuffer pb0 = BufferPool.newPacket().appendIntLE(0).appendIntLE(flags | 4 | 0x80)

                        .appendPrefixedAscii((String) hashtable.get(Registry.getString(266114))).appendTaggedString(body, encoding)
                        .appendIntLE(0)

                        .appendIntLE(0).appendIntLE(j).appendPrefixedUtf16(decoded).appendPrefixedAscii(s2);

                GpsTracker.handleReply(this, pb0, timestamp);

            } catch (Throwable throwable) {
            }

        } finally {
            Dispatcher.releaseLock(1);
        }
    }

    private final PacketBuffer buildStatusLine(int i, int j) {

        PacketBuffer pb0 = BufferPool.newPacket().appendIntLE(i).appendIntLE(j);

        return encodeRecord(4126, pb0);
    }

    private final PacketBuffer buildPosition(MenuGroup group, String s) {

        PacketBuffer pb0 = BufferPool.newPacket().appendIntLE(group.parentId).appendIntLE(group.count).appendIntLE(0)
                .appendPrefixedUtf16(s).appendPrefixedUtf16(s).appendIntLE(0);

        PacketBuffer pb2 = encodeRecord(0x101b, pb0);

        return acceptPacket(Lists.pack(pb2, AppCommands.boxInteger(1), group, s));
    }

    public static void dispatchReply(int i, Object[] obj) {

        if (i == 0) {

            Task3 _taskTarget = (MenuGroup) obj[2];

            Object targetObject = obj[3];

            Dispatcher.doNothing();
            _taskTarget.rename((String) (targetObject));

        } else {
            TileLoader.sendPut(obj, i);
        }
    }

    private final PacketBuffer buildReplace(AsHolder asholder, String s, String s1) {

        PacketBuffer pb0 = BufferPool.newPacket()

                .appendIntLE(asholder.kindCode)
                .appendIntLE(asholder.flags)
                .appendIntLE(asholder.groupId)
                .appendPrefixedAscii(asholder.id)
                .appendPrefixedUtf16(s)
                .appendPrefixedAscii(s1);

        PacketBuffer pb2 = encodeRecord(0x101b, pb0);

        return acceptPacket(Lists.pack(pb2, AppCommands.boxInteger(0), asholder, s, s1));
    }

    public static void dispatchRename(int i, Object[] obj) {

        if (i == 0) {

            AsHolder targetAsHolder = (AsHolder) obj[2];

            Object _lock = obj[3];

            Dispatcher.doNothing();
            String s = (String) _lock;

            Object obj2 = obj[4];
            Dispatcher.doNothing();
            targetAsHolder.applyRename(s, (String) obj2);

        } else {
            TileLoader.sendPut(obj, i);
        }
    }

    private final PacketBuffer buildNotify(AsHolder asholder, int i) {

        PacketBuffer pb = BufferPool.newPacket()

                .appendIntLE(asholder.kindCode)
                .appendIntLE(i)
                .appendIntLE(asholder.groupId)
                .appendPrefixedAscii(asholder.id)
                .appendPrefixedUtf16(asholder.getName())
                .appendPrefixedAscii(asholder.extra);

        PacketBuffer pb2 = encodeRecord(0x101b, pb);

        return acceptPacket(Lists.pack(pb2, AppCommands.boxInteger(11), asholder,
                AppCommands.boxInteger(i)));
    }

    public static final void dispatchSetSize(int i, Object[] obj) {

        if (i == 0) {

            AsHolder entry = (AsHolder) obj[2];

            Object o8 = obj[3];
            Dispatcher.doNothing();
            entry.flags = (Integer) o8;

        } else {
            TileLoader.sendPut(obj, i);
        }
    }

    private final PacketBuffer buildTouch(AsHolder asholder) {

        PacketBuffer pb = BufferPool.newPacket()

                .appendIntLE(asholder.kindCode)
                .appendIntLE(asholder.flags | 1)
                .appendIntLE(asholder.groupId)
                .appendPrefixedAscii(asholder.id)
                .appendPrefixedUtf16(asholder.getName())
                .appendPrefixedAscii(asholder.extra);

        PacketBuffer pb2 = encodeRecord(0x101b, pb);

        return acceptPacket(Lists.pack(pb2, AppCommands.boxInteger(2), asholder));
    }

    public final void dispatchRemove(int i, Object[] obj) {

        if (i == 0) {
            removeContact((AsHolder) obj[2]);
        } else {
            TileLoader.sendDelete(obj, i);
        }
    }

    private final PacketBuffer buildSetNumber(MenuGroup group) {

        String title;

        PacketBuffer pb = BufferPool.newPacket()

                .appendIntLE(group.parentId)
                .appendIntLE(group.count | 1)
                .appendIntLE(0)
                .appendPrefixedUtf16(title = group.title)
                .appendPrefixedUtf16(title).appendIntLE(0);

        PacketBuffer pb2 = encodeRecord(0x101b, pb);

        return acceptPacket(Lists.pack(pb2, AppCommands.boxInteger(3), group));
    }

    /**
     * Groups on a page after the removed group's page, stored in the top byte of flags, move down
     * by one page. For example, with page 3 removed, page 5 becomes 4.
     */
    public final void dispatchMove(int i, Object[] obj) {

        if (i == 0) {

            MenuGroup removed = (MenuGroup) obj[2];

            int grpPage = removed.count >> 24;

            for (int v = groups.size(); --v >= 0;) {

                MenuGroup group = (MenuGroup) getGroup(v);

                if (group.count >> 24 > grpPage) {
                    group.count -= 0x1000000;
                }
            }

            removeGroup(removed);

        } else {
            TileLoader.sendDelete(obj, i);
        }
    }

    private final void handleRemove(PacketBuffer pb) {

        int code = pb.readInt();

        String detail = pb.readStringWithDefault((String) null);

        String location = pb.readStringWithDefault((String) null);

        handleFlagText(code, detail, location);
    }

    private final void handleFlagText(int i, String s, String s1) {

        boolean flag1 = Registry.isTrue(91);
        boolean flag = Registry.isTrue(90);

        Dispatcher.doNothing();

        Dispatcher.doNothing();

        if (flag || flag1) {

            if (s != null) {

                // 60 is the character '<'. Texts longer than 30 characters are cut before the last
                // one that is not at index 0 or 1.
                int j = s.lastIndexOf(60);

                if (s.length() > 30 && j > 1) {
                    s = TileLoader.headIntern(s, j - 1);
                }

                Dispatcher.applyMenuCode(0);
            }

            StringBuffer stringbuffer;

            // The notice is skipped only on platform 10 while the registry reports active.
            if (flag1 && (Codec.platform() != 10 || !Registry.isActive())) {

                stringbuffer = BufferPool.acquireStringBuffer();

                if (s1 == null || s == null) {

                    if (i > 0) {

                        TileLoader.queueItemStr(this, BufferPool.buildNameString(stringbuffer
                                .append(Registry.getString(491)).append(i)
                                .append(Registry.getString(492 + Lists.pluralIndex(i)))
                                .append('\n').append(Registry.getString(489))));
                    }

                } else {

                    String s2;

                    if (i > 0) {

                        s2 = (new StringBuffer()).append(Registry.getString(491)).append(i)
                                .append(Registry.getString(492 + Lists.pluralIndex(i))).append('\n')
                                .toString();
                    } else {
                        s2 = Registry.getAppName();
                    }

                    TileLoader.queueItemStr(this, BufferPool.buildNameString(stringbuffer.append(Registry.getString(490))
                            .append(s).append(' ')
                            .append('"').append(s1).append('"').append('.').append('\n')
                            .append((new StringBuffer()).append(s2)
                            .append(Registry.getString(489)).toString()))

                    );
                }
            }

            // Notifies only when there is something to report: a positive count, or both texts
            // present.
            if (flag && (i > 0 || s1 != null && s != null)) {
                AppCommands.notifyChanged(this);
            }
        }
    }

    public final String buildHostString() {

        String s = this.name;

        return BufferPool.newPacket().appendStringRaw(s).appendBuffer(BufferPool.newPacket().appendVarInt(591420))
                .toHexString();
    }

    public final String buildPacketString(PacketBuffer pb) {

        String s = this.account;

        return BufferPool.newPacket().appendStringRaw(s).appendBuffer(pb).toHexString();
    }

    /**
     * Changes level by exactly one in either direction; buildPacketQuery() shows the value.
     */
    public final void setUpdateFlag(boolean flag) {

        level += 1 * (flag ? 1 : -1);
    }

    public final int updateIdentity(String s, String s1) {

        int code;
        if ((code = super.updateIdentity(s, s1)) == 0) {

            setName((String) null);
            dirty = true;
            Registry.setInt(1413, 1);
        }

        return code;
    }
}
