package unnamed;

import java.util.Vector;

/**
 * Application-wide statics: the Integer and Boolean box caches, notices and error dialogs, base64
 * decoding, the ProtocolSession frame builders and their reply handlers, and the background jobs
 * run by CommandWorker. An instance is a combined group that gathers the entries of the same
 * special group from every list (MapOverlay).
 */
public final class AppCommands extends ContactGroup {

    /**
     * These are this class's own instances; boxBoolean returns only these, so == matches only
     * values it produced.
     */
    public static final Boolean TRUE = new Boolean(true);
    public static final Boolean FALSE = new Boolean(false);

    /**
     * Shared Integer objects for 0..255; filled by initCaches before any other start-up step.
     */
    public static Integer[] smallIntegers;

    /**
     * The place the place screens act on (Dispatcher.handleBoardCode).
     */
    public static Entry current;

    /**
     * Set when a session reported something new in the background; the status bar shows an icon
     * until reset() clears it.
     */
    private static boolean noticePending;

    /**
     * Position of the combined group in the group list; the special groups use -1..-4.
     */
    private final int key;

    /**
     * Takes the title and the open or closed state of the group it combines.
     */
    public AppCommands(ContactGroup group, int key) {
        super(group.owner);
        this.key = key;
        rename(group.title);
        collapsed = group.collapsed;
    }

    public final int getKind() {
        return key;
    }

    // ---- box caches

    public static final void initCaches() {
        Integer[] cache = new Integer[256];
        for (int i = cache.length; --i >= 0;) {
            cache[i] = new Integer(i);
        }
        // The cache is published only once all 256 entries are set.
        smallIntegers = cache;
    }

    /**
     * Values outside the cache, or a call before initCaches, get a new Integer.
     */
    public static final Integer boxInteger(int value) {
        Integer[] cache;
        // Only 0 to 255 share objects, so == between boxed values matches only within that range.
        if ((cache = smallIntegers) != null && value >= 0 && value < cache.length) {
            return cache[value];
        }
        return new Integer(value);
    }

    public static final Boolean boxBoolean(boolean value) {
        return value ? TRUE : FALSE;
    }

    public static final Boolean negateBoolean(Boolean value) {
        return boxBoolean(!value.booleanValue());
    }

    // ---- notices and error dialogs

    /**
     * Shows text id in the message dialog (screen 4526) with no follow-up action.
     */
    public static final void showNotice(int id) {
        BufferPool.putString(0, id);
    }

    /**
     * Shows the error text and returns 0, so the calling action leaves the screens as they are.
     */
    public static final int showError(int id) {
        showNotice(id);
        return 0;
    }

    public static final void showMessage(String text) {
        BufferPool.putSetting(0, text);
    }

    /**
     * For steps whose caller tests the result: the error text is shown and -2 is returned, which
     * is never 0, the success value of those steps, and no action of Engine's, so the notice
     * stays on top of the screen the step left.
     */
    public static final int error(int id) {
        showNotice(id);
        return -2;
    }

    /**
     * Returns the code a failed page load reports: the text id itself, which is never 0, so the
     * poller sees a result.
     */
    public static final int lookupCode(int id) {
        Registry.setInt(1521, id);
        return id;
    }

    public static final boolean hasPendingNotice() {
        return noticePending;
    }

    /**
     * Clears the background notice and the pending search and info results.
     */
    public static final void reset() {
        noticePending = false;
        Registry.clearSlot(1313);
        Registry.clearSlot(1314);
        Registry.clearSlot(1316);
        Cache.dirty = true;
    }

    public static final void notifyChanged(ClientSession session) {
        noticePending = true;
        // the folder list is asked again when next opened (Task.openFolders), so its counts follow
        session.dirty = true;
        Dispatcher.applyMenuCode(0);
        Cache.dirty = true;
    }

    // A typing notice: the contact's typing mark (HistoryEntry.getKind) shows until its next message,
    // on the contact page built again for it
    public static final void onTypingStarted(HistoryEntry contact) {
        contact.setOpen();
        Dispatcher.applyMenuCode(4);
        PageState.refresh();
    }

    public static final void onTypingStopped(HistoryEntry contact) {
        contact.clearOpen();
        Dispatcher.applyMenuCode(5);
        Cache.dirty = true;
    }

    /**
     * Settings are committed from the open form and stored.
     */
    public static final void saveSettings() {
        BufferPool.processCommands();
        Registry.saveAll(true);
    }

    /**
     * A system property whose name is text id.
     */
    public static final String property(int id) {
        return TileLoader.internString(System.getProperty(Registry.getString(id)));
    }

    // ---- search and info results

    /**
     * Readies a new search: old results are dropped and an empty collector is placed in 1315.
     */
    public static final void prepare() {
        Registry.clearSlot(1313);
        Registry.clearSlot(1316);
        Registry.setSlot(1315, BufferPool.acquireVector());
    }

    /**
     * Before a request on behalf of session: it becomes the current list, and the result slot of
     * the previous request is freed.
     */
    public static final void prepare(ClientSession session) {
        Registry.setScreenSlot(session);
        Registry.clearSlot(1267);
    }

    /**
     * The selected row of the screen on top, 0 when there is none.
     */
    public static final int currentIndex() {
        // A negative cursor index is reported as 0.
        ScrollMenu screen;
        return (screen = Screens.current()) == null ? 0 : Lists.max(screen.cursorIndex, 0);
    }

    /**
     * The collected search results move to 1316, where the waiting screen picks them up.
     */
    public static final void restorePendingSlots() {
        Vector found = Registry.getVector(1315);
        // A missing collector leaves an empty vector in 1316. Slot 1315 gets a fresh collector so
        // that later results collect apart.
        Registry.setSlot(1316, found != null ? found : BufferPool.acquireVector());
        Registry.setSlot(1315, BufferPool.acquireVector());
        Cache.dirty = true;
    }

    /**
     * The finished info in 1313 replaces the one under construction.
     */
    public static final void refreshLayout() {
        Registry.clearSlot(1314);
        Cache.dirty = true;
    }

    /**
     * Shows page offset of a paged result (10 records a page); the offset is kept in range.
     */
    public static final void loadPage(ResultPage page, int offset) {
        int last = page.total - 1;
        // An offset past the end moves to the first row of the last page: total 35 and offset 40
        // give 30. With total 0 the result is 0.
        if (offset > last) {
            offset = last - last % 10;
        }
        if (offset < 0) {
            offset = 0;
        }
        Task.updateList(Lists.arrayOf(page, Registry.getVector(1253), boxInteger(offset)));
    }

    /**
     * Boards are refreshed once the list is shown: the next board fetch runs in the background.
     */
    public static final void notifyBoards() {
        Registry.getClientSession().dirty = true;
        Cache.refreshAll = true;
    }

    /**
     * A code from the remote step was stored in 1291; the current list, when idle, logs in with
     * it.
     */
    public static final void proceed() {
        ContactList list;
        if ((list = Registry.getContactList()) != null) {
            list.beginLoad(0);
        }
    }

    /**
     * Changed settings take effect: every list and the screen are drawn again.
     */
    public static final void reload() {
        Cache.refreshAll = true;
        Cache.dirty = true;
    }

    /**
     * Logs every list out and in again.
     */
    public static final void restart() {
        Vector lists = Registry.getVector(1237);
        // Only busy lists are logged out and in again; idle ones stay idle.
        for (int i = Lists.size(lists); --i >= 0;) {
            ContactList list = ContactList.listAt(lists, i);
            if (list.isBusy()) {
                list.endLoad();
                list.beginLoad(0);
            }
        }
    }

    /**
     * Sets the map layers: labels (setting 277), the accounts' own places (278) and, unless hidden,
     * the contacts' places (279); the tile cache is sized again for the labels' layer.
     */
    public static final void configure(boolean labels, boolean routes, boolean hidden) {
        Registry.setBoolean(277, labels);
        Registry.setBoolean(278, routes);
        // Setting 279 holds the inverse of hidden.
        Registry.setBoolean(279, !hidden);
        TileLoader.initTileCache();
        Cache.changed = true;
    }

    /**
     * Id of the running session: the current list's id, or 0 without one.
     */
    public static final int sessionId() {
        ContactList list;
        return (list = Registry.getContactList()) == null ? 0 : list.id;
    }

    // ---- client session entries

    /**
     * Opens the chat of the entry s of session, creating a temporary entry for an unknown s.
     */
    public static final void openContact(ClientSession session, String s) {
        HistoryEntry entry;
        if ((entry = session.getContact(s)) == null) {
            entry = session.createContact(s);
        }
        Registry.setCurrentItem(entry);
        Task.showCurrentScreen();
    }

    /**
     * A text from another entry: its address, then the text.
     */
    public static final void readEntry(ClientSession session, PacketBuffer pb) {
        // Addresses are lower-cased and interned; an empty text changes nothing.
        String address = TileLoader.internString(pb.readCharString().toLowerCase());
        String text = pb.readStringWithDefault(null);
        if (Lists.hasText(text)) {
            session.updateContact(address, System.currentTimeMillis(), text);
        }
    }

    /**
     * Icon of a search result: the status icons follow the session's (155 for status 0), and an
     * address that is no number shows icon 263.
     */
    public static final int resolveIcon(int status, String flags, String uin) {
        if (!Lists.isUin(uin)) {
            return 263;
        }
        return 155 + status;
    }

    /**
     * The numbers of an address list, separated by commas.
     */
    public static final Vector parseList(String address) {
        // A null address, or one that splits into nothing, falls back to the application name.
        Vector numbers = Lists.split(address == null ? Registry.getAppName() : address, ',');
        if (numbers.size() == 0) {
            numbers.addElement(Registry.getAppName());
        }
        return numbers;
    }

    // ---- default roster entry of an XMPP list

    /**
     * The default entry is the current server itself.
     */
    public static final String defaultContactId() {
        // The current list must be a ChatSession; any other kind throws ClassCastException.
        return ((ChatSession) Registry.getContactList()).host;
    }

    public static final String defaultContactGroup() {
        return Registry.getString(1041);
    }

    // ---- base64

    /**
     * Standard base64 with the alphabet in byte slot 951; characters outside it (padding, line
     * breaks) are skipped.
     */
    public static final PacketBuffer decodeBase64(String text) {
        PacketBuffer out = BufferPool.newPacket();
        byte[] alphabet = Registry.getBytes(951);
        int bits = 0;
        int count = 0;
        int length = text == null ? 0 : text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            // The search runs down from index 63, so the alphabet needs at least 64 bytes; a
            // character not among them gives -1 and is skipped.
            int v = 63;
            while (v >= 0 && alphabet[v] != c) {
                v--;
            }
            if (v < 0) {
                continue;
            }
            bits = bits << 6 | v;
            // Each 6-bit value joins the pending bits, and a byte is emitted once 8 are pending.
            // So 4 characters give 3 bytes, 2 trailing characters give 1 byte, and a single
            // trailing character gives none.
            if ((count += 6) >= 8) {
                count -= 8;
                out.appendByte(bits >> count);
            }
        }
        return out;
    }

    /**
     * The next n bytes of pb as a buffer of their own.
     */
    public static final PacketBuffer readSlice(PacketBuffer pb, int n) {
        return BufferPool.newPacket().appendSlice(pb, n);
    }

    // ---- ProtocolSession frames

    /**
     * Frame header: marker 42, the channel, the sequence number and a length that fixHeader fills
     * in.
     */
    public static final PacketBuffer newPacket(ProtocolSession session, int channel) {
        // This is a 6-byte frame header whose length stays 0 until fixHeader; unwrap skips these 6
        // bytes.
        return BufferPool.newPacket().appendByte(42).appendByte(channel).appendShortBE(session.nextId()).appendShortBE(0);
    }

    public static final boolean isSuccess(PacketBuffer pb) {
        // Byte 1 is the channel byte that newPacket writes, so these three tests tell frames apart
        // by channel: 1, 2 and 4.
        return pb.peekUnsignedByte(1) == 1;
    }

    public static final boolean isError(PacketBuffer pb) {
        return pb.peekUnsignedByte(1) == 2;
    }

    public static final boolean isFinal(PacketBuffer pb) {
        return pb.peekUnsignedByte(1) == 4;
    }

    /**
     * Skips the frame and command headers (6 + 10 bytes) and, when flag 0x8000 is set, the
     * length-prefixed block in front of the body.
     */
    public static final PacketBuffer unwrap(PacketBuffer pb) {
        // The flags sit 4 bytes into the command header, at offset 10, and must be read before the
        // skip.
        int flags = pb.peekShortBE(10);
        pb.skip(16);
        if ((flags & 0x8000) != 0) {
            pb.skip(2 + pb.peekShortBE(0));
        }
        return pb;
    }

    /**
     * Value of the tag-length-value entry tag in the body, or null; the body is not consumed.
     */
    public static final byte[] readBlock(PacketBuffer pb, int tag) {
        int position = 0;
        // Each entry is a 2-byte tag, a 2-byte length and the value. The walk stops when fewer
        // than 4 bytes remain, and a value running past the end is cut to what is left.
        while (position + 4 <= pb.size) {
            int length = pb.peekShortBE(position + 2);
            if (pb.peekShortBE(position) == tag) {
                return pb.copyInto(new byte[Lists.min(length, pb.size - position - 4)], position + 4);
            }
            position += 4 + length;
        }
        return null;
    }

    /**
     * The error code of a login reply (entry 8), 0 when there is none.
     */
    public static final int readLoginError(PacketBuffer pb) {
        byte[] value;
        if ((value = readBlock(pb, 8)) == null || value.length == 0) {
            return 0;
        }
        // One byte gives its own value; two or more give the first two read big-endian, and any
        // further bytes are ignored.
        return value.length == 1 ? value[0] & 0xff : (value[0] & 0xff) << 8 | value[1] & 0xff;
    }

    /**
     * Opening frame of a connection: channel 1 with version 1.
     */
    public static final PacketBuffer buildStart(ProtocolSession session) {
        return newPacket(session, 1).appendIntBE(1).fixHeader();
    }

    /**
     * Asks the login server for the key of account name (0x1706).
     */
    public static final PacketBuffer buildRegister(ProtocolSession session, String name) {
        return Dispatcher.buildEmptyPacket(session, 5894, BufferPool.newPacket().appendShortBE(1).appendPrefixedRaw(name));
    }

    /**
     * Login request (0x1702): the account and the digest of the server key with the password.
     */
    public static final PacketBuffer buildAuth(ProtocolSession session, PacketBuffer reply) {
        PacketBuffer body = unwrap(reply);
        // A body under 2 bytes holds no key, and the application name takes its place.
        String key = body.size >= 2 ? body.readStringFromNext() : Registry.getAppName();
        PacketBuffer digest = BufferPool.newPacket().appendAsciiRaw(key).appendAsciiRaw(session.getLoginPassword()).resetTo16();
        return Dispatcher.buildEmptyPacket(session, 5890, BufferPool.newPacket().appendShortBE(1).appendPrefixedRaw(session.name)
                .appendShortBE(37).appendShortBE(digest.size).appendBuffer(digest));
    }

    /**
     * Opening frame on the main server: channel 1, version 1 and the key as entry 6.
     */
    public static final PacketBuffer buildKey(ProtocolSession session, byte[] key) {
        PacketBuffer pb = newPacket(session, 1).appendIntBE(1);
        if (key != null) {
            // Entry 6 is written only when there is a key.
            pb.appendShortBE(6).appendShortBE(key.length).appendBytes(key);
        }
        return pb.fixHeader();
    }

    /**
     * An empty frame on channel; channel 5 keeps the connection alive.
     */
    public static final PacketBuffer buildKeepAlive(ProtocolSession session, int channel) {
        return newPacket(session, channel).fixHeader();
    }

    /**
     * Own status (0x011E, entry 6). The reply (handler 17) is the own info frame, see onDone.
     */
    public static final PacketBuffer buildPresence(ProtocolSession session) {
        // The request is queued with handler number 17, which picks how the reply is handled.
        return session.queueRequest(Lists.arrayOf(Dispatcher.buildEmptyPacket(session, 286, BufferPool.newPacket()
                .appendShortBE(6).appendShortBE(4).appendShortBE(0).appendShortBE(session.getProtocolVersion())), boxInteger(17)));
    }

    /**
     * The end of the login sequence: own status, then the ready frame.
     */
    public static final PacketBuffer buildFooter(ProtocolSession session) {
        return buildPresence(session).appendBuffer(Dispatcher.buildPacket258(session));
    }

    /**
     * Renames a contact (item update 0x1309); handler 0.
     */
    public static final PacketBuffer buildRenameContact(ProtocolSession session, MailRuContact contact, String name) {
        return session.queueRequest(Lists.arrayOf(Dispatcher.buildEmptyPacket(session, 4873, contact.buildAddPacket(0, name, contact.groupLevel)),
                boxInteger(0), contact, name));
    }

    /**
     * Renames a group (item update 0x1309); handler 1.
     */
    public static final PacketBuffer buildRenameFolder(ProtocolSession session, Folder folder, String name) {
        return session.queueRequest(Lists.arrayOf(Dispatcher.buildEmptyPacket(session, 4873, folder.encode(name, -1, -1)),
                boxInteger(1), folder, name));
    }

    /**
     * Adds a group with a free id (item add 0x1308); handler 2 adds it to the list on success.
     */
    public static final PacketBuffer buildAddFolder(ProtocolSession session, String name) {
        Folder folder = new Folder(session, session.allocateFreeId(), name);
        return session.queueRequest(Lists.arrayOf(Dispatcher.buildEmptyPacket(session, 4872, folder.encode(name, -1, -1)),
                boxInteger(2), folder));
    }

    /**
     * Deletes a group (item delete 0x130A); handler 4.
     */
    public static final PacketBuffer buildFolderRemove(ProtocolSession session, Folder folder) {
        return session.queueRequest(Lists.arrayOf(Dispatcher.buildEmptyPacket(session, 4874, folder.encode(folder.title, -1, -1)),
                boxInteger(4), folder));
    }

    /**
     * Deletes a contact (item delete 0x130A); handler 5.
     */
    public static final PacketBuffer buildRemoveContact(ProtocolSession session, MailRuContact contact) {
        return session.queueRequest(Lists.arrayOf(Dispatcher.buildEmptyPacket(session, 4874, contact.buildAddPacket(2, contact.getName(), contact.groupLevel)),
                boxInteger(5), contact));
    }

    /**
     * The root item lists every group id; it is rewritten after a group is added or removed.
     */
    private static void sendGroupList(ProtocolSession session) {
        // The root item goes first, then the end of the edit.
        session.sendPacket(Dispatcher.buildEmptyPacket(session, 4873, session.buildPayload()));
        session.sendPacket(Dispatcher.buildEditEnd(session));
    }

    public static final boolean onContactRenamed(short code, Object[] args) {
        // Only success code 0 changes the local name; any other code goes to TileLoader.sendPut
        // with the request.
        if (code == 0) {
            ((HistoryEntry) args[2]).setName((String) args[3]);
        } else {
            TileLoader.sendPut(args, code);
        }
        return true;
    }

    public static final boolean onFolderRenamed(short code, Object[] args) {
        if (code == 0) {
            ((Folder) args[2]).rename((String) args[3]);
        } else {
            TileLoader.sendPut(args, code);
        }
        return true;
    }

    public static final boolean onFolderAdded(ProtocolSession session, short code, Object[] args) {
        // The local list changes only on success. The root item is then sent again, so it lists
        // the new set of groups.
        if (code == 0) {
            session.addGroup((Folder) args[2]);
            sendGroupList(session);
        } else {
            TileLoader.sendPut(args, code);
        }
        return true;
    }

    public static final boolean onFolderRemoved(ProtocolSession session, short code, Object[] args) {
        if (code == 0) {
            session.removeGroup((Folder) args[2]);
            sendGroupList(session);
        } else {
            TileLoader.sendPut(args, code);
        }
        return true;
    }

    /**
     * A deleted contact leaves the list, and its group is rewritten without it.
     */
    public static final boolean onContactRemoved(ProtocolSession session, short code, Object[] args) {
        if (code == 0) {
            MailRuContact contact = (MailRuContact) args[2];
            // The group is found before the contact leaves the session.
            Folder folder = session.findGroupByLevel(contact.groupLevel);
            session.removeContact(contact);
            if (folder != null) {
                session.sendPacket(Dispatcher.buildEmptyPacket(session, 4873, folder.encode(folder.title, -1, -1)));
            }
            session.sendPacket(Dispatcher.buildEditEnd(session));
        } else {
            TileLoader.sendPut(args, code);
        }
        return true;
    }

    /**
     * The own info frame answers a status change: the requested status is now the shown one, and
     * the first one after login makes the session ready.
     */
    public static final boolean onDone(ProtocolSession session) {
        // Only the first own info frame after login, with state below 100, requests the list and
        // the kept messages. Later frames only update the shown status.
        if (session.state < 100) {
            session.state = 100;
            session.sequence = 100;
            // now the server-side list replaces the kept groups (handler 6), and the messages
            // kept for this user while it was away come (handler 8)
            session.clearGroups();
            session.sendPacket(session.queueRequest(Lists.arrayOf(Dispatcher.buildEmptyPacket(session, 4868, null), boxInteger(6))));
            session.sendPacket(MapOverlay.buildRequest(session));
        }
        session.result = session.remoteId;
        Cache.progressDirty = true;
        Cache.dataDirty = true;
        return true;
    }

    /**
     * The server asks to check the client (0x011F); the answer is built from its request.
     */
    public static final void handleItem(ProtocolSession session, PacketBuffer pb) {
        session.sendPacket(Dispatcher.buildDataPacket(session, pb));
    }

    /**
     * Answer to an authorization request (0x131B): the account, 1 when granted, and a reason.
     */
    public static final void handleEntry(ProtocolSession session, PacketBuffer pb) {
        String who = pb.readPascalString();
        boolean granted = pb.readUnsignedByte() == 1;
        String reason = pb.size >= 2 ? pb.readStringFromNext() : null;
        HistoryEntry entry;
        // A grant loads a known contact. The reason is kept whether or not the request was
        // granted.
        if (granted && (entry = session.getContact(who)) != null) {
            ((MailRuContact) entry).load();
        }
        if (Lists.hasText(reason)) {
            session.updateContact(who, 0L, reason);
        }
        Cache.dataDirty = true;
    }

    // ---- background jobs (CommandWorker)

    /**
     * The account editor's submit: the record of AccountStore.buildCode and the password creates or
     * updates the account (AccountStore.submit); a refusal shows its notice.
     */
    public static final void submit(PacketBuffer request) {
        int error;
        // A nonzero code is a text id shown as an error, and the editor stays open; 0 leaves the
        // editor.
        if (0 != (error = AccountStore.submit(request))) {
            showError(error);
        } else {
            Screens.goBack();
        }
    }

    /**
     * Worker 11: a GET of url; a failure shows error 469.
     */
    public static final void sendText(String url) {
        // When opening fails, conn stays null; the close in finally then throws and is swallowed,
        // and lock 0 is released on every path.
        HttpClient conn = null;
        try {
            Dispatcher.acquireLock(0);
            conn = HttpClient.openFollowingRedirects(url, null, 3);
            // A non-200 answer shows 468 and an exception shows 469.
            if (200 != conn.getResponseCode()) {
                showNotice(468);
            }
        } catch (Throwable t) {
            showNotice(469);
        } finally {
            try {
                conn.close();
            } catch (Throwable t) {
            }
            Dispatcher.releaseLock(0);
        }
    }

    /**
     * A time entry: kept in the entry list and reported by worker 10.
     */
    public static final void send(String name, long start, long end) {
        BufferPool.addEvent(name, start, end, null);
        new CommandWorker(10);
    }

    /**
     * Worker 10: reports every kept time entry.
     */
    public static final void sendAllPending() {
        Vector entries = BufferPool.entries;
        // Entries are sent but not removed here.
        for (int i = entries.size(); --i >= 0;) {
            Object[] row = (Object[]) entries.elementAt(i);
            BufferPool.sendEvent((String) row[0], BufferPool.getLeftValue(row), BufferPool.getRightValue(row), (String) row[2]);
        }
    }

    /**
     * Worker 2: {url, result}: fetches url and stores the body, or the error text id, in slot 1.
     */
    public static final void processRequest(Object[] args) {
        HttpClient conn = null;
        try {
            Dispatcher.acquireLock(0);
            conn = HttpClient.openFollowingRedirects(args[0], null, 3);
            // The result is either a PacketBuffer with the body or Integer 468 or 469, so callers
            // tell success by its type.
            args[1] = 200 == conn.getResponseCode() ? (Object) new PacketBuffer(conn) : boxInteger(468);
        } catch (Throwable t) {
            args[1] = boxInteger(469);
        } finally {
            try {
                conn.close();
            } catch (Throwable t) {
            }
            Dispatcher.releaseLock(0);
        }
    }

    /**
     * Worker 12: runs processRequest for each {url, result} pair in args.
     */
    public static final void buildAll(Object[] args) {
        for (int i = 0; i < args.length; i++) {
            processRequest((Object[]) args[i]);
        }
    }

    /**
     * Worker 19: sends each url in args, stopping at the first empty slot.
     */
    public static final void sendPending(Object[] args) {
        // sendText handles its own failures, so one bad url does not stop the rest. Each slot is
        // cleared once it is sent.
        for (int i = 0; i < args.length && args[i] != null; i++) {
            sendText((String) args[i]);
            args[i] = null;
        }
    }

    /**
     * Worker 21: {list, packet}: the packet goes out on the list when it is ready.
     */
    public static final void sendStep(Object[] args) {
        ((ContactList) args[0]).tryWrite((PacketBuffer) args[1]);
    }

    // ---- event handlers of list entries (RichElement)

    /**
     * A text item (kind 5) shows only the part before its first NUL; this shows the whole text.
     */
    public static final void showEntry(ScrollMenu screen, RichElement element) {
        Object text;
        if ((text = element.data) != null) {
            showMessage(text.toString());
        }
    }
}
