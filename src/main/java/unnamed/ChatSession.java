package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

// Chat session over a streamed XML connection, holding the contact groups
public class ChatSession
        extends ContactList implements CharSink {

    public  String  host, path;
    public  int     port;

    // resolver output and connection state
    private Object[] receiveBuffer;
    public Object result2;
    private Throwable error;
    private BufferPool encoder;

    // queued incoming messages and the outgoing stream
    private Vector pending;
    private Object[] sendBuffer;

    public String getLabel() {
        return TileLoader.afterAt(name);
    }
    // session kind
    public int getListType() {
        return 2;
    }
    // whether the session keeps its address in path instead of host
    public boolean isGroup() {
        return false;
    }
    public int getExtraFlags() {
        return 399941;
    }
    public String getName2() {
        return alias;
    }

    // constructors
    public ChatSession(int id, String name, String alias) {
        super(id, name, alias);
        remoteId = 1;
        pending = BufferPool.acquireVector();
        Section ch;
        (ch = new Section(this, 0, Registry.getString(1041))).collapsed = true;
        defaultGroup = ch;
        host = Registry.getAppName();
        path = Registry.getAppName();
    }

    // serialize to backend store
    public final ContactList writeList(PacketBuffer pb,
                                   boolean verbose, boolean legacy) {
        super.writeList(pb, verbose, legacy);
        {
            pb.appendPrefixedAscii(host).appendShortBE(port).appendPrefixedAscii(path);
        }
        return this;
    }
    // deserialize from backend store
    public ChatSession(PacketBuffer pb) {
        super(pb);
        pending = BufferPool.acquireVector();
        Section blk;
        int n = pb.readInt(); 
        while ( --n >= 0) {
            addGroup(new Section(this, pb));
        }
        (blk = new Section(this, pb).countDone()).collapsed = true;
        defaultGroup = blk;
        {
            host = pb.readCharString();
            port = pb.readShortBE();
            path = pb.readCharString();
        }
    }

    public final static int getColor(int p_1152) 
    {
        switch (p_1152) 
        {
            case 1:
                return 383;
            case 2:
                return 16318847;
            case 3:
                return 16515455;
            case 4:
                return 16384383;
            case 5:
                return 16449919;
            case 0:
                return 381;
        }
        return 16580991;
    }

    public int getKind() {
        if (state > 0 && state < 100) {
            return 382;
        }
        return getColor(result);
    }

    private String getIndex() {
        return BufferPool.buildNameString(BufferPool.acquireStringBuffer()
                .append('m').append(++serial));
    }

    private String getDisplayName() {
        Object d = this.result2;
        Dispatcher.doNothing();
        return (String) d;
    }

    // Standard group types
    public final Task3 newIgnoreGroup() {
        return new Section(this, -1, Registry.getString(1042));
    }
    public final Task3 newHiddenGroup() {
        return new Section(this, -1, Registry.getString(1044));
    }
    public final Task3 newPendingGroup() {
        return new Section(this, -1, Registry.getString(1043));
    }
    public final Task3 newNotInListGroup() {
        return new Section(this, -1, Registry.getString(1045));
    }

    // reset communications timers; force full contact refresh
    public final int getStatusCode() {
        resetTaskState();
        timeout = deadline = 0L;
        refreshContacts();
        return 0;
    }

    // Serialize outgoing message buffer to the connection
    public final int send(XmlNode ay) {
        return dispatchRequest(ay.toTextBuffer().appendBlock(encoder != null));
    }

    final String buildTopic() {
        String h = this.name;
        return BufferPool.newPacket().appendAsciiRaw(h).appendBuffer(BufferPool.newPacket().appendVarInt(591420)).toBase64String();
    }

    private final String getLoginId() {
        return BufferPool.newPacket().appendAsciiRaw(alias).appendByte(64).appendAsciiRaw(host).takeString();
    }

    private void failWith(Throwable p_1124) {
        TileLoader.queueItemStr(this, p_1124.toString());
        resetTaskState();
        result = getStatusCode();
    }

    public final int checkContactMove(HistoryEntry an1) {
        return 1016;
    }

    public final int checkContactUpdate(HistoryEntry an1) {
        return 1016;
    }

    public final int checkContactDelete(HistoryEntry an1) {
        return 1016;
    }

    // send a roster item update
    private final int sendRequest(String id, String match, String dest) {
        return sendTagged(buildRequest(id, match, dest));
    }
    private static XmlNode buildRequest(String id, String match, String dest) {
        XmlNode ay1 = XmlNode.fromCode(331000).setName(1055524);
        XmlNode ay2 = XmlNode.fromCode(269347)
                .setAttribute(198640, id)
                .setAttribute(262614, match)
                .setAttribute(793646, match == null ? Registry.getString(400442) : null);
        if ( dest != null && !TileLoader.matchesKey(459595, dest)) {
            ay2.addTextElement(Registry.getString(334001), dest);
        }
        return XmlNode.fromCode(138027).setType(200764).addChild(ay1.addChild(ay2));
    }

    private final int sendBytes(byte[] p_400) {
        resetDeadline();
        return dispatchRequest(BufferPool.newPacket().append2(p_400).appendBlock(encoder != null));
    }

    private final void resetDeadline() {
        long l = timeout = ConfigParser.isShortTimeout() ? 25000L : 60000L;
        deadline = System.currentTimeMillis() + l;
    }

    // create new found-list peer
    public final HistoryEntry createContact(String s) {
        return null;
    }

    public final int endLoad() {
        int p_;
        if (0 != (p_ = super.endLoad())) {
            return p_;
        }
        resetTaskState();
        result = getStatusCode();
        sequence = 0;
        receiveBuffer = null;
        error = null;
        releaseBuffers();
        return 0;
    }

    public final int addContactRecord(Object p_1161) {
        return 0;
    }

    // Add the default contact and subscribe to it
    public final int requestUserList() {
        if (!isReady()) {
            TileLoader.queueLog(303);
        } else {
            String s;
            sendRequest(s = AppCommands.defaultContactId(), AppCommands.defaultContactId(),
                    AppCommands.defaultContactGroup());
            sendCommand(s, 0);
            sendCommand(s, 1);
        }
        return 0;
    }
    public final int validateName(String criteria) {
        Dispatcher.doNothing();
        int p_;
        if (0 != (p_ = super.validateName(criteria))) {
            return p_;
        }
        if (findChannel(criteria) == null) {
            groups.addElement(new Section(this, 1, criteria));
        }
        return 0;
    }

    public final int checkGroupRemove(Task3 bg1) {
        Dispatcher.doNothing();
        int a;
        if (0 != (a = super.checkGroupRemove(bg1))) {
            return a;
        }
        Lists.removeElement(groups, bg1);
        return 0;
    }

    // Send a chat message to a contact
    public final int checkRename(HistoryEntry an1, String s, long i) {
        int a;
        if (0 != (a = super.checkRename(an1, s, i))) {
            return a;
        }
        ++this.updateStamp;
        return send(XmlNode.fromCode(461262)
                .setAttribute(131632, an1.getAlias())
                .setType(263018).addChild(XmlNode.fromCode(265718).appendText((Object) s))
                .addChildElement(400398, 2431743));
    }

    public final int checkCommand(HistoryEntry an1, Object[] os) {
        int a;
        if (0 != (a = super.checkCommand(an1, os))) {
            return a;
        }
        Dispatcher.doNothing();
        String id = ((ItemNode) an1).label;
        Object o = os[0];
        Dispatcher.doNothing();
        return sendRequest(id, (String) o, findGroup(an1).alias);
    }

    public final int checkMove(HistoryEntry an1, Task3 bg1, Task3 bg2) {
        int a;
        if (0 != (a = super.checkMove(an1, bg1, bg2))) {
            return a;
        }
        Dispatcher.doNothing();
        return sendRequest(((ItemNode) an1).label, an1.getName(), bg2.alias);
    }

    public final int checkRemoveContact(HistoryEntry an1) {
        Dispatcher.doNothing();
        if (!isReady()) {
            TileLoader.queueLog(303);
        } else {
            sendRequest(an1.getAlias(), null, null);
        }
        return 0;
    }

    public final int syncContact(ItemNode ag1, int i) {
        Dispatcher.doNothing();
        if (!isReady()) {
            return 303;
        }
        Task3 bg1;
        sendRequest(ag1.label, ag1.getName(),
                (bg1 = findGroup(ag1)) != notInListGroup && !ag1.pending ? bg1.alias : Registry.getString(459595));
        return i;
    }

    // answer an invitation query
    private final boolean handleInvite(XmlNode ay) {
        XmlNode c2;
        if ((c2 = ay.findChildByTagAndName(331000, 1121076)) != null
                && TileLoader.matchesKey(196644, ay.getType())) {
            c2.addTextElementCoded(262614, 1120533)
                    .addTextElementCoded(460373, 1374).addTextElementCoded(132289, 266385);
            send(ay.finish());
            return true;
        }
        return false;
    }

    private final boolean replyEmpty(XmlNode ay1) {
        if (ay1.findChildByTagAndName(269233, 859048) != null && TileLoader.matchesKey(196644, ay1.getType())) {
            XmlNode reply;
            (reply = ay1.finish()).children = null;
            send(reply);
            return true;
        }
        return false;
    }

    private final boolean handleSessionStart(XmlNode ay1) {
        if (sequence == 70 && TileLoader.matchesKey(396592, ay1.getType())) {
            sendTagged(XmlNode.fromCode(138027).setType(196644).addChildElement(331000, 1055524));
            markRenamed();
            sequence = 80;
            return true;
        }
        return false;
    }

    private final boolean handleBind(XmlNode ay1) {
        if (ay1.findChildByTagAndName(269185, 2104165) != null && TileLoader.matchesKey(396592, ay1.getType())) {
            sendTagged(XmlNode.fromCode(138027).setType(200764).addChildElement(463619, 2300805));
            sequence = 70;
            return true;
        }
        return false;
    }

    // fills the pending info screen stored under key 1314
    private final boolean handleInfoResult(XmlNode ay1) {
        if (ay1.findChildByTagAndName(334773, 662453) != null) {
            if (TileLoader.matchesKey(396592, ay1.getType())) {
                try {
                    Object[] os;
                    Object o = (os = (Object[]) Registry.getSlot(1314))[0];
                    Dispatcher.doNothing();
                    if (((String) o).equals(ay1.getAttribute(131592))) {
                        Registry.setSlot(1313, ((MessageBuilder) os[1]).setCaption(BufferPool.buildNameString(
                                collectText(BufferPool.acquireStringBuffer(), ay1))).setImage(findImage(ay1)));
                    }
                } catch (Throwable e) {}
                return true;
            }
            if (TileLoader.matchesKey(334852, ay1.getType())) {
                try {
                    Object[] os;
                    Object o = (os = (Object[]) Registry.getSlot(1314))[0];
                    Dispatcher.doNothing();
                    if (((String) o).equals(ay1.getAttribute(131592))) {
                        Registry.setSlot(1313, ((MessageBuilder) os[1]).setCaption(ay1.toString()));
                    }
                } catch (Throwable e) {}
                return true;
            }
        }
        return false;
    }

    private final boolean handleRoster(XmlNode ay1) {
        XmlNode query;
        if ((query = ay1.findChildByTagAndName(331000, 1055524)) != null) {
            String type;
            if (TileLoader.matchesKey(200764, type = ay1.getType())) {
                applyRoster(query);
                XmlNode reply;
                (reply = ay1.finish()).children = null;
                send(reply);
                return true;
            }
            if (TileLoader.matchesKey(396592, type)) {
                clearGroups();
                applyRoster(query);
                if (Lists.size(groups) == 0) {
                    groups.addElement(new Section(this, 1, Registry.getString(459595)));
                }
                state = 100;
                setStatus(remoteId);
                sequence = 100;
                return true;
            }
        }
        return false;
    }

    private final void applyRoster(XmlNode ay1) {
        Vector groups = this.groups;
        Vector items;
        int i = Lists.size(items = ay1.children);
        while (--i >= 0) {
            XmlNode item;
            if (TileLoader.matchesKey(269347, (item = (XmlNode) items.elementAt(i)).tag)) {
                String id = item.getAttribute(198640);
                String subscription = item.getAttribute(793646);
                item.getAttribute(203808);
                String nickName = item.getAttribute(262614);
                boolean removed = TileLoader.matchesKey(400442, subscription);
                if (nickName == null) {
                    nickName = id;
                }
                String groupName;
                if (!Lists.hasText(groupName = item.getChildText(Registry.getString(334001)))) {
                    groupName = Registry.getString(459595);
                }
                HistoryEntry an1 = getContact((Object) id);
                Dispatcher.doNothing();
                ItemNode old = (ItemNode) an1;
                removeContact(old);
                if (!removed) {
                    Task3 group;
                    if ((group = findChannel(groupName)) == null) {
                        groups.addElement(group = new Section(this, 1, groupName));
                    }
                    ItemNode contact;
                    group.add((Object) (contact = new ItemNode(this, id, nickName, subscription)));
                    contact.copyFrom(old);
                }
            }
        }
    }

    // Request contact info; the pending request is stored under key 1314
    public final int checkContact(HistoryEntry oe) {
        if (!isReady()) {
            return 303;
        }
        String index = getIndex();
        Dispatcher.doNothing();
        Registry.setSlot(1314, Lists.pair(index, new MessageBuilder(oe)));
        serial--;
        return sendTagged(XmlNode.fromCode(138027).setType(196644)
                .setAttribute(131632, oe.getAlias())
                .addChildElement(334857, 662453));
    }

    // Advance the connection state machine by one step
    public final void onLoaded() {
        switch (state) {
            case 0:
                releaseBuffers();
                clearFirstSlot(receiveBuffer);
                receiveBuffer = null;
                error = null;
                sequence = 0;
                encoder = null;
                break;
            case 1:
                sequence = 10;
                if (isGroup()) {
                    if (Lists.hasText(path)) {
                        state = 3;
                    } else {
                        state = 2;
                        receiveBuffer = Encoder.resolve(this);
                    }
                } else if (Lists.hasText(host)) {
                    state = 3;
                } else {
                    state = 2;
                    receiveBuffer = SignalGroup.prepareArgs(this);
                }
                Cache.dirty = true;
                break;
            case 2:
                sequence = 20;
                if (isGroup()) {
                    if (Lists.hasText(path)) {
                        state = 3;
                    } else if (error != null) {
                        failWith(error);
                    }
                } else if (Lists.hasText(host)) {
                    state = 3;
                } else if (error != null) {
                    failWith(error);
                }
                Cache.dirty = true;
                break;
            case 3:
                sequence = 30;
                serial = 0;
                {
                    pendingTask = new RequestTask(BufferPool.buildNameString(BufferPool.acquireStringBuffer()
                        .append(host).append(':').append(port)));
                }
                state = 4;
                if (isRetryable()) {
                    Encoder.start(this);
                }
                Cache.dirty = true;
                break;

            case 4:
                releaseBuffers();
                sequence = 40;
                if (isRetryable()) {
                    if (result2 == null) {
                        break;
                    }
                    if (result2 instanceof Throwable) {
                        abortTask();
                        break;
                    }
                }
                if (pendingTask.getState() == 2) {
                    sequence = 50;
                    state = 5;
                    sendBuffer = Task.openReader(this);
                    Cache.dirty = true;
                    sendHello();
                } else if (pendingTask.getState() <= 0) {
                    resetTaskState();
                }
                Cache.dirty = true;
                break;
            default:
                XmlNode ay;
                prepareSend();
                if ((ay = pollMessage()) != null) {
                    dispatch(ay);
                    Cache.dirty = true;
                    Cache.received = true;
                }
                break;
        }

        if (result != 0 && pendingTask != null && pendingTask.getState() == 0) {
            state = 0;
            resetTaskState();
            result = getStatusCode();
        }

        // keepalive
        if (timeout > 0L && Dispatcher.isPast(deadline)) {
            sendBytes(new byte[] {32});
        }
    }

    private final void dispatch(XmlNode ay1) {
        String tag = ay1.tag;
        if (TileLoader.matchesKey(858724, tag)) {
            return;
        }
        if (TileLoader.matchesKey(990155, tag)) {
            handleFeatures(ay1);
            return;
        }
        if (TileLoader.matchesKey(596954, tag)) {
            handleChallenge(ay1);
            return;
        }
        if (TileLoader.matchesKey(465891, tag)) {
            sendHello();
            return;
        }
        if (TileLoader.matchesKey(531434, tag)) {
            handlePresence(ay1);
            return;
        }
        if (TileLoader.matchesKey(461262, tag)) {
            handleMessage(ay1);
            return;
        }
        if (TileLoader.matchesKey(465906, tag)) {
            finishWithRetry();
            return;
        }
        if (TileLoader.matchesKey(661319, tag)) {
            startCompression();
            return;
        }
        if (TileLoader.matchesKey(138027, ay1.tag)) {
            if (replyEmpty(ay1)) {
                return;
            }
            if (handleInfoResult(ay1)) {
                return;
            }
            if (handleBind(ay1)) {
                return;
            }
            if (handleSessionStart(ay1)) {
                return;
            }
            if (handleInvite(ay1)) {
                return;
            }
            if (handleRoster(ay1)) {
                return;
            }
        }
    }

    private final XmlNode pollMessage() {
        return (XmlNode) Lists.popFirst(pending);
    }

    private final void prepareSend() {
        pendingTask.receive(outBuffer);
        Task.countReceived(this, outBuffer.size);
        Task.appendInput(sendBuffer, encoder != null
                             ? encoder.queueOutput(outBuffer).takeOutput()
                             : outBuffer);
    }

    // Send a subscription request (0), approval (1) or other presence type
    public final void sendCommand(String s, int i) {
        if (!isReady()) {
            TileLoader.queueLog(303);
            return;
        }
        send(XmlNode.fromCode(531434)
            .setAttribute(131632, s)
            .setType(i == 0 ? 596264 : i == 1 ? 661800 : 792870)
            .addChild(XmlNode.fromCode(268454)
                .setName(2038496)
                .appendText((Object) alias)));
    }

    // Map a menu index to a presence mode
    public final void setMode(int i) {
        int code;
        switch (i) {
            case 0:
                code = 1;
                break;
            case 1:
                code = 4;
                break;
            case 2:
                code = 2;
                break;
            case 3:
                code = 5;
                break;
            case 4:
                code = 3;
                break;
            default:
                endLoad();
                return;
        }
        if (isReady()) {
            sendMode(code);
            return;
        }
        remoteId = code;
        if (isBusy()) {
            return;
        }
        beginLoad(0);
    }

    private final void sendMode(int mode) {
        if (isGroup()) {
            mode = 1;
        }
        this.result = mode;
        XmlNode presence = XmlNode.fromCode(531434);
        int i = 0;
        switch (mode) {
            case 1:
                i = 639;
                break;
            case 2:
                presence.addTextElementCoded(269332, 269247);
                i = 641;
                break;
            case 3:
                presence.setType(596398);
                break;
            case 4:
                presence.addTextElementCoded(269332, 263018);
                i = 640;
                break;
            case 5:
                presence.addTextElementCoded(269332, 203717);
                i = 642;
                break;
            case 6:
                presence.addTextElementCoded(269332, 138179);
                i = 645;
                break;
            default:
                break;
        }
        if (i != 0) {
            presence.addTextElement(Registry.getString(531530), Registry.getString(65747));
            presence.addTextElementCoded(395629, i);
            presence.addNamedChild(268454, 2038496).appendText((Object) alias);
        }
        send(presence);
    }

    public final int setStatus(int remoteId) {
        this.remoteId = remoteId;
        if (isReady()) {
            sendMode(remoteId);
            return 0;
        }
        if (isBusy()) {
            return 499;
        }
        return beginLoad(0);
    }

    private void sendHello() {
        sendBytes(BufferPool.newPacket().appendVarInt(8133198).appendAsciiRaw(getLabel())
                .appendVarInt(138304).toByteArray());
    }

    // look up a group by name
    private Section findChannel(String matchqual) {
        Vector bg;
        int i;
        Dispatcher.doNothing();
        i = Lists.size(bg = this.groups);
        do {
            if ( --i < 0) {
                return null;
            }
        } while (!TileLoader.sameString(matchqual, ((Section) bg.elementAt(i)).alias));
        return (Section) bg.elementAt(i);
    }

    private int sendTagged(XmlNode ay) {
        return send(ay.setAttribute(131592, getIndex()));
    }

    private ItemNode findParticipant(String name) {
        Dispatcher.doNothing();
        return (ItemNode) getContact((Object) name);
    }

    // change group title
    public final int checkMoveToGroup(Task3 bg, String val) {
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        int a;
        if (0 != (a = super.checkMoveToGroup(bg, val))) {
            return a;
        }
        if (Lists.size(bg.contacts) == 0) {
            bg.rename(val);
            return 0;
        }
        return 1016;
    }

    public final int updateIdentity(String name, String pw) {
        int a_;
        if (0 != (a_ = super.updateIdentity(name, pw))) {
            return a_;
        }
        if (!isGroup()) {
            host = Registry.getAppName();
        } else {
            path = Registry.getAppName();
        }
        return 0;
    }

    private final void releaseBuffers() {
        // Stanzas parsed from the closed stream are dropped with its reader.
        synchronized (pending) {
            pending.removeAllElements();
        }
        Task.closeReader(sendBuffer);
    }

    // Record errors reported while the address is being resolved
    public final void setError(Throwable p_1158) {
        if (state == 2) {
            error = p_1158;
        }
    }

    // Record host and port reported while the address is being resolved
    public final void setHostPort(String host, int port) {
        if (state == 2) {
            this.port = port;
            this.host = host;
        }
    }

    private final boolean isRetryable() {
        if (getListType() == 2 && name.endsWith(Registry.getString(662230))) {
            return true;
        }
        return false;
    }

    // enqueue an incoming message
    public final void enqueue(XmlNode ay) {
        synchronized (pending) {
            pending.addElement(ay);
        }
    }

    private static void clearFirstSlot(Object[] p_364) {
        if (p_364 != null) {
            p_364[0] = null;
        }
    }

    public void handleChallenge(XmlNode ay1) {
        XmlNode response = XmlNode.fromCode(530960).setName(2104133);
        String s;
        int indexOf;
        if ((indexOf = (s = AppCommands.decodeBase64(TileLoader.internBuffer(ay1.text)).takeString()).indexOf(Registry.getString(399829))) >= 0) {
            indexOf += 7;
            response.appendText((Object) buildDigestResponse(getName2(), getCapitalizedName(), getLabel(),
                    TileLoader.substringRange(s, indexOf, s.indexOf(34, indexOf))));
        }
        send(response);
    }

    private static String buildDigestResponse(String user, String password, String realm, String nonce) {
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        String cnonce;
        return BufferPool.newPacket().appendVarInt(661952).appendAsciiRaw(user).appendVarInt(596426)
                .appendAsciiRaw(realm).appendVarInt(596435).appendAsciiRaw(nonce).appendVarInt(1448412)
                .appendAsciiRaw(cnonce = Lists.nonce()).appendVarInt(1841650).appendAsciiRaw(realm).appendVarInt(793102)
                .appendAsciiRaw(BufferPool.newPacket().appendAsciiRaw(BufferPool.newPacket()
                        .appendAsciiRaw(user).appendByte(58).appendAsciiRaw(realm).appendByte(58).appendEncodedSlice(password).resetTo16()
                        .appendByte(58).appendAsciiRaw(nonce).appendByte(58).appendAsciiRaw(cnonce).resetTo16().toHexString())
                        .appendByte(58).appendAsciiRaw(nonce).appendVarInt(662042)
                        .appendAsciiRaw(cnonce).appendByte(58).appendVarInt(264222).appendByte(58)
                        .appendAsciiRaw(BufferPool.newPacket().appendVarInt(1186340).appendAsciiRaw(realm).resetTo16().toHexString())
                        .resetTo16().toHexString())
                .appendVarInt(989750).toBase64String();
    }

    private final void handleMessage(XmlNode ay1) {
        String s;
        if (findParticipant(s = stripResource(ay1.getAttribute(262894))) != null) {
            StringBuffer buffer = BufferPool.acquireStringBuffer();
            XmlNode ay2;
            String s1;
            if ((ay2 = ay1.findChildCoded(465959)) != null && (s1 = TileLoader.internBuffer(ay2.text)) != null) {
                buffer.append(s1).append('\n');
            }
            XmlNode ay3;
            String s2;
            if ((ay3 = ay1.findChildCoded(265718)) != null && (s2 = TileLoader.internBuffer(ay3.text)) != null) {
                buffer.append(s2);
            }
            String s3;
            if ((s3 = BufferPool.buildNameString(buffer)).length() > 0) {
                updateContact(s, 0L, s3);
            }
        }
    }

    private final void handlePresence(XmlNode ay1) {
        String s = ay1.getType();
        String s1 = Registry.getString(596407);
        String s2 = s != null ? s : s1;
        String s3;
        if ((s3 = stripResource(ay1.getAttribute(262894))) == null) {
            return;
        }
        ItemNode ag1 = findParticipant(s3);
        if (TileLoader.matchesKey(596264, s2)) {
            if (ag1 == null) {
                Task3 group = this.defaultGroup;
                ItemNode ag2;
                (ag2 = new ItemNode(this, s3, nameOf(ay1, s3), null)).pending = true;
                ag1 = ag2;
                group.add((Object) ag2);
            }
            ag1.apply(s2, ay1);
            Dispatcher.applyMenuCode(3);
            updateContact(s3, 0L, Registry.getString(1015));
            return;
        }
        if (ag1 != null) {
            ag1.apply(s2, ay1);
        }
    }

    private static String nameOf(XmlNode ay1, String s) {
        try {
            return TileLoader.internBuffer(ay1.findChildCoded(268454).text);
        } catch (Throwable e) {
            return s;
        }
    }

    // cut the address at the first '/'
    private static String stripResource(String s) {
        if (s == null) {
            return null;
        }
        int indexOf;
        if ((indexOf = s.indexOf(47)) <= 0) {
            return s;
        }
        return TileLoader.headIntern(s, indexOf);
    }

    // first decodable image in the node tree
    private final Image findImage(XmlNode ay1) {
        Object o = null;
        String s;
        String s1;
        if (TileLoader.matchesKey(400377, ay1.tag) && (s = TileLoader.internBuffer(ay1.text)) != null
                && Lists.hasText(s1 = Lists.trim(s))) {
            try {
                return AppCommands.decodeBase64(s1).readImage();
            } catch (Throwable e) {}
        }
        int d = Lists.size(ay1.children);
        Image image;
        do {
            if (--d < 0) {
                return null;
            }
        } while ((image = findImage(ay1.getChild(d))) == null);
        return image;
    }

    private final StringBuffer collectText(StringBuffer buffer, XmlNode ay1) {
        if (!TileLoader.matchesKey(334847, ay1.tag)) {
            String s;
            String s1;
            if ((s = TileLoader.internBuffer(ay1.text)) != null && Lists.hasText(s1 = Lists.trim(s))) {
                buffer.append(s1).append('\n');
            }
            for (int i = 0; i < Lists.size(ay1.children); i++) {
                collectText(buffer, ay1.getChild(i));
            }
            return buffer;
        }
        return buffer;
    }

    private final void startCompression() {
        sendBytes(new byte[]{56, 17});
        encoder = new BufferPool();
        sendHello();
    }

    private final void handleFeatures(XmlNode ay1) {
        XmlNode ay2;
        String s;
        if (Registry.isTrue(297) && (ay2 = ay1.findChildByTagAndName(727373, 2300210)) != null
                && ay2.findChildByText(s = Registry.getString(268669)) != null) {
            XmlNode ay3;
            (ay3 = XmlNode.fromCode(530247)).setName(2300248).addTextElement(Registry.getString(399745), s);
            send(ay3);
            return;
        }
        XmlNode ay3;
        if ((ay3 = ay1.findChildByTag(Registry.getString(661895))) != null) {
            XmlNode ay4 = XmlNode.fromCode(264222).setName(2104133);
            String s1;
            if (ay3.findChildByText(s1 = Registry.getString(661924)) != null) {
                send(ay4.setAttribute(596359, s1));
                return;
            }
            String s2;
            if (ay3.findChildByText(s2 = Registry.getString(924049)) != null) {
                send(ay4.setAttribute(596359, s2).appendText((Object) BufferPool.newPacket()
                        .appendByte(0).appendAsciiRaw(alias).appendByte(0).appendAsciiRaw(getDisplayName()).toBase64String()));
                return;
            }
            String s3;
            if (ay3.findChildByText(s3 = Registry.getString(990322)) != null) {
                send(ay4.setAttribute(596359, s3).appendText((Object) buildTopic()));
                return;
            }
            String s4;
            if (ay3.findChildByText(s4 = Registry.getString(334239)) != null) {
                send(ay4.setAttribute(596359, s4).appendText((Object) BufferPool.newPacket()
                        .appendEncodedSlice(getLoginId()).appendByte(0).appendEncodedSlice(alias).appendByte(0)
                        .appendEncodedSlice(getCapitalizedName()).toBase64String()));
            }
            return;
        }
        if (ay1.findChildByTag(Registry.getString(269185)) != null) {
            XmlNode ay4;
            (ay4 = XmlNode.fromCode(138027).setType(200764)).addNamedChild(269185, 2104165)
                    .addTextElement(Registry.getString(531522), Registry.getString(266385));
            sendTagged(ay4);
            sequence = 60;
            return;
        }
        TileLoader.queueItemCode(this, 1017);
        resetTaskState();
        result = getStatusCode();
    }

}
