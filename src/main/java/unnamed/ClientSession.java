package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ClientSession extends ContactList implements Listener {

    private String name2;

    private ByteStreamBridge reader;

    private String label;

    public boolean flagged;

    public Vector entries;

    public boolean dirty;

    private String signature;

    public SyncRecord status;

    public boolean active;

    private KeyedPairCache throttle;

    private Vector pendingOps;

    private int level;

    public ClientSession(int i, String s, String s1) {

        super(i, s, s1);

        result = 0;

        remoteId = 1;

        MenuGroup group = new MenuGroup(this, -1, 102, Registry.text(1041));
        group.open = true;
        defaultGroup = group;

        status = new SyncRecord();

        active = true;

        throttle = new KeyedPairCache();

        pendingOps = ByteStreamBridge.acquireVector();
    }

    public static final ClientSession pageAt(Vector v, int i) {

        return (ClientSession) v.elementAt(i);
    }

    public final int getAttributes() {

        return 0;
    }

    /**
     * Wraps a payload in the packet header: magic, version, sequence id, type and payload length.
     */
    public final PacketBuffer encodeRecord(int i, PacketBuffer pb) {

        // Header layout is five ints (two fixed constants, a per-session sequence id from
        // nextId(), the record type i and the payload length), padded to 24 bytes, then the
        // payload. A null payload is sent as header only with length 0.
        return ByteStreamBridge.newPacket().writeInt(0xdeadbeef).writeInt(0x10016).writeInt(nextId()).writeInt(i)
                .writeInt(pb != null ? pb.size : 0).align(24).append(pb);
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
        group.open = true;
        defaultGroup = group;

        parseStream(pb.readPacket());

        status = new SyncRecord();

        active = true;

        throttle = new KeyedPairCache();

        pendingOps = ByteStreamBridge.acquireVector();
    }

    /**
     * flag1 selects whether the board stream is stored; when false a zero int stands in its place.
     * flag is passed to buildStream() and decides whether it writes any content.
     */
    public final ContactList writeList(PacketBuffer q, boolean flag, boolean flag1) {

        super.writeList(q, flag, flag1);

        if (flag1) {

            q.writeBlock(buildStream(flag));
        } else {
            q.writeInt(0);
        }

        return this;
    }

    public final void writeExtra(PacketBuffer q) {

        // Always writes format 13, which carries the full status record. readExtra() still accepts
        // the older format 12.
        q.writeInt(13).writeInt(version).writeInt(updateStamp).writeInt(contactCount);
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

        PacketBuffer pb = ByteStreamBridge.newPacket();

        if (flag) {

            try {

                int i = MathUtil.sizeOf(entries);

                if (signature != null && i >= 3) {

                    pb.resize(5120 << 2);
                    // 0x1234 and 0x5432 bracket the stream. parseStream() checks both and discards
                    // everything if either is missing.
                    pb.writeShort(0x1234);
                    pb.writeUtf(signature);
                    pb.writeInt(0);
                    // The count is one less than the list size because the board returned by
                    // findRecordById(-1) is skipped in the loop below. This assumes exactly one
                    // such board is present.
                    pb.writeInt(i - 1);

                    for (int j = 0; j < i; j++) {

                        Board board = (Board) entries.elementAt(j);
                        if (board != findRecordById(-1)) {
                            board.write(pb);
                        }
                    }

                    pb.writeShort(0x5432);
                } else {
                    throw new Throwable();
                }

            } catch (Throwable throwable) {
                pb.release();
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

                if (pb.peekShort(0) != 0x1234) {
                    throw new RuntimeException();
                }

                pb.skipShort();
                signature = pb.readText((String) null);
                pb.readString();
                entries = ByteStreamBridge.acquireVector();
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

    public final Query createQuery() {

        return Query.of(getTitle()).icon(computeModeCode()).subtitle(getStatusText()).target(this);
    }

    public final AsHolder findEntry(String s) {

        Dispatcher.ensureReady();

        return (AsHolder) getContact((Object) s);
    }

    public final String getName3() {

        String s = name2;

        Dispatcher.ensureReady();

        return name2;
    }

    public final void setName(String s) {

        Dispatcher.ensureReady();

        name2 = s;
    }

    public final String getLabel2() {

        String s = label;

        Dispatcher.ensureReady();

        return label;
    }

    private final void setLabel(String s) {

        Dispatcher.ensureReady();

        label = s;
    }

    public final MenuGroup newIgnoreGroup() {

        return new MenuGroup(this, -1, 101, Registry.text(1042));
    }

    public final MenuGroup newHiddenGroup() {

        return new MenuGroup(this, -1, 104, Registry.text(1044));
    }

    public final MenuGroup newPendingGroup() {

        return new MenuGroup(this, -1, 103, Registry.text(1043));
    }

    public final MenuGroup newNotInListGroup() {

        return new MenuGroup(this, -1, 105, Registry.text(1045));
    }

    public final MenuGroup getRoot() {

        return (MenuGroup) groups.elementAt(0);
    }

    private int computeModeCode() {

        // A step count from 1 to 99 overrides the result-based code with 153. Zero and 100 or more
        // fall through to the switch.
        if (stepCount > 0 && stepCount < 100) {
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

        resetTask();
        deadline = 0L;
        timeout = 0L;
        refreshContacts();
        pending.removeAllElements();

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
                outBuffer.release();
                reader = null;
                sequence = 0;
                break;

            case 1:
                sequence = 20;
                serial = 0;
                pendingTask = new RequestTask(1115029);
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

                    Task.process(this, available);
                    sequence = 60;

                    StringBuffer buffer = ByteStreamBridge.acquireStringBuffer();

                    // Only bytes accepted by MathUtil.isAllowedChar() go into the text of the next
                    // request; all others are dropped.
                    while (available-- > 0) {
                        char c;
                        if (MathUtil.isAllowedChar(c = (char) outBuffer.readByte())) {
                            buffer.append(c);
                        }
                    }

                    // The finished task is marked state 3 before it is replaced.
                    pendingTask.state = 3;
                    pendingTask = new RequestTask(ByteStreamBridge.bufferToString(buffer));
                    state = 4;
                    Cache.dirty = true;
                }
                break;
            }

            case 4:
                if (pendingTask.getState() == 2) {
                    sequence = 80;
                    sendRequest(buildStatus());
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

                Task.handle(this, pb);

                // Each message starts with a 64-bit header: a 12-bit type, an 8-bit value j that
                // some handlers receive, and 44 bits that are skipped. The body follows.
                int i = pb.readBits(12);
                int j = pb.readBits(8);

                pb.skipBits(44);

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

                        GpsTracker.handleEvent(this, pb, 0L);
                        break;
                    }

                    case 0x100f: {

                        handleDisplay(pb);
                        break;
                    }

                    case 0x1012: {

                        Task.handle(this, pb, j);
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

                        Task.handle(this, pb, j);
                        break;
                    }

                    case 0x101c: {

                        Task.handle(this, pb, j);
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

                        Task.handle(this, pb, j);
                        break;
                    }

                    case 0x1028: {

                        Task.handle(this, pb, j);
                        break;
                    }

                    case 0x1037: {

                        ByteStreamBridge.readMessageList(this, pb);
                        break;
                    }

                    case 0x1040: {

                        Task.handle(this, pb, j);
                        break;
                    }

                    case 0x1043: {

                        Dispatcher.dispatchEntry(this, pb, j);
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
                pb.release();
                Cache.modified = true;
            }

            // Reached only after the message queue is drained. A session with a nonzero result
            // whose task has fallen back to state 0 is reset and its status recomputed.
            if (pb == null && result != 0 && pendingTask != null && pendingTask.getState() == 0) {

                resetTask();
                result = getStatusCode();
            }

            // A deadline is armed only by scheduleTimeout(). Once it passes, a header-only record
            // is sent on every pass, because deadline is not advanced here.
            if (timeout > 0L && Dispatcher.isPast(deadline)) {
                sendPacket(buildAuthPacket());
            }

            checkTimeouts();
        }
    }

    private final PacketBuffer nextMessage() {

        // When initSession() has installed a reader, input goes through it; otherwise packets come
        // straight from outBuffer.
        if (reader != null) {
            return reader.attach(outBuffer).takeInput();
        } else {
            return outBuffer.nextPacket();
        }
    }

    private final void transmitPending() {

        pendingTask.pump(outBuffer);
    }

    /**
     * Returns null when not connected, so callers send nothing. Otherwise the first element of the
     * packed arguments is replaced by an 8-bit value read from the packet and the arguments are
     * queued in pending for the reply.
     */
    public final PacketBuffer acceptPacket(Object obj) {

        if (isReady()) {

            Object[] args = (Object[]) obj;

            PacketBuffer pb = (PacketBuffer) args[0];
            args[0] = AppCommands.boxInteger(pb.readBits(8));

            pending.addElement(obj);

            return pb;

        } else {

            return null;
        }
    }

    public final AsHolder lookupEntry(String s) {

        Dispatcher.ensureReady();

        return searchEntries(s);
    }

    public final AsHolder searchEntries(String s) {

        Dispatcher.ensureReady();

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
        long value = timeout = MathUtil.pickInterval(interval, canRetry ? 25 : 45) * 1000;

        deadline = System.currentTimeMillis() + value;

        if (Registry.isSet(297)) {
            sendRequest(buildPing());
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
                return TileLoader.format(Registry.text(1229), remoteId >> 8);

        }

        return Registry.text(index);
    }

    private final String buildModeLabel() {

        switch (remoteId) {

            case 1:
                return Registry.text(639);

            case 2:
                return Registry.text(641);

            case 3:
                return Registry.text(639);

            case 260:
                return Registry.text(640);

            case 516:
                return Registry.text(642);

            default:
                break;
        }

        // Unlisted modes pick their text by high byte. For example, remoteId 1028 gives index 151
        // + 4 = 155.
        return Registry.text(151 + (remoteId >> 8));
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
            return sendPacket(buildPrompt(this.remoteId & 7, buildModeKey(), buildModeLabel()));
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

        PacketBuffer pb = GpsTracker.checkRename(this, (AsHolder) entry, s, j);

        return sendPacket(pb);
    }

    public final void sendPair(String s, String s1) {

        Dispatcher.ensureReady();

        Dispatcher.ensureReady();

        Storage.put(name, account, s, MathUtil.normalize(s1));
    }

    public final int sendBatch(String s, boolean flag, Vector vector) {

        PacketBuffer pb = TileLoader.buildBatch(this, s, flag, vector);

        return sendPacket(pb);
    }

    public final int sendWithArgs(AsHolder asholder, Vector vector) {

        return sendPacket(GpsTracker.sendWithArgs(this, asholder, vector));
    }

    public final int sendEntry(AsHolder asholder) {

        return sendPacket(GpsTracker.sendEntry(this, asholder));
    }

    public final int sendTimed(String s, boolean flag, long j) {

        if (!isReady()) {
            return 303;
        }

        TileLoader.markCode(508);

        int code = flag ? 5 : 20;

        return sendPacket(buildSend(code, s, j));
    }

    private int sendWithStatus(int kind, String[] str, SyncRecord sr) {

        if (sr.isValid() && !sr.hidden) {
            sendPacket(buildPair(kind, str, sr.values()));
        }

        return 0;
    }

    private int sendStrings(String[] str, String kind) {

        PacketBuffer pb = buildList(str, kind);

        return sendPacket(pb);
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
                sendWithStatus(1, Registry.blankFields, status);
            } else if (mode == 2) {
                sendWithStatus(0, Registry.blankFields, status);
            } else if (mode == 3) {
                sendWithStatus(0, status.fields, status);
            }
        }
    }

    public final void sendDescription() {

        PacketBuffer pb = buildRemove(status.describe().toString());

        sendPacket(pb);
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
                sendStrings(status.fields, Registry.text(590811));
            }

            sendWithStatus(1, Registry.blankFields, status);
        }
    }

    public final void deactivate() {

        int j = status.mode;

        status.mode = 2;

        if (isReady()) {

            if (j == 3) {
                sendStrings(status.fields, Registry.text(590811));
            }

            sendWithStatus(0, Registry.blankFields, status);
        }
    }

    public final void pause() {

        int j = status.mode;

        status.mode = 4;

        if (isReady()) {
            if (j == 3) {
                sendStrings(status.fields, Registry.text(590811));
            }

            sendStrings(Registry.blankFields, Registry.text(590811));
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
                sendStrings(status.oldFields, Registry.text(590811));
            } else if (j == 1 || j == 2) {
                sendStrings(Registry.blankFields, Registry.text(590811));
            }

            sendWithStatus(0, status.fields, status);
        }
    }

    /**
     * Publishes the current position once it has moved far enough since the last update.
     */
    private final void checkTimeouts() {

        if (Registry.isSet(285)) {

            Job2 job = Images.job;

            long l;

            // A position fix older than 20 s drops the cached job. A newer one is published only
            // when the last publish is over 30 s old and the position has moved more than 310
            // units.
            if ((l = System.currentTimeMillis()) - Canvas2.time < 20000L) {

                if (l - status.time > 30000L
                        && Canvas2.distance(status.lat, status.lon, Canvas2.lat, Canvas2.lon) > 310L) {

                    // A job less than 60 s old is used directly. Otherwise a new lookup starts
                    // unless one is already running.
                    if (job != null && l - Images.jobTime < 60000L) {

                        updateRecords(Canvas2.latitudeText(), Canvas2.longitudeText(),
                                TileLoader.clean(String.valueOf(job.cellId)),
                                TileLoader.clean(String.valueOf(job.areaCode)));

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

        sendAll(pb.readString(), pb.readList());
    }

    public final void sendAll(String s, Vector vector) {

        Dispatcher.ensureReady();

        Dispatcher.checkThread();

        for (int i = 0; i < vector.size(); i++) {

            PacketBuffer pb;

            (pb = (PacketBuffer) vector.elementAt(i)).readInt();

            if (TileLoader.matches(590811, pb.readString())) {
                applyValues(s, SyncRecord.readFields(pb));
            }
        }

        ByteStreamBridge.releaseVector(vector);
    }

    private final void applyValues(String s, String[] values) {

        Dispatcher.ensureReady();

        Dispatcher.checkSession();

        AsHolder asholder;

        if ((asholder = findEntry(s)) != null) {
            asholder.setFields(values);
        }
    }

    private final void handleUpdate(PacketBuffer pb) {

        handleChange(pb.readString(), pb.readString());
    }

    private final void handleChange(String s, String s1) {

        Dispatcher.ensureReady();

        Dispatcher.ensureReady();

        if (TileLoader.matches(525197, s)) {

            sendText(s1);

            refreshStatus();
        }
    }

    private final void sendText(String s) {

        Dispatcher.ensureReady();

        status.apply(new MarkupParser(s).parse());
    }

    public final void updateRecord(String s, String s1) {

        Dispatcher.ensureReady();

        Dispatcher.ensureReady();

        try {

            SyncRecord syncrecord = this.status;
            String s2 = Registry.text(525086);
            String s3 = Registry.emptyString();
            syncrecord.update(s1, s, s2, s3, s3, s3, s3, s3);

        } catch (Throwable throwable) {

            // A failed update clears the record instead of leaving part of the fields changed.
            this.status.clear();
        }

        // Reset to -1 after every update, successful or not, so the next mapping recomputes.
        throttle.cached = -1;
    }

    public final void updateRecords(String s, String s1, String s2, String s3) {

        Dispatcher.ensureReady();

        Dispatcher.ensureReady();

        Dispatcher.ensureReady();

        Dispatcher.ensureReady();

        try {

            SyncRecord syncrecord = this.status;
            String s4 = Registry.text(590630);
            String s5 = Registry.emptyString();
            syncrecord.update(s1, s, s4, s5, s5, s5, s2, s3);

        } catch (Throwable throwable) {

            this.status.clear();
        }

        throttle.cached = -1;
    }

    public final void markHidden() {

        status.hidden = true;
    }

    public final void setLabelText(String s) {

        Dispatcher.ensureReady();

        status.note = s;
    }

    public final void logEvent(Job2 j) {

        Dispatcher.checkLocked();

        try {

            SyncRecord syncrecord = this.status;
            String s = Images.formatLongitude(j.longitude);
            String s1 = Images.formatLatitude(j.latitude);
            String s2 = Registry.text(590630);
            String s3 = j.description();
            String s4 = Registry.emptyString();
            syncrecord.update(s, s1, s2, s3, s4, s4, TileLoader.clean(Integer.toString(j.areaCode)),
                    TileLoader.clean(Integer.toString(j.cellId)));

        } catch (Throwable throwable) {

            this.status.clear();
        }

        throttle.cached = -1;
    }

    public final int queueCommand(AsHolder asholder) {

        Dispatcher.checkBusy();

        return sendPacket(buildClose(asholder));
    }

    public final int checkMoveToGroup(Task3 group, String s) {

        Dispatcher.ensureReady();

        Dispatcher.checkBusy();

        int code;

        if (0 != (code = super.checkMoveToGroup(group, s))) {
            return code;
        } else {
            return sendPacket(buildPosition((MenuGroup) group, s));
        }
    }

    public final int validateName(String s) {

        Dispatcher.ensureReady();

        int code;

        if (0 != (code = super.validateName(s))) {
            return code;
        } else {
            return sendPacket(TileLoader.buildSimple(this, s));
        }
    }

    public final int checkGroupRemove(Task3 group) {

        Dispatcher.checkBusy();

        int code;

        if (0 != (code = super.checkGroupRemove(group))) {
            return code;
        } else {
            return sendPacket(buildSetNumber((MenuGroup) group));
        }
    }

    public final int checkRemoveContact(HistoryEntry entry) {

        Dispatcher.checkBusy();

        int code;

        if (0 != (code = super.checkRemoveContact(entry))) {
            return code;
        } else if (entry.isTemporary()) {
            return removeContact(entry);
        } else {
            return sendPacket(buildTouch((AsHolder) entry));
        }
    }

    public final int checkContact(HistoryEntry entry) {

        String s = ((AsHolder) entry).id;

        return checkRecordName(s);
    }

    public final int checkRecordName(String s) {

        Dispatcher.ensureReady();

        PacketBuffer pb = buildSlot(s, 7);

        return sendPacket(pb);
    }

    public final int checkRecord(AsHolder asholder, String s, String s1) {

        Dispatcher.ensureReady();

        Dispatcher.ensureReady();

        if (!isReady()) {
            return 303;
        }

        String s2 = Registry.text(264180);

        asholder.addEvent(1, ByteStreamBridge.bufferToString(MathUtil.appendDelimiter(
                ByteStreamBridge.acquireStringBuffer().append(s2).append(MathUtil.escape(s1))).append(s)), 0L, 0L);

        PacketBuffer pb = buildSendEntry(asholder, s, s1);

        return sendPacket(pb);
    }

    public final int setNumber(Object obj) {

        Dispatcher.checkBusy();

        PacketBuffer pb = buildArray((String[]) obj);

        return sendPacket(pb);
    }

    /**
     * Returns 303 when not connected, 703 for an empty title, 704 for no names, and 498 when any
     * existing contact already matches any given name. Otherwise it sends the create record.
     */
    public final int createConference(String s, String[] names) {

        if (!isReady()) {
            return 303;
        }

        if (!MathUtil.isNotEmpty(s)) {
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

        PacketBuffer pb = TileLoader.buildPostTo(this, s, names, getRoot());

        return sendPacket(pb);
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
            names[k] = MathUtil.normalizeId((String) obj[k + 1]);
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

        String joined = MathUtil.join(names);

        PacketBuffer pb2 = buildReplace(asholder, s, joined);

        return sendPacket(pb2);
    }

    private final void handleDelete(PacketBuffer pb) {

        String s = pb.readString();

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

        sendPacket(pb);
    }

    public final void sendLookup(String s) {

        sendPacket(buildLookup(s));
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

                if (((MenuGroup) vector.elementAt(j)).id == i) {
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
        if (asholder != null && !asholder.isTemporary()) {

            PacketBuffer pb1 = buildModify(asholder, (MenuGroup) bg);

            sendPacket(pb1);

            // flag adds 0x80000 to the base value: 524300 is 0x8000C, and 12 is 0xC.
            int i = flag ? 524300 : 12;

            PacketBuffer pb3 = GpsTracker.addEntry(this, s, s2, i);

            return sendPacket(pb3);

        } else {

            PacketBuffer pb2 = buildLookup(s);

            sendPacket(pb2);

            PacketBuffer pb = TileLoader.buildRequest(this, 0, s, s1, s2, (MenuGroup) bg, flag);

            return sendPacket(pb);
        }
    }

    public final int checkContactUpdate(HistoryEntry entry) {

        AsHolder asholder = (AsHolder) entry;

        if (asholder.isTemporary()) {

            PacketBuffer pb = TileLoader.buildRequest(this, 48, asholder.id, asholder.nick, Registry.emptyString(),
                    getRoot(), false);

            return sendPacket(pb);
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
        return sendPacket(pb1);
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

        return sendPacket(pb);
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

        return sendPacket(pb);
    }

    public final int checkContactAdd(HistoryEntry entry) {

        int code;

        if (0 != (code = super.checkContactAdd(entry))) {
            return code;
        }

        PacketBuffer pb = buildFlushEntry((AsHolder) entry);
        code = sendPacket(pb);
        return code;
    }

    public final int checkMove(HistoryEntry entry, Task3 bg, Task3 bg1) {

        int code;

        if (0 != (code = super.checkMove(entry, bg, bg1))) {
            return code;
        }

        PacketBuffer pb = buildModify((AsHolder) entry, (MenuGroup) bg1);

        return sendPacket(pb);
    }

    public final int endLoad() {

        int code;

        if (0 != (code = super.endLoad())) {
            return code;
        }

        sendPacket(buildFlush());

        resetTask();

        result = getStatusCode();

        return 0;
    }

    private final String resolveName(String s) {

        Dispatcher.ensureReady();

        AsHolder asholder;

        if ((asholder = findEntry(s)) != null) {
            return asholder.getDisplayName();
        } else {
            return s;
        }
    }

    private final StringBuffer buildHeader(String s) {

        Dispatcher.ensureReady();

        String s1 = resolveName(s);

        return MathUtil.appendSeparator(ByteStreamBridge.acquireStringBuffer().append(s1), true).append('\n');
    }

    public final void storeRecord(String s, String s1, String s2, String s3, long j) {

        Dispatcher.ensureReady();

        Dispatcher.ensureReady();

        Dispatcher.ensureReady();

        Dispatcher.ensureReady();

        AsHolder asholder = findEntry(s);

        if (null == asholder) {
            asholder = createEntry(s, s2);
        }

        contactCount++;

        StringBuffer stringbuffer = buildHeader(s3).append(s1);

        asholder.addMessage(j, stringbuffer);
    }

    /**
     * Unlike storeRecord(), an unknown sender is ignored instead of being created. The names list
     * is resolved to display names, and the separator flag is false for the last name.
     */
    public final void storeRecordBytes(String s, String s1, String s2, PacketBuffer pb, long j) {

        Dispatcher.ensureReady();

        Dispatcher.ensureReady();

        Dispatcher.ensureReady();

        Dispatcher.ensureReady();

        AsHolder asholder;

        if (null == (asholder = findEntry(s))) {
            return;
        }

        contactCount++;

        StringBuffer stringbuffer = buildHeader(s2).append(s1);

        pb.readInt();

        for (int i = pb.readInt(); --i >= 0;) {

            String s3 = pb.readString();

            s3 = resolveName(s3);

            MathUtil.appendSeparator(stringbuffer.append(s3), i != 0);
        }

        asholder.addMessage(j, stringbuffer);
    }

    private final AsHolder createEntry(String s, String s1) {

        Dispatcher.ensureReady();

        Dispatcher.ensureReady();

        String s2 = Registry.emptyString();

        AsHolder asholder
                = new AsHolder(this, 0, 0x10080, 3, s, s1, 0, 0, s2, s2, s2);

        defaultGroup.addMember((Object) asholder);

        // The creation request goes out only once groups exist; before that the entry is kept
        // locally.
        if (groups.size() > 0) {

            PacketBuffer pb
                    = TileLoader.buildRequest(this, 128, s, s1, s2, getRoot(), false);

            sendPacket(pb);
        }

        return asholder;
    }

    public final void ensureEntry(String s) {

        Dispatcher.ensureReady();

        // The account's own name is never added as an entry.
        if (!TileLoader.matchesName(s, name) && findEntry(s) == null) {
            addEntry(s, 16);
        }
    }

    public final HistoryEntry createContact(String s) {

        return addEntry(s, 13);
    }

    private final HistoryEntry addEntry(String s, int i) {

        Dispatcher.ensureReady();

        String s1 = Registry.emptyString();

        AsHolder asholder = new AsHolder(this, 0, 65536, 3, s, s, 0, 0, s1, s1, s1);

        defaultGroup.addMember((Object) asholder);

        sendPacket(buildSlot(s, i));

        return asholder;
    }

    public final void sendFrame(ContactList x1, int i, int j, String s, boolean flag, byte data[]) {

        PacketBuffer pb = buildFrame(x1, i, j, s, flag, data);

        sendPacket(pb);
    }

    public final void applyUpdate(MessageBuilder message) {

        Dispatcher.checkBusy();

        HistoryEntry entry;

        if (null != (entry = (AsHolder) contacts.get(message.getKey()))) {

            entry.setDisplayName(message.getValue());
        }
    }

    public final void applyUpdateAndNotify(MessageBuilder message) {

        Dispatcher.checkBusy();

        String s;
        HistoryEntry entry;

        if (null != (entry = (AsHolder) contacts.get(s = message.getKey()))) {

            String s1 = message.getValue();

            entry.setDisplayName(s1);

            checkAddContact(s, s1, Registry.text(737), getRoot(), true);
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

    public final Query buildPacketQuery() {

        return Query.grid()
                .target(this).columns(5).cell(5, 0)
                .label(name, 1, 36)
                .newRow().label(MathUtil.formatNumber(level), 1, 36).cell(5, 0)
                .cell(1, 34)
                .span(32, 33)
                .build();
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
            entries = ByteStreamBridge.acquireVector();
        }

        loadEntries(Canvas2.getItem(obj, 8));

        level = Canvas2.getIntAt(obj, 7);
        signature = Canvas2.getStringAt(obj, 2);

        ensureTerminator(flag);
    }

    private final void loadEntries(Object obj) {

        for (int i = 0; i < ((Vector) obj).size(); i++) {

            Object obj1 = Canvas2.getItem(obj, i);
            Board board;

            // Boards are merged by id: a known id updates the board in place, and a new id is
            // appended.
            if ((board = findRecordById(Canvas2.getIntAt(obj1, 0))) == null) {
                entries.addElement(new Board(obj1));
            } else {
                board.update(obj1);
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

                if ((board = (Board) enumeration.nextElement()).id == i) {
                    return board;
                }

            } while (true);
        }

        return null;
    }

    public final boolean containsEntry(String s) {

        Dispatcher.ensureReady();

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

        Dispatcher.ensureReady();

        Dispatcher.checkBusy();

        if (board == findRecordById(-1)) {
            return 3;
        }

        if (board.matches(s)) {

            int i = board.id;
            return 3;

        } else {

            return 3;
        }
    }

    public final Board findRecordByName(String s) {

        Dispatcher.ensureReady();

        Enumeration enumeration = entries.elements();

        do {

            if (!enumeration.hasMoreElements()) {
                break;
            }

            Board board;

            if ((board = (Board) enumeration.nextElement()).matches(s)) {
                return board;
            }

        } while (true);

        return null;
    }

    public final int getFlagCount() {

        return 6;
    }

    /**
     * Requires the active flag together with a valid status. markVisibleOn() clears active, which
     * disables it.
     */
    public final boolean isEnabled() {

        if (active && status != null && status.isValid()) {
            return true;
        }

        return false;

    }

    public final void markVisibleOn() {

        active = false;
    }

    public final void markVisibleOff() {

        active = true;
    }

    public final int getCount() {

        if (status != null) {
            return (int) status.getX();
        } else {
            return 0;
        }
    }

    public final int getIndex() {

        if (status != null) {
            return (int) status.getY();
        } else {
            return 0;
        }
    }

    public final String getLabel() {

        StringBuffer stringbuffer = ByteStreamBridge.acquireStringBuffer();
        String obj = null;
        if (status.hidden) {

            stringbuffer.append(Registry.text(501));

            if (MathUtil.isNotEmpty(obj = status.note)) {
                stringbuffer.append(obj).append('.').append(' ');
            }

            stringbuffer.append(Registry.text(502));

        } else {

            stringbuffer.append(Registry.text(500));

            if (Codec.accounts().size() > 1) {
                stringbuffer.append(' ').append('(').append(name).append(')').append('.').append(' ');
            }

            if (MathUtil.isNotEmpty(obj = status.note)) {
                stringbuffer.append(obj).append('.').append(' ');
            }

            if (MathUtil.isNotEmpty(obj = status.getSummary())) {
                stringbuffer.append(obj).append('.');
            }
        }

        return ByteStreamBridge.bufferToString(stringbuffer);
    }

    public final int getColor() {

        return status.getLevel();
    }

    public final boolean isEnabledFlag() {

        if (status.isValid() && !status.hidden) {
            return true;
        }

        return false;
    }

    public final int mapIndex(int i) {

        return throttle.toIndex(i, this);
    }

    public final int mapBack(int i) {

        return throttle.fromIndex(i, this);
    }

    public final void queueTask(Token token) {

        if (isReady()) {

            token.requestId = serial;

            sendRequest(buildSelect(token.target));

            pendingOps.addElement(token);
        }
    }

    /**
     * Walks backwards so removeElementAt() does not skip the next token. Every token with the
     * request id is handled. Kind 1 opens the contact, kind 2 posts a message, and other kinds are
     * just removed.
     */
    public final void removeOps(int i, String s) {

        Dispatcher.ensureReady();

        int j = pendingOps.size();

        while (--j >= 0) {

            Token token = (Token) pendingOps.elementAt(j);

            if (i != token.requestId) {
                continue;
            }

            pendingOps.removeElementAt(j);

            Dispatcher.ensureReady();

            int k;

            if ((k = token.kind) == 1) {

                checkRecordName(s);
                AppCommands.openContact(this, s);

            } else if (k == 2) {

                MessageBuilder msg = MessageBuilder.create(this);

                msg.setText(s);

                Registry.post(1317, msg);

                TileLoader.refresh();
            }
        }
    }

    /**
     * Replaces the first board with the same id. Nothing changes when no board has that id.
     */
    public final void replacePending(Board board) {

        int i = 0;

        Enumeration enumeration = entries.elements();

        do {

            if (!enumeration.hasMoreElements()) {
                break;
            }

            Board board1 = (Board) enumeration.nextElement();

            if (board1.id == board.id) {
                entries.setElementAt(board, i);
                return;
            }

            i++;

        } while (true);
    }

    private final void sendCurrent() {

        PacketBuffer pb = buildSave(true);

        sendRequest(pb);
    }

    private final void handleRequest(PacketBuffer pb) {

        int interval = pb.readInt();

        scheduleTimeout(interval);
    }

    private final void startRunning() {

        sequence = 85;
        startSync();
    }

    private final void initSession() {

        reader = new ByteStreamBridge();
        sendCurrent();
    }

    private final PacketBuffer buildPing() {

        return encodeRecord(4233, ByteStreamBridge.newPacket().writeInt(0));
    }

    private final PacketBuffer buildClose(AsHolder asholder) {

        PacketBuffer pb
                = encodeRecord(0x1008, ByteStreamBridge.newPacket().writeInt(16512).writeString(asholder.id)
                        .writeUtf(Registry.text(503)).writeString(Registry.text(33817572)));

        return acceptPacket(MathUtil.pack(pb, AppCommands.boxInteger(14)));
    }

    private final PacketBuffer buildFlushEntry(AsHolder asholder) {

        return encodeRecord(0x1008, ByteStreamBridge.newPacket().writeInt(1024).writeString(asholder.id).writeInt(0)
                .writeInt(0));
    }

    private final PacketBuffer buildSendEntry(AsHolder asholder, String s, String s1) {

        Dispatcher.ensureReady();

        Dispatcher.ensureReady();

        StringBuffer stringbuffer = ByteStreamBridge.acquireStringBuffer().append('+');

        // A leading '8' is replaced by '7', and '+' is always prepended; for example "8123"
        // becomes "+7123". s1 must not be empty.
        if (s1.charAt(0) == '8') {
            stringbuffer.append('7').append(TileLoader.substringFrom(s1, 1));
        } else {
            stringbuffer.append(s1);
        }

        String number = ByteStreamBridge.bufferToString(stringbuffer);

        PacketBuffer pb0
                = encodeRecord(0x1039, ByteStreamBridge.newPacket().writeInt(0).writeString(number).writeUtf(s));

        return acceptPacket(MathUtil.pack(pb0, AppCommands.boxInteger(6), asholder, s, s1));
    }

    public static void dispatchCallback(int i, Object[] obj) {

        Dispatcher.checkBusy();

        if (i != 1) {
            TileLoader.reportFailure(obj, i);
        }
    }

    private final PacketBuffer buildAuthPacket() {

        return encodeRecord(4102, (PacketBuffer) null);
    }

    private final PacketBuffer buildSend(int i, String s, long j) {

        return encodeRecord(4196, ByteStreamBridge.newPacket().writeInt(i).writeUtf(s).writeLong(j));
    }

    public final PacketBuffer buildStatus() {

        return encodeRecord(4097, ByteStreamBridge.newPacket().writeInt(120));
    }

    private final PacketBuffer buildPrompt(int i, String s, String s1) {

        PacketBuffer pb = null;
        if (i == 3) {
            // Mode 3 is sent with the top bit set rather than as the plain value.
            i = 0x80000001;
        }

        boolean interactive = Registry.isSet(105);

        pb = ByteStreamBridge.newPacket().writeInt(i).writeString(s).writeUtf(s1).writeInt(0)
                .writeInt(interactive ? -1 : 22);

        return encodeRecord(4130, pb);
    }

    private final PacketBuffer buildSetting(String s, int i) {

        return encodeRecord(0x1011, ByteStreamBridge.newPacket().writeString(s).writeInt(i));
    }

    private final PacketBuffer buildFlush() {

        return encodeRecord(0x1062, (PacketBuffer) null);
    }

    public final PacketBuffer buildSyncPacketLegacy() {

        return encodeRecord(0x1084, ByteStreamBridge.newPacket().writeEmpty().writeEmpty());
    }

    private PacketBuffer buildList(String[] values, String s) {

        return encodeRecord(0x1076, ByteStreamBridge.newPacket().writeStrings(values).writeString(s));
    }

    private final PacketBuffer buildLookup(String s) {

        Dispatcher.ensureReady();

        return encodeRecord(0x1020, ByteStreamBridge.newPacket().writeString(s));
    }

    private final PacketBuffer buildSlot(String s, int i) {

        Dispatcher.ensureReady();

        return acceptPacket(MathUtil.pack(buildTag(s), AppCommands.boxInteger(i)));
    }

    private final PacketBuffer buildArray(String[] values) {

        Dispatcher.checkSession();

        PacketBuffer pb0 = ByteStreamBridge.newPacket();

        // Index 9 is skipped here and written last as a plain string. values must have at least 10
        // elements.
        for (int i = 0; i < values.length; i++) {

            if (i != 9) {

                String s = values[i];

                if (MathUtil.isNotEmpty(s)) {

                    // The mask keeps only bits 2 to 4, so indexes 2, 3 and 4 get encoding 4, 8 and
                    // 16 and every other index gets 0.
                    pb0.writeInt(i).writeEncoded(s, 1 << i & 0x1c);
                }
            }
        }

        if (MathUtil.isNotEmpty(values[9])) {

            pb0.writeInt(9).writeString(values[9]);
        }

        PacketBuffer pb1 = encodeRecord(0x1029, pb0);

        return acceptPacket(MathUtil.pack(pb1, AppCommands.boxInteger(8)));
    }

    private final PacketBuffer buildTag(String s) {

        Dispatcher.ensureReady();

        // Splits s around the separator: the text before it goes in field 0 and the text after it
        // in field 1.
        int i = TileLoader.separatorIndex(s);

        return encodeRecord(0x1029,

                ByteStreamBridge.newPacket()

                .writeInt(0).writeString(TileLoader.substringTo(s, i))

                .writeInt(1).writeString(TileLoader.substringFrom(s, i + 1)));
    }

    private final PacketBuffer buildRemove(String s) {

        return encodeRecord(0x1055,

                ByteStreamBridge.newPacket()

                .writeString(Registry.text(525197))

                .writeString(s));
    }

    private final PacketBuffer buildSelect(String s) {

        Dispatcher.ensureReady();

        return encodeRecord(0x1042,

                ByteStreamBridge.newPacket()

                .writeInt(1)

                .writeString(s));
    }

    private final PacketBuffer buildPair(int i, String values[], String[] values1) {

        Dispatcher.checkSession();

        Dispatcher.checkSession();

        return encodeRecord(0x1075, ByteStreamBridge.newPacket().writeInt(i).writeStrings(values)
                .writeString(Registry.text(590811)).append(SyncRecord.writeFields(values1)));
    }

    private final PacketBuffer buildModify(AsHolder asholder, MenuGroup group) {

        PacketBuffer pb = ByteStreamBridge.newPacket()

                .writeInt(asholder.kindCode)
                .writeInt(asholder.flags)
                .writeInt(group.id)
                .writeString(asholder.id)
                .writeUtf(asholder.getDisplayName())
                .writeString(asholder.extra);

        PacketBuffer pb2 = encodeRecord(0x101b, pb);

        return acceptPacket(MathUtil.pack(pb2, AppCommands.boxInteger(12), asholder, group));
    }

    public final void applyValuesIndexed(int i, Object[] obj) {

        if (i == 0) {

            AsHolder asholder = (AsHolder) obj[2];

            MenuGroup group = (MenuGroup) obj[3];
            Task3 _taskTarget = group;

            AsHolder targetAsHolder = asholder;
            targetAsHolder.groupId = group.id;

            // The entry is removed from every group before it is added to the target, so it ends
            // up in exactly one group.
            for (int c = groups.size(); --c >= 0;) {
                getGroup(c).removeMember(asholder);
            }

            _taskTarget.addMember((Object) targetAsHolder);

        } else {
            TileLoader.reportError(obj, i);
        }
    }

    private final void handleDisplay(PacketBuffer pb) {

        int i = pb.readInt();
        String s = pb.readString();

        pb.readText((String) null);

        pb.readText((String) null);

        // The sender id is lower-cased and cleaned before lookup. Unknown and temporary entries
        // are ignored, and the rest of the packet is not read for them.
        AsHolder asholder = findEntry(TileLoader.clean(pb.readString().toLowerCase()));

        if (asholder != null && !asholder.isTemporary()) {

            pb.readInt();

            // A zero reply for a nonzero status code is recorded as a failure.
            if (asholder.onStatus(i, s, pb.readString()) == 0) {
                if (i != 0) {
                    Dispatcher.markFailure(1);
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

            if (TileLoader.matches(852902, s = pb.readString())) {

                getContact(pb.readText((String) null));

            } else if (TileLoader.matches(983987, s)) {

                handleFlagText(MathUtil.parseInt((Object) pb.readText((String) null)), null, null);

            } else if (TileLoader.matches(984002, s)) {

                String caption = pb.readText((String) null);
                // Keeps the caption up to the first colon.
                int colon = caption.indexOf(':');
                caption = TileLoader.substringTo(caption, colon);

                setLabel(caption);

            } else if (TileLoader.matches(656337, s)) {

                pb.readString();

                flagged = true;

            } else {

                pb.readString();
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

                buildStatusNotice();
                return;
            }

            default: {
                break;
            }

        }

        setErrorCode(0);
        TileLoader.reset();
        return;
    }

    /**
     * Shows the error, then disconnects.
     */
    private final void respondCode(int i) {

        TileLoader.showError(this, i);
        disconnect();
    }

    private final void handleQuery(PacketBuffer pb) {

        int i = pb.readInt();
        String s = TileLoader.clean(pb.readString().toLowerCase());
        long j = pb.readLong();
        int k = pb.readInt();
        String s1 = pb.readText((String) null);

        AsHolder asholder = findEntry(s);
        if (asholder != null && !asholder.isTemporary()) {

            asholder.onActivity(i, k, s1, j);
        }
    }

    private final PacketBuffer buildSize() {

        return ByteStreamBridge.newPacket().writeRaw(account).digest();
    }

    private PacketBuffer buildFrame(ContactList x1, int i, int j, String s, boolean flag, byte data[]) {

        PacketBuffer pb0 = ByteStreamBridge.newPacket()

                .writeWord(266).writeWord(20200)

                .writeInt(i).writeInt(j).writeString(s).writeInt(flag ? 1 : 0).writeInt(data.length)

                .writeBytes(data);

        // the payload is padded to a multiple of 8 bytes before it is encrypted
        while ((pb0.size & 7) != 0) {

            pb0.writeByte(0);
        }

        // The key is a digest of the account. sendMessageOk() decrypts replies with the same
        // digest, so both must change together.
        PacketBuffer pb2 = encodeRecord(0x1024, ByteStreamBridge.newPacket().writeBlock(pb0.encrypt(buildSize())));

        return acceptPacket(MathUtil.pack(pb2, AppCommands.boxInteger(17), x1));
    }

    /**
     * Only result 1 is handled. The first int is dropped and the buffer resized to zero before
     * decrypting, then one more int is dropped before the body goes to the session.
     */
    public final void sendMessageOk(int i, Object[] obj, PacketBuffer pb) {

        if (i == 1) {

            pb.readInt();

            pb.resize(0);

            pb.decrypt(buildSize());

            pb.readInt();

            ProtocolSession session = (ProtocolSession) obj[2];
            session.receive(pb);
        }
    }

    public final PacketBuffer buildSave(boolean flag) {

        Images.flush();

        // flag selects whether the name is sent as a digest or as raw bytes.
        PacketBuffer nameData = ByteStreamBridge.newPacket().writeRaw(getCapitalizedName());

        boolean pushSubscription = Registry.isSet(105);

        PacketBuffer pb0 = ByteStreamBridge.newPacket()

                .writeString(name)

                .writeBlock(flag ? nameData.digest() : nameData)

                .writeInt(pushSubscription ? -1 : 22)

                .writeString(pushSubscription ? null : buildVersion())

                .writeCode(1704827)

                .writeString(buildFooter())

                .append(buildSyncPacket());

        return encodeRecord(4216, pb0);
    }

    private static String buildVersion() {

        return ByteStreamBridge.newPacket().writeCode(1640005).writeCodeWord(2229598).decodeText();
    }

    private static String buildFooter() {

        return ByteStreamBridge.newPacket()

                .writeCode(984678)
                .writeCodeWord(2098526)
                .writeCodeWord(2097374)
                .writeCodeLong(4423776686951391594L)
                .writeCodeWord(2098525)
                .writeCodeInt(1030516845)
                .writeCodeWord(2098527)
                .writeCodeInt(1030712676)
                .writeCodeWord(2098528)
                .writeCodeInt(1953653104)
                .writeCodeLong(465624460605L)
                .decodeText();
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

        PacketBuffer pb = ByteStreamBridge.newPacket()

                .writeTag(0x203)

                .writeInt(MathUtil.parseInt((Object) MathUtil.normalize(Registry.text(222))))

                .writeTag(0x12c)

                .writeString(MathUtil.normalize(Registry.text(223)))

                .writeTag(0x201)

                .writeInt(version)

                .writeTag(0x14f)

                .writeString(ByteStreamBridge.bufferToString(ByteStreamBridge.acquireStringBuffer()

                        .append(Registry.getValue(1552))

                        .append('x')

                        .append(Registry.getValue(1553))))

                .writeTag(0x143)

                .writeUtf(MathUtil.normalize(Registry.text(1375)))

                .writeTag(0x144)

                .writeUtf(MathUtil.normalize(Registry.text(1376)))

                .writeTag(0x145)

                .writeUtf(MathUtil.normalize(Registry.text(1380)))

                .writeTag(0x192)

                .writeString(RecordStore2.getKey())

                .writeTag(0x183)

                .writeString(ByteStreamBridge.unpackString(1818845549L))

                .writeTag(0x185)

                .writeString(MathUtil.normalize(Registry.text(295)))

                .writeTag(0x250)

                .writeInt(Registry.getSetting(251)).writeTag(0x23d)

                .writeInt(Registry.getSetting(250)).writeTag(0x27c)

                .writeInt(Registry.getSetting(290)).writeTag(0x202)

                .writeInt(Registry.getSetting(291)).writeTag(0x27e)

                .writeInt(Registry.getSetting(292)).writeTag(0x27f)

                .writeInt(Registry.getSetting(294)).writeTag(0x280)

                .writeInt(Registry.getSetting(293));

        int versionCode;

        // The version-change tag is sent only on the first sync after the stored code differs. The
        // new code is then saved, so later syncs leave it out.
        if (Registry.getValue(298) != (versionCode = computeVersionCode())) {

            pb.writeTag(0x28c).writeInt(1);

            Registry.setValue(298, versionCode);
        }

        for (int i = Codec.count(); --i >= 0;) {

            ContactList list = Codec.getNode(i);

            // Sync packets of the other lists are nested as blocks. ClientSession instances are
            // skipped so that none is nested into another.
            if (!(list instanceof ClientSession)) {

                pb.writeTag(0x330).writeBlock(list.buildSyncPacket());
            }
        }

        Registry.commit(true);

        return pb;
    }

    /**
     * Parses a message made of "key:value" header lines, an empty line and a body.
     */
    private final void handleSettings(PacketBuffer pb) {

        sendPacket(buildStatusLine(pb.readInt(), pb.readInt()));

        try {

            try {

                // Only the first message is handled without entering the section, yet
                // leaveSection() in the finally block runs every time, including after the early
                // return below.
                if (0 != messageCount++) {
                    Dispatcher.enterSection();
                }

                Hashtable hashtable = new Hashtable();
                String s = null;
                boolean inValue = false;

                String text = MathUtil.removeChar(pb.readString(), '\r');

                StringBuffer buffer = ByteStreamBridge.acquireStringBuffer();

                int l = text.length();

                int pos;

                for (pos = 0; pos < l; pos++) {

                    char c = text.charAt(pos);

                    if (inValue) {

                        if (c == '\n') {

                            hashtable.put(s, ByteStreamBridge.takeString(buffer, false));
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
                        s = ByteStreamBridge.takeString(buffer, false);
                        inValue = true;
                        pos++;
                        continue;
                    }

                    buffer.append(c);
                }

                ByteStreamBridge.bufferToString(buffer);

                int j = -1;
                String numberText = (String) hashtable.get(Registry.text(1377780));

                if (numberText != null) {
                    j = Integer.parseInt(numberText);
                }

                String decoded;
                if (j < 0) {
                    decoded = null;
                } else {
                    decoded = AppCommands.parse(TileLoader.format(hashtable.get(Registry.text(462228)), 13)).toText();
                }

                String s2 = (String) hashtable.get(Registry.text(394734));

                // Flags are hexadecimal. A missing header makes the parse throw, and the catch
                // below then drops the whole message.
                int flags = Integer.parseInt((String) hashtable.get(Registry.text(787977)), 16);
                long timestamp

                        = MathUtil.parseLong((String) hashtable.get(Registry.text(263658)));

                int encoding = 1;

                String body;

                // Without 0x80 the body is the rest of the text; it is kept raw with encoding 0
                // when any bit of 0x200008 is set, and decoded otherwise. With 0x80 the body is
                // cut out of the text between two markers.
                if (0 == (flags & 0x80)) {

                    String raw = TileLoader.substringFrom(text, pos);

                    if (0 == (flags & 0x200008)) {
                        body = AppCommands.parse(raw).toText();
                    } else {
                        body = raw;
                        encoding = 0;
                    }

                } else {

                    int i = Registry.indexOfCoded(text, 57408234938722L);

                    body = AppCommands.parse(TileLoader.substringBetween(text, i + 6,
                            text.indexOf(Registry.text(132584), i))).toText();
                }

                // Only j of -1, 0, 2, 4 or 5 is passed on; all other values drop the message after
                // the status line has already been sent.
                if (j != -1 && (j < 0 || j > 5 || j == 1 || j == 3)) {
                    return;
                }

                // Forwarded flags always have 4 and 0x80 set.
                PacketBuffer pb0 = ByteStreamBridge.newPacket().writeInt(0).writeInt(flags | 4 | 0x80)

                        .writeString((String) hashtable.get(Registry.text(266114))).writeEncoded(body, encoding)
                        .writeInt(0)

                        .writeInt(0).writeInt(j).writeUtf(decoded).writeString(s2);

                GpsTracker.handleEvent(this, pb0, timestamp);

            } catch (Throwable throwable) {
            }

        } finally {
            Dispatcher.leaveSection();
        }
    }

    private final PacketBuffer buildStatusLine(int i, int j) {

        PacketBuffer pb0 = ByteStreamBridge.newPacket().writeInt(i).writeInt(j);

        return encodeRecord(4126, pb0);
    }

    private final PacketBuffer buildPosition(MenuGroup group, String s) {

        PacketBuffer pb0 = ByteStreamBridge.newPacket().writeInt(group.id).writeInt(group.flags).writeInt(0)
                .writeUtf(s).writeUtf(s).writeInt(0);

        PacketBuffer pb2 = encodeRecord(0x101b, pb0);

        return acceptPacket(MathUtil.pack(pb2, AppCommands.boxInteger(1), group, s));
    }

    public static void dispatchReply(int i, Object[] obj) {

        if (i == 0) {

            Task3 _taskTarget = (MenuGroup) obj[2];

            Object targetObject = obj[3];

            Dispatcher.checkBusy();
            _taskTarget.rename((String) (targetObject));

        } else {
            TileLoader.reportError(obj, i);
        }
    }

    private final PacketBuffer buildReplace(AsHolder asholder, String s, String s1) {

        PacketBuffer pb0 = ByteStreamBridge.newPacket()

                .writeInt(asholder.kindCode)
                .writeInt(asholder.flags)
                .writeInt(asholder.groupId)
                .writeString(asholder.id)
                .writeUtf(s)
                .writeString(s1);

        PacketBuffer pb2 = encodeRecord(0x101b, pb0);

        return acceptPacket(MathUtil.pack(pb2, AppCommands.boxInteger(0), asholder, s, s1));
    }

    public static void dispatchRename(int i, Object[] obj) {

        if (i == 0) {

            AsHolder targetAsHolder = (AsHolder) obj[2];

            Object _lock = obj[3];

            Dispatcher.checkBusy();
            String s = (String) _lock;

            Object obj2 = obj[4];
            Dispatcher.checkBusy();
            targetAsHolder.applyRename(s, (String) obj2);

        } else {
            TileLoader.reportError(obj, i);
        }
    }

    private final PacketBuffer buildNotify(AsHolder asholder, int i) {

        PacketBuffer pb = ByteStreamBridge.newPacket()

                .writeInt(asholder.kindCode)
                .writeInt(i)
                .writeInt(asholder.groupId)
                .writeString(asholder.id)
                .writeUtf(asholder.getDisplayName())
                .writeString(asholder.extra);

        PacketBuffer pb2 = encodeRecord(0x101b, pb);

        return acceptPacket(MathUtil.pack(pb2, AppCommands.boxInteger(11), asholder,
                AppCommands.boxInteger(i)));
    }

    public static final void dispatchSetSize(int i, Object[] obj) {

        if (i == 0) {

            AsHolder entry = (AsHolder) obj[2];

            Object o8 = obj[3];
            Dispatcher.checkBusy();
            entry.flags = (Integer) o8;

        } else {
            TileLoader.reportError(obj, i);
        }
    }

    private final PacketBuffer buildTouch(AsHolder asholder) {

        PacketBuffer pb = ByteStreamBridge.newPacket()

                .writeInt(asholder.kindCode)
                .writeInt(asholder.flags | 1)
                .writeInt(asholder.groupId)
                .writeString(asholder.id)
                .writeUtf(asholder.getDisplayName())
                .writeString(asholder.extra);

        PacketBuffer pb2 = encodeRecord(0x101b, pb);

        return acceptPacket(MathUtil.pack(pb2, AppCommands.boxInteger(2), asholder));
    }

    public final void dispatchRemove(int i, Object[] obj) {

        if (i == 0) {
            removeContact((AsHolder) obj[2]);
        } else {
            TileLoader.reportRemoveError(obj, i);
        }
    }

    private final PacketBuffer buildSetNumber(MenuGroup group) {

        String title;

        PacketBuffer pb = ByteStreamBridge.newPacket()

                .writeInt(group.id)
                .writeInt(group.flags | 1)
                .writeInt(0)
                .writeUtf(title = group.title)
                .writeUtf(title).writeInt(0);

        PacketBuffer pb2 = encodeRecord(0x101b, pb);

        return acceptPacket(MathUtil.pack(pb2, AppCommands.boxInteger(3), group));
    }

    /**
     * Groups on a page after the removed group's page, stored in the top byte of flags, move down
     * by one page. For example, with page 3 removed, page 5 becomes 4.
     */
    public final void dispatchMove(int i, Object[] obj) {

        if (i == 0) {

            MenuGroup removed = (MenuGroup) obj[2];

            int grpPage = removed.flags >> 24;

            for (int v = groups.size(); --v >= 0;) {

                MenuGroup group = (MenuGroup) getGroup(v);

                if (group.flags >> 24 > grpPage) {
                    group.flags -= 0x1000000;
                }
            }

            sendSetNumber(removed);

        } else {
            TileLoader.reportRemoveError(obj, i);
        }
    }

    private final void handleRemove(PacketBuffer pb) {

        int code = pb.readInt();

        String detail = pb.readNullable();

        String location = pb.readNullable();

        handleFlagText(code, detail, location);
    }

    private final void handleFlagText(int i, String s, String s1) {

        boolean flag1 = Registry.isSet(91);
        boolean flag = Registry.isSet(90);

        Dispatcher.ensureReady();

        Dispatcher.ensureReady();

        if (flag || flag1) {

            if (s != null) {

                // 60 is the character '<'. Texts longer than 30 characters are cut before the last
                // one that is not at index 0 or 1.
                int j = s.lastIndexOf(60);

                if (s.length() > 30 && j > 1) {
                    s = TileLoader.substringTo(s, j - 1);
                }

                Dispatcher.markFailure(0);
            }

            StringBuffer stringbuffer;

            // The notice is skipped only on platform 10 while the registry reports active.
            if (flag1 && (Codec.platform() != 10 || !Registry.isActive())) {

                stringbuffer = ByteStreamBridge.acquireStringBuffer();

                if (s1 == null || s == null) {

                    if (i > 0) {

                        TileLoader.showNotice(this, ByteStreamBridge.bufferToString(stringbuffer
                                .append(Registry.text(491)).append(i)
                                .append(Registry.text(492 + MathUtil.pluralIndex(i)))
                                .append('\n').append(Registry.text(489))));
                    }

                } else {

                    String s2;

                    if (i > 0) {

                        s2 = (new StringBuffer()).append(Registry.text(491)).append(i)
                                .append(Registry.text(492 + MathUtil.pluralIndex(i))).append('\n')
                                .toString();
                    } else {
                        s2 = Registry.emptyString();
                    }

                    TileLoader.showNotice(this, ByteStreamBridge.bufferToString(stringbuffer.append(Registry.text(490))
                            .append(s).append(' ')
                            .append('"').append(s1).append('"').append('.').append('\n')
                            .append((new StringBuffer()).append(s2)
                            .append(Registry.text(489)).toString()))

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

        return ByteStreamBridge.newPacket().writeRaw(s).writeData(ByteStreamBridge.newPacket().writeCode(591420))
                .toHexString();
    }

    public final String buildPacketString(PacketBuffer pb) {

        String s = this.account;

        return ByteStreamBridge.newPacket().writeRaw(s).writeData(pb).toHexString();
    }

    /**
     * Changes level by exactly one in either direction; buildPacketQuery() shows the value.
     */
    public final void setUpdateFlag(boolean flag) {

        level += 1 * (flag ? 1 : -1);
    }

    public final int setTerminatorFlag(String s, String s1) {

        int code;
        if ((code = super.setTerminatorFlag(s, s1)) == 0) {

            setName((String) null);
            dirty = true;
            Registry.setValue(1413, 1);
        }

        return code;
    }
}
