package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

// Chat session over a streamed XML connection, holding the contact groups
public class ChatSession
        extends ContactList {

    public  String  host, path;
    public  int     port;

    // resolver output and connection state
    private Object[] receiveBuffer;
    public Object result2;
    private Throwable error;
    private ByteStreamBridge encoder;

    // queued incoming messages and the outgoing stream
    private Vector pending;
    private Object[] sendBuffer;

    public String getLabel() {
        return Strings.displayName(name);
    }
    // session kind
    public int getAttributes() {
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
        pending = ByteStreamBridge.acquireVector();
        Section ch;
        (ch = new Section(this, 0, Registry.text(1041))).collapsed = true;
        defaultGroup = ch;
        host = Registry.emptyText();
        path = Registry.emptyText();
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
        pending = ByteStreamBridge.acquireVector();
        Section blk;
        int n = pb.readInt(); 
        while ( --n >= 0) {
            addGroup(new Section(this, pb));
        }
        (blk = new Section(this, pb).finishLoad()).collapsed = true;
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

    public int getStatusIcon() {
        if (state > 0 && state < 100) {
            return 382;
        }
        return getColor(result);
    }

    private String getIndex() {
        return ByteStreamBridge.buildString(ByteStreamBridge.acquireStringBuffer()
                .append('m').append(++serial));
    }

    private String getDisplayName() {
        Object d = this.result2;
        Dispatcher.checkCast();
        return (String) d;
    }

    // Standard group types
    public final ContactGroup newIgnoreGroup() {
        return new Section(this, -1, Registry.text(1042));
    }
    public final ContactGroup newHiddenGroup() {
        return new Section(this, -1, Registry.text(1044));
    }
    public final ContactGroup newPendingGroup() {
        return new Section(this, -1, Registry.text(1043));
    }
    public final ContactGroup newNotInListGroup() {
        return new Section(this, -1, Registry.text(1045));
    }

    // reset communications timers; force full contact refresh
    public final int getStatusCode() {
        resetTask();
        timeout = deadline = 0L;
        refreshContacts();
        return 0;
    }

    // Serialize outgoing message buffer to the connection
    public final int send(XmlNode ay) {
        return applyMode(ay.toTextBuffer().appendBlock(encoder != null));
    }

    private final String buildTopic() {
        String h = this.name;
        return ByteStreamBridge.acquirePacketBuffer().appendText(h).appendBuffer(ByteStreamBridge.acquirePacketBuffer().appendResource(591420)).finish();
    }

    private final String getLoginId() {
        return ByteStreamBridge.acquirePacketBuffer().appendText(alias).appendChar(64).appendText(host).toText();
    }

    private void failWith(Throwable p_1124) {
        Strings.reportError(this, p_1124.toString());
        resetTask();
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
                .setAttribute(793646, match == null ? Registry.text(400442) : null);
        if ( dest != null && !Strings.matchesKey(459595, dest)) {
            ay2.setAttribute(Registry.text(334001), dest);
        }
        return XmlNode.fromCode(138027).setType(200764).addNode(ay1.addNode(ay2));
    }

    private final int sendBytes(byte[] p_400) {
        resetDeadline();
        return applyMode(ByteStreamBridge.acquirePacketBuffer().appendBytes(p_400).appendBlock(encoder != null));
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
        resetTask();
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
            Strings.logCode(303);
        } else {
            String s;
            sendRequest(s = Globals.defaultContactId(), Globals.defaultContactName(),
                    Globals.defaultContactGroup());
            sendCommand(s, 0);
            sendCommand(s, 1);
        }
        return 0;
    }
    public final int beginLoad(String criteria) {
        Dispatcher.checkArg();
        int p_;
        if (0 != (p_ = super.beginLoad(criteria))) {
            return p_;
        }
        if (findChannel(criteria) == null) {
            groups.addElement(new Section(this, 1, criteria));
        }
        return 0;
    }

    public final int removeGroup(ContactGroup bg1) {
        Dispatcher.checkCast();
        int a;
        if (0 != (a = super.removeGroup(bg1))) {
            return a;
        }
        MathUtil.removeElement(groups, bg1);
        return 0;
    }

    // Send a chat message to a contact
    public final int addLeaf(HistoryEntry an1, String s, long i) {
        int a;
        if (0 != (a = super.addLeaf(an1, s, i))) {
            return a;
        }
        ++this.updateStamp;
        return send(XmlNode.fromCode(461262)
                .setAttribute(131632, an1.getAddress())
                .setType(263018).addNode(XmlNode.fromCode(265718).appendText((Object) s))
                .appendChild(400398, 2431743));
    }

    public final int updateContact(HistoryEntry an1, Object[] os) {
        int a;
        if (0 != (a = super.updateContact(an1, os))) {
            return a;
        }
        Dispatcher.checkCast();
        String id = ((ItemNode) an1).id;
        Object o = os[0];
        Dispatcher.checkCast();
        return sendRequest(id, (String) o, groupOf(an1).alias);
    }

    public final int moveContact(HistoryEntry an1, ContactGroup bg1, ContactGroup bg2) {
        int a;
        if (0 != (a = super.moveContact(an1, bg1, bg2))) {
            return a;
        }
        Dispatcher.checkCast();
        return sendRequest(((ItemNode) an1).id, an1.getNick(), bg2.alias);
    }

    public final int deleteContact(HistoryEntry an1) {
        Dispatcher.checkCast();
        if (!isReady()) {
            Strings.logCode(303);
        } else {
            sendRequest(an1.getAddress(), null, null);
        }
        return 0;
    }

    public final int syncContact(ItemNode ag1, int i) {
        Dispatcher.checkCast();
        if (!isReady()) {
            return 303;
        }
        ContactGroup bg1;
        sendRequest(ag1.id, ag1.getNick(),
                (bg1 = groupOf(ag1)) != notInListGroup && !ag1.pending ? bg1.alias : Registry.text(459595));
        return i;
    }

    // answer an invitation query
    private final boolean handleInvite(XmlNode ay) {
        XmlNode c2;
        if ((c2 = ay.findChild(331000, 1121076)) != null
                && Strings.matchesKey(196644, ay.getType())) {
            c2.setAttribute(262614, 1120533)
                    .setAttribute(460373, 1374).setAttribute(132289, 266385);
            send(ay.toReply());
            return true;
        }
        return false;
    }

    private final boolean replyEmpty(XmlNode ay1) {
        if (ay1.findChild(269233, 859048) != null && Strings.matchesKey(196644, ay1.getType())) {
            XmlNode reply;
            (reply = ay1.toReply()).children = null;
            send(reply);
            return true;
        }
        return false;
    }

    private final boolean handleSessionStart(XmlNode ay1) {
        if (sequence == 70 && Strings.matchesKey(396592, ay1.getType())) {
            sendTagged(XmlNode.fromCode(138027).setType(196644).appendChild(331000, 1055524));
            onSessionStarted();
            sequence = 80;
            return true;
        }
        return false;
    }

    private final boolean handleBind(XmlNode ay1) {
        if (ay1.findChild(269185, 2104165) != null && Strings.matchesKey(396592, ay1.getType())) {
            sendTagged(XmlNode.fromCode(138027).setType(200764).appendChild(463619, 2300805));
            sequence = 70;
            return true;
        }
        return false;
    }

    // fills the pending info screen stored under key 1314
    private final boolean handleInfoResult(XmlNode ay1) {
        if (ay1.findChild(334773, 662453) != null) {
            if (Strings.matchesKey(396592, ay1.getType())) {
                try {
                    Object[] os;
                    Object o = (os = (Object[]) Registry.get(1314))[0];
                    Dispatcher.checkCast();
                    if (((String) o).equals(ay1.getAttribute(131592))) {
                        Registry.put(1313, ((InfoScreen) os[1]).addText(ByteStreamBridge.buildString(
                                collectText(ByteStreamBridge.acquireStringBuffer(), ay1))).addImage(findImage(ay1)));
                    }
                } catch (Throwable e) {}
                return true;
            }
            if (Strings.matchesKey(334852, ay1.getType())) {
                try {
                    Object[] os;
                    Object o = (os = (Object[]) Registry.get(1314))[0];
                    Dispatcher.checkCast();
                    if (((String) o).equals(ay1.getAttribute(131592))) {
                        Registry.put(1313, ((InfoScreen) os[1]).addText(ay1.toString()));
                    }
                } catch (Throwable e) {}
                return true;
            }
        }
        return false;
    }

    private final boolean handleRoster(XmlNode ay1) {
        XmlNode query;
        if ((query = ay1.findChild(331000, 1055524)) != null) {
            String type;
            if (Strings.matchesKey(200764, type = ay1.getType())) {
                applyRoster(query);
                XmlNode reply;
                (reply = ay1.toReply()).children = null;
                send(reply);
                return true;
            }
            if (Strings.matchesKey(396592, type)) {
                beginRosterUpdate();
                applyRoster(query);
                if (MathUtil.sizeOf(groups) == 0) {
                    groups.addElement(new Section(this, 1, Registry.text(459595)));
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
        int i = MathUtil.sizeOf(items = ay1.children);
        while (--i >= 0) {
            XmlNode item;
            if (Strings.matchesKey(269347, (item = (XmlNode) items.elementAt(i)).tag)) {
                String id = item.getAttribute(198640);
                String subscription = item.getAttribute(793646);
                item.getAttribute(203808);
                String nickName = item.getAttribute(262614);
                boolean removed = Strings.matchesKey(400442, subscription);
                if (nickName == null) {
                    nickName = id;
                }
                String groupName;
                if (!MathUtil.hasText(groupName = item.childText(Registry.text(334001)))) {
                    groupName = Registry.text(459595);
                }
                HistoryEntry an1 = findByName((Object) id);
                Dispatcher.checkCast();
                ItemNode old = (ItemNode) an1;
                detachContact(old);
                if (!removed) {
                    ContactGroup group;
                    if ((group = findChannel(groupName)) == null) {
                        groups.addElement(group = new Section(this, 1, groupName));
                    }
                    ItemNode contact;
                    group.addContact((Object) (contact = new ItemNode(this, id, nickName, subscription)));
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
        Dispatcher.checkCast();
        Registry.put(1314, MathUtil.pair(index, ((ItemNode) oe).describe()));
        serial--;
        return sendTagged(XmlNode.fromCode(138027).setType(196644)
                .setAttribute(131632, oe.getAddress())
                .appendChild(334857, 662453));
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
                    if (MathUtil.hasText(path)) {
                        state = 3;
                    } else {
                        state = 2;
                        receiveBuffer = Encoder.resolve(this);
                    }
                } else if (MathUtil.hasText(host)) {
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
                    if (MathUtil.hasText(path)) {
                        state = 3;
                    } else if (error != null) {
                        failWith(error);
                    }
                } else if (MathUtil.hasText(host)) {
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
                    pendingTask = new RequestTask(ByteStreamBridge.buildString(ByteStreamBridge.acquireStringBuffer()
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
                        abort();
                        break;
                    }
                }
                if (pendingTask.getState() == 2) {
                    sequence = 50;
                    state = 5;
                    sendBuffer = OptionsPainter.createTask(this);
                    Cache.dirty = true;
                    sendHello();
                } else if (pendingTask.getState() <= 0) {
                    resetTask();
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
            resetTask();
            result = getStatusCode();
        }

        // keepalive
        if (timeout > 0L && Dispatcher.isPast(deadline)) {
            sendBytes(new byte[] {32});
        }
    }

    private final void dispatch(XmlNode ay1) {
        String tag = ay1.tag;
        if (Strings.matchesKey(858724, tag)) {
            return;
        }
        if (Strings.matchesKey(990155, tag)) {
            handleFeatures(ay1);
            return;
        }
        if (Strings.matchesKey(596954, tag)) {
            handleChallenge(ay1);
            return;
        }
        if (Strings.matchesKey(465891, tag)) {
            sendHello();
            return;
        }
        if (Strings.matchesKey(531434, tag)) {
            handlePresence(ay1);
            return;
        }
        if (Strings.matchesKey(461262, tag)) {
            handleMessage(ay1);
            return;
        }
        if (Strings.matchesKey(465906, tag)) {
            handleFailure();
            return;
        }
        if (Strings.matchesKey(661319, tag)) {
            startCompression();
            return;
        }
        if (Strings.matchesKey(138027, ay1.tag)) {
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
        return (XmlNode) MathUtil.popFirst(pending);
    }

    private final void prepareSend() {
        pendingTask.exchange(buffer);
        OptionsPainter.process(this, buffer.data);
        OptionsPainter.write(sendBuffer, encoder != null
                             ? encoder.pack(buffer).flush()
                             : buffer);
    }

    // Send a subscription request (0), approval (1) or other presence type
    public final void sendCommand(String s, int i) {
        if (!isReady()) {
            Strings.logCode(303);
            return;
        }
        send(XmlNode.fromCode(531434)
            .setAttribute(131632, s)
            .setType(i == 0 ? 596264 : i == 1 ? 661800 : 792870)
            .addNode(XmlNode.fromCode(268454)
                .setName(2038496)
                .appendText((Object) nick)));
    }

    // Map a menu index to a presence mode
    public final void selectStatus(int i) {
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
        connect(0);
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
                presence.setAttribute(269332, 269247);
                i = 641;
                break;
            case 3:
                presence.setType(596398);
                break;
            case 4:
                presence.setAttribute(269332, 263018);
                i = 640;
                break;
            case 5:
                presence.setAttribute(269332, 203717);
                i = 642;
                break;
            case 6:
                presence.setAttribute(269332, 138179);
                i = 645;
                break;
            default:
                break;
        }
        if (i != 0) {
            presence.setAttribute(Registry.text(531530), Registry.text(65747));
            presence.setAttribute(395629, i);
            presence.newChild(268454, 2038496).appendText((Object) nick);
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
        return connect(0);
    }

    private void sendHello() {
        sendBytes(ByteStreamBridge.acquirePacketBuffer().appendResource(8133198).appendText(getLabel())
                .appendResource(138304).toBytes());
    }

    // look up a group by name
    private Section findChannel(String matchqual) {
        Vector bg;
        int i;
        Dispatcher.checkState();
        i = MathUtil.sizeOf(bg = this.groups);
        do {
            if ( --i < 0) {
                return null;
            }
        } while (!Strings.equal(matchqual, ((Section) bg.elementAt(i)).alias));
        return (Section) bg.elementAt(i);
    }

    private int sendTagged(XmlNode ay) {
        return send(ay.setAttribute(131592, getIndex()));
    }

    private ItemNode findParticipant(String name) {
        Dispatcher.checkArg();
        return (ItemNode) findByName((Object) name);
    }

    // change group title
    public final int setAlias(ContactGroup bg, String val) {
        Dispatcher.checkArg();
        Dispatcher.checkCast();
        int a;
        if (0 != (a = super.setAlias(bg, val))) {
            return a;
        }
        if (MathUtil.sizeOf(bg.contacts) == 0) {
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
            host = Registry.emptyText();
        } else {
            path = Registry.emptyText();
        }
        return 0;
    }

    private final void releaseBuffers() {
        Section.reset();
        OptionsPainter.clearTask(sendBuffer);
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
        if (getAttributes() == 2 && name.endsWith(Registry.text(662230))) {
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
        if ((indexOf = (s = Globals.decode(Strings.textOf(ay1.text)).asString()).indexOf(Registry.text(399829))) >= 0) {
            indexOf += 7;
            response.appendText((Object) buildDigestResponse(getName2(), getPassword(), getLabel(),
                    Strings.substring(s, indexOf, s.indexOf(34, indexOf))));
        }
        send(response);
    }

    private static String buildDigestResponse(String user, String password, String realm, String nonce) {
        Dispatcher.checkArg();
        Dispatcher.checkArg();
        Dispatcher.checkArg();
        Dispatcher.checkArg();
        String cnonce;
        return ByteStreamBridge.acquirePacketBuffer().appendResource(661952).appendText(user).appendResource(596426)
                .appendText(realm).appendResource(596435).appendText(nonce).appendResource(1448412)
                .appendText(cnonce = MathUtil.nonce()).appendResource(1841650).appendText(realm).appendResource(793102)
                .appendText(ByteStreamBridge.acquirePacketBuffer().appendText(ByteStreamBridge.acquirePacketBuffer()
                        .appendText(user).appendChar(58).appendText(realm).appendChar(58).appendUtf8(password).digest()
                        .appendChar(58).appendText(nonce).appendChar(58).appendText(cnonce).digest().toHex())
                        .appendChar(58).appendText(nonce).appendResource(662042)
                        .appendText(cnonce).appendChar(58).appendResource(264222).appendChar(58)
                        .appendText(ByteStreamBridge.acquirePacketBuffer().appendResource(1186340).appendText(realm).digest().toHex())
                        .digest().toHex())
                .appendResource(989750).finish();
    }

    private final void handleMessage(XmlNode ay1) {
        String s;
        if (findParticipant(s = stripResource(ay1.getAttribute(262894))) != null) {
            StringBuffer buffer = ByteStreamBridge.acquireStringBuffer();
            XmlNode ay2;
            String s1;
            if ((ay2 = ay1.getChild(465959)) != null && (s1 = Strings.textOf(ay2.text)) != null) {
                buffer.append(s1).append('\n');
            }
            XmlNode ay3;
            String s2;
            if ((ay3 = ay1.getChild(265718)) != null && (s2 = Strings.textOf(ay3.text)) != null) {
                buffer.append(s2);
            }
            String s3;
            if ((s3 = ByteStreamBridge.buildString(buffer)).length() > 0) {
                addMessage(s, 0L, s3);
            }
        }
    }

    private final void handlePresence(XmlNode ay1) {
        String s = ay1.getType();
        String s1 = Registry.text(596407);
        String s2 = s != null ? s : s1;
        String s3;
        if ((s3 = stripResource(ay1.getAttribute(262894))) == null) {
            return;
        }
        ItemNode ag1 = findParticipant(s3);
        if (Strings.matchesKey(596264, s2)) {
            if (ag1 == null) {
                ContactGroup group = this.defaultGroup;
                ItemNode ag2;
                (ag2 = new ItemNode(this, s3, nameOf(ay1, s3), null)).pending = true;
                ag1 = ag2;
                group.addContact((Object) ag2);
            }
            ag1.applyPresence(s2, ay1);
            Dispatcher.alert(3);
            addMessage(s3, 0L, Registry.text(1015));
            return;
        }
        if (ag1 != null) {
            ag1.applyPresence(s2, ay1);
        }
    }

    private static String nameOf(XmlNode ay1, String s) {
        try {
            return Strings.textOf(ay1.getChild(268454).text);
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
        return Strings.prefix(s, indexOf);
    }

    // first decodable image in the node tree
    private final Image findImage(XmlNode ay1) {
        Object o = null;
        String s;
        String s1;
        if (Strings.matchesKey(400377, ay1.tag) && (s = Strings.textOf(ay1.text)) != null
                && MathUtil.hasText(s1 = MathUtil.trim(s))) {
            try {
                return Globals.decode(s1).toImage();
            } catch (Throwable e) {}
        }
        int d = MathUtil.sizeOf(ay1.children);
        Image image;
        do {
            if (--d < 0) {
                return null;
            }
        } while ((image = findImage(ay1.childAt(d))) == null);
        return image;
    }

    private final StringBuffer collectText(StringBuffer buffer, XmlNode ay1) {
        if (!Strings.matchesKey(334847, ay1.tag)) {
            String s;
            String s1;
            if ((s = Strings.textOf(ay1.text)) != null && MathUtil.hasText(s1 = MathUtil.trim(s))) {
                buffer.append(s1).append('\n');
            }
            for (int i = 0; i < MathUtil.sizeOf(ay1.children); i++) {
                collectText(buffer, ay1.childAt(i));
            }
            return buffer;
        }
        return buffer;
    }

    private final void startCompression() {
        sendBytes(new byte[]{56, 17});
        encoder = new ByteStreamBridge();
        sendHello();
    }

    private final void handleFeatures(XmlNode ay1) {
        XmlNode ay2;
        String s;
        if (Registry.flag(297) && (ay2 = ay1.findChild(727373, 2300210)) != null
                && ay2.findText(s = Registry.text(268669)) != null) {
            XmlNode ay3;
            (ay3 = XmlNode.fromCode(530247)).setName(2300248).setAttribute(Registry.text(399745), s);
            send(ay3);
            return;
        }
        XmlNode ay3;
        if ((ay3 = ay1.child(Registry.text(661895))) != null) {
            XmlNode ay4 = XmlNode.fromCode(264222).setName(2104133);
            String s1;
            if (ay3.findText(s1 = Registry.text(661924)) != null) {
                send(ay4.setAttribute(596359, s1));
                return;
            }
            String s2;
            if (ay3.findText(s2 = Registry.text(924049)) != null) {
                send(ay4.setAttribute(596359, s2).appendText((Object) ByteStreamBridge.acquirePacketBuffer()
                        .appendChar(0).appendText(alias).appendChar(0).appendText(getDisplayName()).finish()));
                return;
            }
            String s3;
            if (ay3.findText(s3 = Registry.text(990322)) != null) {
                send(ay4.setAttribute(596359, s3).appendText((Object) buildTopic()));
                return;
            }
            String s4;
            if (ay3.findText(s4 = Registry.text(334239)) != null) {
                send(ay4.setAttribute(596359, s4).appendText((Object) ByteStreamBridge.acquirePacketBuffer()
                        .appendUtf8(getLoginId()).appendChar(0).appendUtf8(alias).appendChar(0)
                        .appendUtf8(getPassword()).finish()));
            }
            return;
        }
        if (ay1.child(Registry.text(269185)) != null) {
            XmlNode ay4;
            (ay4 = XmlNode.fromCode(138027).setType(200764)).newChild(269185, 2104165)
                    .setAttribute(Registry.text(531522), Registry.text(266385));
            sendTagged(ay4);
            sequence = 60;
            return;
        }
        Strings.reportErrorCode(this, 1017);
        resetTask();
        result = getStatusCode();
    }

}
