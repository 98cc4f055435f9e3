/*
 * Runs one chat account's connection as a state machine that onLoaded advances one step per call:
 * it resolves the address, opens a RequestTask to host:port, sends the opening bytes, then reads
 * stanzas that enqueue stores and pollMessage hands to dispatch one at a time. dispatch routes
 * stanzas to the handshake handlers (features, challenge, bind, session, roster), which raise
 * sequence from 60 to 100, and to presence and message handlers that update contacts. Contact
 * edits, moves and removals all go out as roster items built by buildRequest, and presence changes
 * go out through sendMode. state, sequence, serial, deadline and the pending queue are shared
 * across these paths, and the lookup worker reports back through setHostPort and setError.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

// Chat session over a streamed XML connection, holding the contact groups
public class ChatSession
        extends ContactList implements NodeSink {

    /**
     * Address of the server: host and port form the task address in state 3, and writeList
     * persists host, port and path in that order. path takes the place of host only when isGroup
     * is true.
     */
    public  String  host, path;
    public  int     port;

    // arguments handed to the address lookup worker, and connection state
    private Object[] lookupArgs;
    /**
     * State 4 of a retryable session waits while this is null and aborts the task when it holds a
     * Throwable; handleFeatures reads it as a String for one of the login options.
     */
    public Object loginToken;
    /**
     * Set only by setError while state is 2; state 2 turns it into failWith, and endLoad and state
     * 0 clear it.
     */
    private Throwable error;
    /**
     * Non-null once startCompression runs. While set, it turns on the block flag in send and
     * sendBytes, and feedReader routes incoming bytes through it. State 0 clears it.
     */
    private BufferPool encoder;

    // queued incoming messages and the reader state of the incoming stream
    private Vector pending;
    /**
     * Opened by Task.openReader when the task reaches state 2, fed by feedReader and closed by
     * releaseBuffers.
     */
    private Object[] readerState;

    /**
     * Used both as the text inside the hello bytes and as the realm in the digest response.
     */
    public String getLabel() {
        return TileLoader.afterAt(name);
    }
    // session kind
    public int getListType() {
        // isRetryable tests for this value, so in this class only the name decides that check.
        return 2;
    }
    // whether the session keeps its address in path instead of host
    public boolean isGroup() {
        // Because this returns false, onLoaded and updateIdentity take the host branch in this
        // class.
        return false;
    }
    public int getExtraFlags() {
        return 399941;
    }
    public String getUserName() {
        return alias;
    }

    // constructors
    public ChatSession(int id, String name, String password) {
        // A new session starts with remoteId 1 (the mode sent once the roster arrives), a
        // collapsed default group, and host and path both set to the application name. onLoaded
        // skips the address lookup whenever host has text.
        super(id, name, password);
        remoteId = 1;
        pending = BufferPool.acquireVector();
        Section group;
        (group = new Section(this, 0, Registry.getString(1041))).collapsed = true;
        defaultGroup = group;
        host = Registry.getAppName();
        path = Registry.getAppName();
    }

    // serialize to backend store
    public final ContactList writeList(PacketBuffer pb,
                                   boolean keepGroups, boolean full) {
        // host, port as a big-endian short, and path follow the base record. The reading
        // constructor consumes them last and in the same order, so any field added here must be
        // read at the same position there.
        super.writeList(pb, keepGroups, full);
        {
            pb.appendPrefixedAscii(host).appendShortBE(port).appendPrefixedAscii(path);
        }
        return this;
    }
    // deserialize from backend store
    public ChatSession(PacketBuffer pb) {
        super(pb);
        pending = BufferPool.acquireVector();
        Section group;
        // A group count comes first, followed by that many sections; a count of zero or less adds
        // none. The default group follows; it is selected entirely and collapsed.
        int n = pb.readInt(); 
        while ( --n >= 0) {
            addGroup(new Section(this, pb));
        }
        (group = new Section(this, pb).selectAll()).collapsed = true;
        defaultGroup = group;
        {
            // These three reads must stay last and in this order to mirror writeList.
            host = pb.readCharString();
            port = pb.readShortBE();
            path = pb.readCharString();
        }
    }

    /**
     * Maps presence modes 0 to 5 to fixed codes; any other mode, including 6, falls to the last
     * value. getKind feeds it the mode kept in result.
     */
    public final static int presenceIcon(int mode) 
    {
        switch (mode) 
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
        // While the connection is in states 1 to 99, one connecting code is returned; at 0, or
        // from 100 up, the current presence mode decides.
        if (state > 0 && state < 100) {
            return 382;
        }
        return presenceIcon(result);
    }

    /**
     * Pre-increments serial, so after state 3 resets serial to 0 the ids run m1, m2 and so on.
     */
    private String nextRequestId() {
        return BufferPool.buildNameString(BufferPool.acquireStringBuffer()
                .append('m').append(++serial));
    }

    private String getLoginToken() {
        Object value = this.loginToken;
        Dispatcher.doNothing();
        return (String) value;
    }

    // Standard group types
    public final ContactGroup newIgnoreGroup() {
        // Each standard group is built with id -1 and a registry title; none of them is added to
        // groups here.
        return new Section(this, -1, Registry.getString(1042));
    }
    public final ContactGroup newHiddenGroup() {
        return new Section(this, -1, Registry.getString(1044));
    }
    public final ContactGroup newPendingGroup() {
        return new Section(this, -1, Registry.getString(1043));
    }
    public final ContactGroup newNotInListGroup() {
        return new Section(this, -1, Registry.getString(1045));
    }

    // reset communications timers; force full contact refresh
    public final int getStatusCode() {
        // Resets the task and clears timeout and deadline, which stops the keepalive. It then
        // refreshes the contacts and returns 0, and callers assign that 0 to result to clear the
        // presence mode.
        resetTaskState();
        timeout = deadline = 0L;
        refreshContacts();
        return 0;
    }

    // Serialize outgoing message buffer to the connection
    public final int send(XmlNode node) {
        // The flag passed to appendBlock is true only after compression has started. send does not
        // move the keepalive deadline; only sendBytes does.
        return dispatchRequest(node.toTextBuffer().appendBlock(encoder != null));
    }

    final String buildTopic() {
        String login = this.name;
        // Text for one login option: the account name in raw ASCII followed by a fixed coded
        // fragment, the whole Base64-encoded.
        return BufferPool.newPacket().appendAsciiRaw(login).appendBuffer(BufferPool.newPacket().appendVarInt(591420)).toBase64String();
    }

    private final String getLoginId() {
        // Joins alias, the byte 64 and host into the string used first in the password login
        // option.
        return BufferPool.newPacket().appendAsciiRaw(alias).appendByte(64).appendAsciiRaw(host).takeString();
    }

    private void failWith(Throwable cause) {
        // Queues the error text for the user, resets the task, and leaves result at the 0 that
        // getStatusCode returns.
        TileLoader.queueItemStr(this, cause.toString());
        resetTaskState();
        result = getStatusCode();
    }

    public final int checkToggleInvisible(HistoryEntry entry) {
        // All three visibility and ignore toggles answer 1016 without sending anything;
        // checkRenameGroup gives the same code for a non-empty group.
        return 1016;
    }

    public final int checkToggleIgnore(HistoryEntry entry) {
        return 1016;
    }

    public final int checkToggleVisible(HistoryEntry entry) {
        return 1016;
    }

    // send a roster item update
    private final int sendRequest(String id, String nickName, String groupName) {
        // Every roster change goes out as a tagged request, so each carries a fresh m-prefixed id.
        return sendTagged(buildRequest(id, nickName, groupName));
    }
    private static XmlNode buildRequest(String id, String nickName, String groupName) {
        // A null nickName gives the item the registry string 400442 as its subscription value,
        // which applyRoster reads as removal; checkRemoveContact relies on this by passing nulls.
        // The group child is added only for a non-null name other than the default name 459595, so
        // when syncContact sends that name the item has no group.
        XmlNode query = XmlNode.fromCode(331000).setName(1055524);
        XmlNode item = XmlNode.fromCode(269347)
                .setAttribute(198640, id)
                .setAttribute(262614, nickName)
                .setAttribute(793646, nickName == null ? Registry.getString(400442) : null);
        if ( groupName != null && !TileLoader.matchesKey(459595, groupName)) {
            item.addTextElement(Registry.getString(334001), groupName);
        }
        return XmlNode.fromCode(138027).setType(200764).addChild(query.addChild(item));
    }

    private final int sendBytes(byte[] data) {
        // Resetting before the dispatch means every raw write, including the keepalive itself,
        // pushes the next keepalive a full timeout ahead.
        resetDeadline();
        return dispatchRequest(BufferPool.newPacket().appendBytes(data).appendBlock(encoder != null));
    }

    private final void resetDeadline() {
        // For example, at time T with the short setting, the deadline becomes T+25000 ms;
        // otherwise it becomes T+60000 ms.
        long delay = timeout = ConfigParser.isShortTimeout() ? 25000L : 60000L;
        deadline = System.currentTimeMillis() + delay;
    }

    // create new found-list peer
    public final HistoryEntry createContact(String s) {
        // Found-list peers are not supported; callers get null.
        return null;
    }

    public final int endLoad() {
        int code;
        // Only after the base class accepts the end does the session drop its task, presence mode,
        // sequence, lookup arguments, error and buffered stanzas.
        if (0 != (code = super.endLoad())) {
            return code;
        }
        resetTaskState();
        result = getStatusCode();
        sequence = 0;
        lookupArgs = null;
        error = null;
        releaseBuffers();
        return 0;
    }

    public final int addContactRecord(Object criteria) {
        return 0;
    }

    // Add the default contact and subscribe to it
    public final int requestUserList() {
        // Sends the default contact as a roster item in the default group, then a subscription
        // request (type 0) and an approval (type 1) for it. When not ready, only log code 303 is
        // queued; 0 is returned either way.
        if (!isReady()) {
            TileLoader.queueLog(303);
        } else {
            String contactId;
            sendRequest(contactId = AppCommands.defaultContactId(), AppCommands.defaultContactId(),
                    AppCommands.defaultContactGroup());
            sendCommand(contactId, 0);
            sendCommand(contactId, 1);
        }
        return 0;
    }
    public final int validateName(String groupName) {
        Dispatcher.doNothing();
        int code;
        if (0 != (code = super.validateName(groupName))) {
            return code;
        }
        // A name already used by a group is left alone, so no duplicate is added; a new group gets
        // id 1, like groups made from the roster.
        if (findChannel(groupName) == null) {
            groups.addElement(new Section(this, 1, groupName));
        }
        return 0;
    }

    public final int checkGroupRemove(ContactGroup group) {
        Dispatcher.doNothing();
        int code;
        if (0 != (code = super.checkGroupRemove(group))) {
            return code;
        }
        // Only removes the group from the local list; no request is sent.
        Lists.removeElement(groups, group);
        return 0;
    }

    // Send a chat message to a contact
    public final int checkSendMessage(HistoryEntry entry, String text, long time) {
        int code;
        if (0 != (code = super.checkSendMessage(entry, text, time))) {
            return code;
        }
        // updateStamp rises before the send, so it rises even when send reports a failure.
        ++this.updateStamp;
        return send(XmlNode.fromCode(461262)
                .setAttribute(131632, entry.getAlias())
                .setType(263018).addChild(XmlNode.fromCode(265718).appendText(text))
                .addChildElement(400398, 2431743));
    }

    public final int checkEdit(HistoryEntry entry, Object[] args) {
        int code;
        if (0 != (code = super.checkEdit(entry, args))) {
            return code;
        }
        Dispatcher.doNothing();
        // args[0] is taken as the new nickname. The contact stays in its current group, whose
        // alias is resent with the item.
        String id = ((ItemNode) entry).label;
        Object nickName = args[0];
        Dispatcher.doNothing();
        return sendRequest(id, (String) nickName, findGroup(entry).alias);
    }

    public final int checkMove(HistoryEntry entry, ContactGroup fromGroup, ContactGroup toGroup) {
        int code;
        if (0 != (code = super.checkMove(entry, fromGroup, toGroup))) {
            return code;
        }
        Dispatcher.doNothing();
        // Resends the contact's current name with the target group's alias; local groups are not
        // changed here.
        return sendRequest(((ItemNode) entry).label, entry.getName(), toGroup.alias);
    }

    public final int checkRemoveContact(HistoryEntry entry) {
        Dispatcher.doNothing();
        if (!isReady()) {
            TileLoader.queueLog(303);
        } else {
            // Null nickname and group make buildRequest mark the item for removal; nothing local
            // changes until a roster update passes through applyRoster.
            sendRequest(entry.getAlias(), null, null);
        }
        return 0;
    }

    public final int syncContact(ItemNode contact, int mode) {
        Dispatcher.doNothing();
        if (!isReady()) {
            return 303;
        }
        ContactGroup group;
        sendRequest(contact.label, contact.getName(),
                (group = findGroup(contact)) != notInListGroup && !contact.pending ? group.alias : Registry.getString(459595));
        return mode;
    }

    // answer an invitation query
    private final boolean handleInvite(XmlNode stanza) {
        XmlNode query;
        // Only a matching query in a stanza of type 196644 is answered: three coded text elements
        // are added to that query, and the stanza is sent back after finish.
        if ((query = stanza.findChildByTagAndName(331000, 1121076)) != null
                && TileLoader.matchesKey(196644, stanza.getType())) {
            query.addTextElementCoded(262614, 1120533)
                    .addTextElementCoded(460373, 1374).addTextElementCoded(132289, 266385);
            send(stanza.finish());
            return true;
        }
        return false;
    }

    private final boolean replyEmpty(XmlNode stanza) {
        if (stanza.findChildByTagAndName(269233, 859048) != null && TileLoader.matchesKey(196644, stanza.getType())) {
            XmlNode reply;
            (reply = stanza.finish()).children = null;
            send(reply);
            return true;
        }
        return false;
    }

    private final boolean handleSessionStart(XmlNode stanza) {
        // Matches on sequence and type alone, with no child check, so dispatch tries it only after
        // the handlers that need specific children. It requests the roster with the query code
        // handleRoster looks for and moves sequence from 70 to 80.
        if (sequence == 70 && TileLoader.matchesKey(396592, stanza.getType())) {
            sendTagged(XmlNode.fromCode(138027).setType(196644).addChildElement(331000, 1055524));
            markRenamed();
            sequence = 80;
            return true;
        }
        return false;
    }

    private final boolean handleBind(XmlNode stanza) {
        // A result carrying the bind child answers the request sent from handleFeatures at
        // sequence 60; the next tagged request moves sequence to 70.
        if (stanza.findChildByTagAndName(269185, 2104165) != null && TileLoader.matchesKey(396592, stanza.getType())) {
            sendTagged(XmlNode.fromCode(138027).setType(200764).addChildElement(463619, 2300805));
            sequence = 70;
            return true;
        }
        return false;
    }

    // fills the pending info screen stored under key 1314
    private final boolean handleInfoResult(XmlNode stanza) {
        // Both result types are claimed once the child is present, even when the id does not
        // match. A missing slot, wrong types or a failing build are caught and ignored, so the
        // stanza is still consumed.
        if (stanza.findChildByTagAndName(334773, 662453) != null) {
            if (TileLoader.matchesKey(396592, stanza.getType())) {
                try {
                    Object[] request;
                    Object requestId = (request = (Object[]) Registry.getSlot(1314))[0];
                    Dispatcher.doNothing();
                    // The id is the one checkContact stored and sendTagged attached, so replies to
                    // any other request leave slot 1313 untouched.
                    if (((String) requestId).equals(stanza.getAttribute(131592))) {
                        // The builder gets all text gathered by collectText and the first image
                        // findImage finds, and the result is stored under key 1313.
                        Registry.setSlot(1313, ((MessageBuilder) request[1]).setCaption(BufferPool.buildNameString(
                                collectText(BufferPool.acquireStringBuffer(), stanza))).setImage(findImage(stanza)));
                    }
                } catch (Throwable e) {}
                return true;
            }
            if (TileLoader.matchesKey(334852, stanza.getType())) {
                try {
                    Object[] request;
                    Object requestId = (request = (Object[]) Registry.getSlot(1314))[0];
                    Dispatcher.doNothing();
                    if (((String) requestId).equals(stanza.getAttribute(131592))) {
                        // For this type the caption is the stanza's whole text form.
                        Registry.setSlot(1313, ((MessageBuilder) request[1]).setCaption(stanza.toString()));
                    }
                } catch (Throwable e) {}
                return true;
            }
        }
        return false;
    }

    private final boolean handleRoster(XmlNode stanza) {
        XmlNode query;
        if ((query = stanza.findChildByTagAndName(331000, 1055524)) != null) {
            String type;
            // Type 200764 carries an update pushed to the session: its items are merged into the
            // current groups and an empty acknowledgement is sent back.
            if (TileLoader.matchesKey(200764, type = stanza.getType())) {
                applyRoster(query);
                XmlNode reply;
                (reply = stanza.finish()).children = null;
                send(reply);
                return true;
            }
            // A full roster result replaces all groups; if none remain, a default-named group is
            // added, so the list is never empty. state becomes 100, the remembered remoteId mode
            // is sent through setStatus, and sequence reaches 100.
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

    private final void applyRoster(XmlNode query) {
        Vector groups = this.groups;
        Vector items;
        // Items are walked from last to first; children with other tags are skipped.
        int i = Lists.size(items = query.children);
        while (--i >= 0) {
            XmlNode item;
            if (TileLoader.matchesKey(269347, (item = (XmlNode) items.elementAt(i)).tag)) {
                String id = item.getAttribute(198640);
                String subscription = item.getAttribute(793646);
                item.getAttribute(203808);
                String nickName = item.getAttribute(262614);
                // The subscription value 400442 marks removal, matching what buildRequest sends
                // for a null nickname.
                boolean removed = TileLoader.matchesKey(400442, subscription);
                if (nickName == null) {
                    nickName = id;
                }
                String groupName;
                if (!Lists.hasText(groupName = item.getChildText(Registry.getString(334001)))) {
                    groupName = Registry.getString(459595);
                }
                HistoryEntry entry = getContact(id);
                Dispatcher.doNothing();
                ItemNode old = (ItemNode) entry;
                // The old contact is removed first. Unless the item is a removal, a fresh ItemNode
                // goes into the named group, created with id 1 if missing, and takes over the old
                // contact's data through copyFrom. A missing name falls back to the id, and a
                // blank group to the default name.
                removeContact(old);
                if (!removed) {
                    ContactGroup group;
                    if ((group = findChannel(groupName)) == null) {
                        groups.addElement(group = new Section(this, 1, groupName));
                    }
                    ItemNode contact;
                    group.add(contact = new ItemNode(this, id, nickName, subscription));
                    contact.copyFrom(old);
                }
            }
        }
    }

    // Request contact info; the pending request is stored under key 1314
    public final int checkContact(HistoryEntry entry) {
        if (!isReady()) {
            return 303;
        }
        // serial is stepped back after the id is taken, so that sendTagged, which calls
        // nextRequestId again, produces the same id. With serial 4, the stored id is m5, serial
        // returns to 4, and the sent stanza also carries m5, which handleInfoResult then matches.
        String requestId = nextRequestId();
        Dispatcher.doNothing();
        Registry.setSlot(1314, Lists.pair(requestId, new MessageBuilder(entry)));
        serial--;
        return sendTagged(XmlNode.fromCode(138027).setType(196644)
                .setAttribute(131632, entry.getAlias())
                .addChildElement(334857, 662453));
    }

    // Advance the connection state machine by one step
    public final void onLoaded() {
        // States are 0 idle, 1 choose the address, 2 wait for the lookup, 3 open the task, 4 wait
        // for the connection, and 5 or above read. Each call performs at most one step, and
        // sequence records the step reached.
        switch (state) {
            case 0:
                // Tears everything down: the buffered stanzas and reader, the lookup worker's
                // first argument, the error, sequence and the compression encoder.
                releaseBuffers();
                clearFirstSlot(lookupArgs);
                lookupArgs = null;
                error = null;
                sequence = 0;
                encoder = null;
                break;
            case 1:
                sequence = 10;
                // A known address skips straight to state 3; otherwise a lookup worker is started,
                // and state 2 waits for setHostPort or setError.
                if (isGroup()) {
                    if (Lists.hasText(path)) {
                        state = 3;
                    } else {
                        state = 2;
                        lookupArgs = Encoder.resolve(this);
                    }
                } else if (Lists.hasText(host)) {
                    state = 3;
                } else {
                    state = 2;
                    lookupArgs = MapItemGroup.prepareArgs(this);
                }
                Cache.dirty = true;
                break;
            case 2:
                // Stays in state 2 until the worker fills in host or records an error; both
                // callbacks are ignored in any other state.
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
                // serial restarts at 0, so request ids begin at m1 on each connection.
                serial = 0;
                {
                    // The task address is host and port joined by a colon; for example, host h and
                    // port 5222 give h:5222.
                    pendingTask = new RequestTask(BufferPool.buildNameString(BufferPool.acquireStringBuffer()
                        .append(host).append(':').append(port)));
                }
                state = 4;
                // A retryable session also starts Encoder, whose outcome arrives in loginToken and
                // gates state 4.
                if (isRetryable()) {
                    Encoder.start(this);
                }
                Cache.dirty = true;
                break;

            case 4:
                // Buffers from any earlier stream are dropped on each pass through state 4.
                releaseBuffers();
                sequence = 40;
                if (isRetryable()) {
                    // A retryable session waits here while loginToken is null and aborts the task
                    // if it holds a Throwable.
                    if (loginToken == null) {
                        break;
                    }
                    if (loginToken instanceof Throwable) {
                        abortTask();
                        break;
                    }
                }
                // Task state 2 moves the machine to reading: the reader opens and the hello bytes
                // go out. A task state of 0 or below resets the task, and any other value keeps
                // waiting.
                if (pendingTask.getState() == 2) {
                    sequence = 50;
                    state = 5;
                    readerState = Task.openReader(this);
                    Cache.dirty = true;
                    sendHello();
                } else if (pendingTask.getState() <= 0) {
                    resetTaskState();
                }
                Cache.dirty = true;
                break;
            default:
                XmlNode stanza;
                // At most one queued stanza is dispatched per call, even when the reader produced
                // several.
                feedReader();
                if ((stanza = pollMessage()) != null) {
                    dispatch(stanza);
                    Cache.dirty = true;
                    Cache.received = true;
                }
                break;
        }

        // In any state, a nonzero presence mode together with a task in state 0 sends the machine
        // back to state 0 and clears result.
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

    private final void dispatch(XmlNode stanza) {
        // One tag is ignored outright, and a fixed set of tags go to their own handlers. Stanzas
        // with tag 138027 try the request handlers in order, and the first that returns true
        // consumes the stanza. Anything else is dropped.
        String tag = stanza.tag;
        if (TileLoader.matchesKey(858724, tag)) {
            return;
        }
        if (TileLoader.matchesKey(990155, tag)) {
            handleFeatures(stanza);
            return;
        }
        if (TileLoader.matchesKey(596954, tag)) {
            handleChallenge(stanza);
            return;
        }
        // This tag restarts the stream by sending the hello bytes again.
        if (TileLoader.matchesKey(465891, tag)) {
            sendHello();
            return;
        }
        if (TileLoader.matchesKey(531434, tag)) {
            handlePresence(stanza);
            return;
        }
        if (TileLoader.matchesKey(461262, tag)) {
            handleMessage(stanza);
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
        if (TileLoader.matchesKey(138027, stanza.tag)) {
            if (replyEmpty(stanza)) {
                return;
            }
            if (handleInfoResult(stanza)) {
                return;
            }
            if (handleBind(stanza)) {
                return;
            }
            if (handleSessionStart(stanza)) {
                return;
            }
            if (handleInvite(stanza)) {
                return;
            }
            if (handleRoster(stanza)) {
                return;
            }
        }
    }

    private final XmlNode pollMessage() {
        // Removes and returns the oldest queued stanza, or null when the queue is empty.
        return (XmlNode) Lists.popFirst(pending);
    }

    private final void feedReader() {
        // Reads what the task has into outBuffer and counts its size, then hands the bytes to the
        // reader, passing them through the encoder once compression is on.
        pendingTask.receive(outBuffer);
        Task.countReceived(this, outBuffer.size);
        Task.appendInput(readerState, encoder != null
                             ? encoder.queueOutput(outBuffer).takeOutput()
                             : outBuffer);
    }

    // Send a subscription request (0), approval (1) or other presence type
    public final void sendCommand(String contactId, int type) {
        if (!isReady()) {
            TileLoader.queueLog(303);
            return;
        }
        // Types 0 and 1 select two fixed presence types, and any other value selects a third; the
        // child carries alias as its text.
        send(XmlNode.fromCode(531434)
            .setAttribute(131632, contactId)
            .setType(type == 0 ? 596264 : type == 1 ? 661800 : 792870)
            .addChild(XmlNode.fromCode(268454)
                .setName(2038496)
                .appendText(alias)));
    }

    // Map a menu index to a presence mode
    public final void setMode(int i) {
        int code;
        // Menu indexes map 0→1, 1→4, 2→2, 3→5 and 4→3; any other index ends the session through
        // endLoad.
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
        // When connected, the mode is sent at once. Otherwise it is kept in remoteId, which
        // handleRoster sends once the roster arrives, and a connection is started unless one is
        // already running.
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
        // Group sessions are always sent as mode 1.
        if (isGroup()) {
            mode = 1;
        }
        // result keeps the mode for getKind and for the reset check at the end of onLoaded.
        this.result = mode;
        XmlNode presence = XmlNode.fromCode(531434);
        int textCode = 0;
        switch (mode) {
            case 1:
                textCode = 639;
                break;
            case 2:
                presence.addTextElementCoded(269332, 269247);
                textCode = 641;
                break;
            case 3:
                // Mode 3 only sets the stanza type and leaves textCode at 0, so the extra elements
                // below are skipped.
                presence.setType(596398);
                break;
            case 4:
                presence.addTextElementCoded(269332, 263018);
                textCode = 640;
                break;
            case 5:
                presence.addTextElementCoded(269332, 203717);
                textCode = 642;
                break;
            case 6:
                presence.addTextElementCoded(269332, 138179);
                textCode = 645;
                break;
            default:
                break;
        }
        if (textCode != 0) {
            // Modes with a text code also get a fixed element, the coded text, and a child holding
            // alias.
            presence.addTextElement(Registry.getString(531530), Registry.getString(65747));
            presence.addTextElementCoded(395629, textCode);
            presence.addNamedChild(268454, 2038496).appendText(alias);
        }
        send(presence);
    }

    public final int setStatus(int remoteId) {
        // The mode is remembered even when it cannot be sent now. A return of 499 means a
        // connection attempt is already running; otherwise a new one begins.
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
        // The hello is raw bytes rather than a stanza: a fixed coded prefix, getLabel and a fixed
        // suffix, sent through sendBytes so the deadline resets.
        sendBytes(BufferPool.newPacket().appendVarInt(8133198).appendAsciiRaw(getLabel())
                .appendVarInt(138304).toByteArray());
    }

    // look up a group by name
    private Section findChannel(String groupName) {
        Vector groupList;
        int i;
        Dispatcher.doNothing();
        // Scans from the end, so among duplicate names the last match wins; an empty list or no
        // match gives null.
        i = Lists.size(groupList = this.groups);
        do {
            if ( --i < 0) {
                return null;
            }
        } while (!TileLoader.sameString(groupName, ((Section) groupList.elementAt(i)).alias));
        return (Section) groupList.elementAt(i);
    }

    private int sendTagged(XmlNode node) {
        return send(node.setAttribute(131592, nextRequestId()));
    }

    private ItemNode findParticipant(String id) {
        Dispatcher.doNothing();
        return (ItemNode) getContact(id);
    }

    // change group title
    public final int checkRenameGroup(ContactGroup group, String title) {
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        int code;
        if (0 != (code = super.checkRenameGroup(group, title))) {
            return code;
        }
        // Only an empty group may be renamed; otherwise 1016 is returned and nothing changes.
        if (Lists.size(group.contacts) == 0) {
            group.rename(title);
            return 0;
        }
        return 1016;
    }

    public final int updateIdentity(String name, String password) {
        int code;
        if (0 != (code = super.updateIdentity(name, password))) {
            return code;
        }
        // After a successful base update, host (or path for group sessions) goes back to the
        // application name, the value the first constructor starts with.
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
        Task.closeReader(readerState);
    }

    // Record errors reported while the address is being resolved
    public final void setError(Throwable cause) {
        // Reports arriving in any other state are dropped.
        if (state == 2) {
            error = cause;
        }
    }

    // Record host and port reported while the address is being resolved
    public final void setHostPort(String host, int port) {
        // Both values are kept only while state is 2; state 2 then finds a host with text and
        // moves to 3.
        if (state == 2) {
            this.port = port;
            this.host = host;
        }
    }

    private final boolean isRetryable() {
        // True only for list type 2 when the name ends with registry string 662230. Since
        // getListType returns 2 here, only the name decides.
        if (getListType() == 2 && name.endsWith(Registry.getString(662230))) {
            return true;
        }
        return false;
    }

    // enqueue an incoming message
    public final void enqueue(XmlNode stanza) {
        // pending is locked both here and in releaseBuffers, so adding a stanza and clearing the
        // queue do not interleave.
        synchronized (pending) {
            pending.addElement(stanza);
        }
    }

    private static void clearFirstSlot(Object[] args) {
        // A null array is ignored; otherwise only the first element is cleared.
        if (args != null) {
            args[0] = null;
        }
    }

    public void handleChallenge(XmlNode challenge) {
        XmlNode response = XmlNode.fromCode(530960).setName(2104133);
        String text;
        int nonceStart;
        // The challenge text is Base64-decoded and searched for a registry marker. The nonce
        // starts 7 characters after the marker's start and runs to the next character 34. Without
        // the marker, the response is sent empty.
        if ((nonceStart = (text = AppCommands.decodeBase64(TileLoader.internBuffer(challenge.text)).takeString()).indexOf(Registry.getString(399829))) >= 0) {
            nonceStart += 7;
            response.appendText(buildDigestResponse(getUserName(), getLoginPassword(), getLabel(),
                    TileLoader.substringRange(text, nonceStart, text.indexOf(34, nonceStart))));
        }
        send(response);
    }

    /**
     * Returns, Base64-encoded, fixed coded fragments interleaved with user, realm, nonce, a fresh
     * cnonce from Lists.nonce and realm again, followed by a hex value. To get that value, user,
     * realm and password joined by byte 58 pass through resetTo16. Nonce and cnonce are then
     * added, with a second resetTo16 and hex. That hex, nonce, cnonce, fixed parts and the hex of
     * a fixed fragment with realm go through resetTo16 once more, and that result is turned to
     * hex.
     */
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

    private final void handleMessage(XmlNode stanza) {
        String from;
        // Only senders in the contact list are shown, and the address is cut at '/'. A head text,
        // if present, is followed by a newline and then the body; an empty result is not reported.
        if (findParticipant(from = stripResource(stanza.getAttribute(262894))) != null) {
            StringBuffer buffer = BufferPool.acquireStringBuffer();
            XmlNode head;
            String headText;
            if ((head = stanza.findChildCoded(465959)) != null && (headText = TileLoader.internBuffer(head.text)) != null) {
                buffer.append(headText).append('\n');
            }
            XmlNode body;
            String bodyText;
            if ((body = stanza.findChildCoded(265718)) != null && (bodyText = TileLoader.internBuffer(body.text)) != null) {
                buffer.append(bodyText);
            }
            String text;
            if ((text = BufferPool.buildNameString(buffer)).length() > 0) {
                updateContact(from, 0L, text);
            }
        }
    }

    private final void handlePresence(XmlNode stanza) {
        // A missing type falls back to a registry default, and stanzas without a sender are
        // ignored.
        String rawType = stanza.getType();
        String defaultType = Registry.getString(596407);
        String type = rawType != null ? rawType : defaultType;
        String from;
        if ((from = stripResource(stanza.getAttribute(262894))) == null) {
            return;
        }
        ItemNode contact = findParticipant(from);
        // A subscription request from an unknown address creates a pending contact in the default
        // group, named from its child element or else the address. It also raises menu code 3 and
        // a notice. Other types update known contacts only.
        if (TileLoader.matchesKey(596264, type)) {
            if (contact == null) {
                ContactGroup group = this.defaultGroup;
                ItemNode created;
                (created = new ItemNode(this, from, nameOf(stanza, from), null)).pending = true;
                contact = created;
                group.add(created);
            }
            contact.apply(type, stanza);
            Dispatcher.applyMenuCode(3);
            updateContact(from, 0L, Registry.getString(1015));
            return;
        }
        if (contact != null) {
            contact.apply(type, stanza);
        }
    }

    private static String nameOf(XmlNode item, String fallback) {
        try {
            // Any failure, such as a missing child, returns fallback.
            return TileLoader.internBuffer(item.findChildCoded(268454).text);
        } catch (Throwable e) {
            return fallback;
        }
    }

    // cut the address at the first '/'
    private static String stripResource(String s) {
        if (s == null) {
            return null;
        }
        int slash;
        // With the slash at index 0, or no slash, the whole string is kept; for example, a/b gives
        // a and /a stays /a.
        if ((slash = s.indexOf(47)) <= 0) {
            return s;
        }
        return TileLoader.headIntern(s, slash);
    }

    // first decodable image in the node tree
    private final Image findImage(XmlNode node) {
        String text;
        String trimmed;
        // The node itself is tried first when its tag matches and its trimmed text is non-empty. A
        // decoding failure falls through to the children, which are searched depth-first starting
        // from the last.
        if (TileLoader.matchesKey(400377, node.tag) && (text = TileLoader.internBuffer(node.text)) != null
                && Lists.hasText(trimmed = Lists.trim(text))) {
            try {
                return AppCommands.decodeBase64(trimmed).readImage();
            } catch (Throwable e) {}
        }
        int i = Lists.size(node.children);
        Image image;
        do {
            if (--i < 0) {
                return null;
            }
        } while ((image = findImage(node.getChild(i))) == null);
        return image;
    }

    private final StringBuffer collectText(StringBuffer buffer, XmlNode node) {
        // A subtree whose root tag matches 334847 is skipped entirely. Any other node adds its
        // trimmed, non-empty text and a newline before its children are visited in order.
        if (!TileLoader.matchesKey(334847, node.tag)) {
            String text;
            String trimmed;
            if ((text = TileLoader.internBuffer(node.text)) != null && Lists.hasText(trimmed = Lists.trim(text))) {
                buffer.append(trimmed).append('\n');
            }
            for (int i = 0; i < Lists.size(node.children); i++) {
                collectText(buffer, node.getChild(i));
            }
            return buffer;
        }
        return buffer;
    }

    private final void startCompression() {
        // The two raw bytes go out before the encoder is set, so they are sent without the block
        // flag; the hello bytes that follow use it.
        sendBytes(new byte[]{56, 17});
        encoder = new BufferPool();
        sendHello();
    }

    private final void handleFeatures(XmlNode features) {
        XmlNode offer;
        String s;
        // When setting 297 is on and the offer lists the registry value s, a request naming that
        // value is sent, and nothing else in the features is handled.
        if (Registry.isTrue(297) && (offer = features.findChildByTagAndName(727373, 2300210)) != null
                && offer.findChildByText(s = Registry.getString(268669)) != null) {
            XmlNode request;
            (request = XmlNode.fromCode(530247)).setName(2300248).addTextElement(Registry.getString(399745), s);
            send(request);
            return;
        }
        XmlNode options;
        // Options are tried in a fixed order and the first one offered wins; if none of the four
        // is listed, nothing is sent and no error is queued.
        if ((options = features.findChildByTag(Registry.getString(661895))) != null) {
            XmlNode reply = XmlNode.fromCode(264222).setName(2104133);
            String s1;
            if (options.findChildByText(s1 = Registry.getString(661924)) != null) {
                send(reply.setAttribute(596359, s1));
                return;
            }
            String s2;
            if (options.findChildByText(s2 = Registry.getString(924049)) != null) {
                // This option sends byte 0, alias, byte 0 and the login token, Base64-encoded.
                send(reply.setAttribute(596359, s2).appendText(BufferPool.newPacket()
                        .appendByte(0).appendAsciiRaw(alias).appendByte(0).appendAsciiRaw(getLoginToken()).toBase64String()));
                return;
            }
            String s3;
            if (options.findChildByText(s3 = Registry.getString(990322)) != null) {
                send(reply.setAttribute(596359, s3).appendText(buildTopic()));
                return;
            }
            String s4;
            if (options.findChildByText(s4 = Registry.getString(334239)) != null) {
                // This option sends getLoginId, alias and the password separated by zero bytes,
                // Base64-encoded.
                send(reply.setAttribute(596359, s4).appendText(BufferPool.newPacket()
                        .appendEncodedSlice(getLoginId()).appendByte(0).appendEncodedSlice(alias).appendByte(0)
                        .appendEncodedSlice(getLoginPassword()).toBase64String()));
            }
            return;
        }
        // When there is no options element but a bind offer, a tagged bind request is sent and
        // sequence becomes 60, which handleBind then advances.
        if (features.findChildByTag(Registry.getString(269185)) != null) {
            XmlNode reply;
            (reply = XmlNode.fromCode(138027).setType(200764)).addNamedChild(269185, 2104165)
                    .addTextElement(Registry.getString(531522), Registry.getString(266385));
            sendTagged(reply);
            sequence = 60;
            return;
        }
        // Features with none of these end the attempt with message 1017 and a reset.
        TileLoader.queueItemCode(this, 1017);
        resetTaskState();
        result = getStatusCode();
    }

}
