/*
 * Holds two kinds of code: Task instances, which are tile requests made of a kind and three
 * coordinates and identified by a formatted key, and many static handlers called by screens,
 * workers and protocol code. Almost all state passes through numbered Registry slots. One handler
 * fills slots and shows a screen, and a later handler reads the same slots back, so the order of
 * calls and the slot numbers must agree across methods. The handlers cover a tile request queue,
 * chat and SMS drafts with typing notices, traffic counters and their cost, login forms, a version
 * check, paged lists, a listener polling loop, a UTF-8 reader, sorting and an arcsine
 * approximation. Handlers that return an int give a code for the caller to act on, with
 * AppCommands.error values on failure.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.TextField;

public final class Task {

    /**
     * Checklist screen built by loadList and read back by collectSelected; its row i belongs to
     * the id at index i of buddyIds.
     */
    private static ScrollMenu menu;
    /**
     * Queue priority class used by insertTask: kind 3 always goes to the end, any other kind goes
     * right after the last kind-1 task.
     */
    public final int kind;
    public final int tileX;
    public final int tileY;
    /**
     * Identity of the task: equals compares only this string, so two tasks built from the same
     * four constructor arguments count as duplicates in the queue.
     */
    private String key;
    /**
     * Ids that were in the client status list when loadList ran; containsName checks against them
     * to pre-tick rows. Null after clearCache.
     */
    private static String[] selectedNames;
    /**
     * Contact ids in the same order as the rows of menu, so collectSelected can map a ticked row
     * index back to an id.
     */
    private static Vector buddyIds;
    public final int tileZoom;

    /**
     * Builds the key from kind, left, right and id with a pooled packet builder. Kind 3 gets one
     * fixed prefix value and every other kind gets the other, so a kind-3 task and a kind-1 task
     * at the same tile have different keys.
     */
    public Task(int kind, int left, int right, int id) {
        this.kind = kind;
        String formatted = BufferPool.newPacket().appendUnsignedInt(4027430).appendUnsignedInt(kind == 3 ? 1936548170 : 1936744781).appendUnsignedInt(4028966).appendIntText(left).appendUnsignedInt(4028454).appendIntText(right).appendUnsignedInt(4028710).appendIntText(id).takeString();
        this.tileX = left;
        this.tileY = right;
        this.tileZoom = id;
        key = formatted;
        Dispatcher.doNothing();
    }

    /**
     * Equality by key alone; this drives the contains check in insertTask and the removeElement
     * calls in removeTask, requeueTask and removeMissing.
     */
    public final boolean equals(Object obj) {
        if (obj != null && obj instanceof Task && TileLoader.sameString(key, ((Task) obj).key)) {
            return true;
        }
        return false;
    }

    /**
     * The hash mixes only tileY and tileZoom. Tasks that differ only in tileX or kind land in the
     * same bucket.
     */
    public final int hashCode() {
        return tileY ^ tileZoom;
    }

    public final String getKey() {
        Dispatcher.doNothing();
        return key;
    }

    /**
     * downloadArgs[0] holds the address and downloadArgs[2] receives the outcome: the decoded
     * image on HTTP 200, boxed 468 for any other status, and boxed 469 when anything throws.
     * Because the store is in the finally block, slot 2 is written on every path.
     */
    public static final void download(Object[] downloadArgs) {
        Dispatcher.doNothing();
        Object responseBody = null;
        HttpClient conn = null;
        try {
            // Lock 0 is the same lock taken by refreshFlag and wrapHandle, so these network
            // fetches do not overlap.
            Dispatcher.acquireLock(0);
            conn = HttpClient.openFollowingRedirects(downloadArgs[0], null, 3);
            if (200 == conn.getResponseCode()) {
                responseBody = new PacketBuffer(conn).readImage();
            } else {
                responseBody = AppCommands.boxInteger(468);
            }
        } catch (Throwable httpError) {
            responseBody = AppCommands.boxInteger(469);
        } finally {
            // Close errors are swallowed, and so is the NullPointerException when opening threw
            // before conn was set. This lets the lock release and the result store below still
            // run.
            try {
                conn.close();
            } catch (Throwable closeError) {
            }
            Dispatcher.releaseLock(0);
            downloadArgs[2] = responseBody;
        }
    }

    /**
     * Splits the address at '@'. When there is no '@', atPos is -1 and the whole address becomes
     * the host. The request string is queued to worker 1 through slot 1267 as [request, client,
     * null]. The method always returns 0.
     */
    public static final int sendRequest(String address, ContactList client) {
        PacketBuffer packet;
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        int atPos = TileLoader.indexOfAt(address);
        String host = TileLoader.tailIntern(address, atPos + 1);
        if (client instanceof ProtocolSession) {
            packet = BufferPool.newPacket().appendVarInt(3998267).appendAsciiRaw(address);
        } else {
            int dotPos = host.indexOf('.');
            String domain = dotPos < 0 ? BufferPool.buildLongName(6775139L) : TileLoader.headIntern(host, dotPos);
            packet = BufferPool.newPacket().appendVarInt(1704481).appendAsciiRaw(domain).appendByte('/').appendAsciiRaw(atPos < 0 ? address : TileLoader.headIntern(address, atPos)).appendVarInt(470 + Registry.getInt(4967));
        }
        new CommandWorker(1, Registry.setSlot(1267, Lists.array(packet.takeString(), client, null)));
        return 0;
    }

    /**
     * Drops any contact id waiting in slot 1278, so processPending has nothing to act on.
     */
    public static final void resetState() {
        Registry.clearSlot(1278);
        BufferPool.storeResult(184, 523);
    }

    /**
     * Acts on the contact id that setPending left in slot 1278. It returns 0 when nothing is
     * pending or the current account has no such contact, and 4 when the contact is not online.
     * Otherwise it opens that contact's history and queues a notice that carries its name.
     */
    public static final int processPending() {
        String pending;
        if (null == (pending = Registry.getString(1278))) {
            return 0;
        }
        ContactList client;
        HistoryEntry entry;
        if (null == (client = Registry.getContactList()) || null == (entry = client.getContact(pending))) {
            return 0;
        }
        if (!canProceed(entry)) {
            return 4;
        }
        // Unwinds the screen stack to the screen of kind 4, so the chat history opens directly
        // above it.
        while (Screens.current().kind != 4) {
            Screens.goBack();
        }
        Registry.setScreenSlot(null);
        Registry.setCurrentItem(entry);
        Task.showCurrentScreen();
        TileLoader.queueObject(TileLoader.formatField(524, entry.getName()));
        return 0;
    }

    /**
     * The id is kept only while the current screen is of kind 184 and an account exists; in every
     * other case it is dropped.
     */
    public static final void setPending(String value) {
        if (Screens.current().kind == 184 && null != Registry.getContactList()) {
            Registry.setString(1278, value);
        }
    }

    /**
     * Only online contacts of the two supported types pass. Any other entry type, including null,
     * returns false because instanceof fails.
     */
    private static final boolean canProceed(HistoryEntry entry) {
        if (entry instanceof MailRuContact && ((MailRuContact) entry).isOnline()) {
            return true;
        }
        if (entry instanceof ClientContact && ((ClientContact) entry).isOnline()) {
            return true;
        }
        return false;
    }

    /**
     * Clears the login field of slot 1304 that validateLogin reads for non-zero list types. It
     * then shows form 4334 for list type 0 and form 4352 otherwise.
     */
    public static final void reloadScreen() {
        Painter.reset();
        AppCommands.reset();
        Registry.clearSlot(1304);
        Screens.show(Screens.create(Registry.getContactList().getListType() == 0 ? 4334 : 4352));
    }

    /**
     * Normalises the login field in place (trimmed and lower-cased) and returns 0 when it is
     * usable, -1 when not. processCommands runs first, as in the other form handlers here, before
     * any field slot is read.
     */
    public static final int validateLogin() {
        String login;

        BufferPool.processCommands();
        if (0 == Registry.getContactList().getListType()) {
            Registry.setString(1293, login = TileLoader.internString(Lists.trim(Registry.getString(1293)).toLowerCase()));
            if (Lists.hasText(login)) {
                // For list type 0, a login with '@' is accepted as is. An all-digit login gets the
                // fixed domain suffix appended, so "12345" is stored with that suffix. Anything
                // parseInt rejects returns -1, such as "bob" or a ten-digit number above
                // 2147483647.
                if (login.indexOf('@') >= 0) {
                    return 0;
                }
                try {
                    Integer.parseInt(login);
                    Registry.setString(1293, TileLoader.concat(login, "@ICQ.com"));
                    return 0;
                } catch (Throwable e) {
                    return -1;
                }
            }
            return -1;
        }
        Registry.setString(1304, login = TileLoader.internString(Lists.trim(Registry.getString(1304)).toLowerCase()));
        if (Lists.hasText(login)) {
            return 0;
        }
        return -1;
    }

    /**
     * Rebuilds the current history entry's screen and focuses its last item. processPending relies
     * on this to open a chat.
     */
    public static final void showCurrentScreen() {
        Screens.show(Registry.getHistoryEntry().reset().buildHistory().focusLast());
    }

    /**
     * With null, no item was picked. The draft in slot 1275 is cleared, and the entry's state
     * decides the code: not ready gives 303, busy gives 548, accepting files clears recipients,
     * and otherwise 63 is returned.
     */
    public static final int handleResult(Object resultOrError) {
        Object[] resultArray;
        HistoryEntry entry;
        if (resultOrError == null) {
            Registry.clearSlot(1275);
            entry = Registry.getHistoryEntry();
            if (!entry.session.isReady()) {
                return AppCommands.error(303);
            }
            if (entry.isBusy()) {
                return AppCommands.error(548);
            }
            if (entry.acceptsFiles()) {
                return MenuController.clearRecipients();
            }
            return 63;
        }
        // A picked result is an array. A non-zero element 0 means a file offer, with name, address
        // and Long size at indices 1 to 3, handed to buildRequest. Zero means element 1 is a URL,
        // queued as a MapRecord job in state 2 with flag 1428 set, and 6 is returned.
        resultArray = (Object[]) resultOrError;
        Object kind = resultArray[0];
        Dispatcher.doNothing();
        if (0 != ((Integer) kind).intValue()) {
            Object fileName = resultArray[1];
            Dispatcher.doNothing();
            Object address = resultArray[2];
            Dispatcher.doNothing();
            return buildRequest((String) fileName, (String) address,
                    ((Long) resultArray[3]).longValue());
        }
        Object url = resultArray[1];
        Dispatcher.doNothing();
        MapRecord downloadJob = new MapRecord((String) url);
        downloadJob.state = 2;
        GpsTracker.addJob(downloadJob, false);
        Registry.setInt(1428, 1);
        return 6;
    }

    /**
     * Returns 40 while the current entry reports busy, otherwise 0.
     */
    public static final int getStatusCode() {
        return Registry.getHistoryEntry().isBusy() ? 40 : 0;
    }

    public static final void clearStatus() {
        Registry.clearSlot(1287);
        Registry.clearSlot(1275);
    }

    /**
     * Proposes a default name: the id from slot 766 followed by 1 + (counter 63 mod 1000). A
     * counter of 1999 gives the suffix 1000, so the suffix is always between 1 and 1000.
     * saveContacts bumps the counter after a successful send, so the next proposal differs.
     */
    public static final void startSession() {
        Registry.setInt(2740, 0);
        String id = Registry.getString(766);
        Registry.setBuffer(1289, BufferPool.acquireStringBuffer().append(id).append(1 + Registry.getInt(63) % 1000));
        Screens.show(MenuController.collectItems(Screens.create(4158), Registry.getClientSession(), null));
    }

    /**
     * Needs a non-empty name in slot 1289 (error 305) and at least one row ticked in group 3 of
     * the screen (error 770). The batch is then sent with flag 2740; on a send error its code is
     * returned and counter 63 stays as it was.
     */
    public static final int saveContacts(ScrollMenu screen) {
        Vector contacts;
        int error;
        BufferPool.processCommands();
        String login = Lists.trim(Registry.getString(1289));
        if (TileLoader.isEmpty(login)) {
            return AppCommands.error(305);
        }
        contacts = MenuController.collectChecked(screen, 3);
        if (contacts.size() == 0) {
            return AppCommands.error(770);
        }
        if (0 != (error = Registry.getClientSession().sendBatch(login, Registry.isTrue(2740), contacts))) {
            return AppCommands.error(error);
        }
        Registry.addInt(63, 1);
        return 0;
    }

    /**
     * Shows the member ids stored in slot 1316 and also saves them on the current contact. The
     * account's own name is skipped. Known contacts appear as their own rows; unknown ids become
     * plain rows whose data is the id. The entry must be a ClientContact with a ClientSession, or
     * the casts throw.
     */
    public static final void syncRoster() {
        ScrollMenu list;
        ContactList client;
        String uin;
        ClientContact entry;
        Vector buddies;
        list = Screens.create(4179);
        entry = (ClientContact) Registry.getHistoryEntry();
        client = (ClientSession) entry.session;
        entry.setMembers(buddies = Registry.getVector(1316));
        for (int i = 0; i < buddies.size(); i++) {
            uin = Lists.stringAt(buddies, i);
            if (!TileLoader.sameString(uin, client.name)) {
                ClientContact buddy;
                if ((buddy = (ClientContact) client.getContact(uin)) != null) {
                    list.addItem(buddy.toPacket());
                } else {
                    list.addTextItemWithData(154, uin, 0, uin);
                }
            }
        }
        // With no rows left, the screen switches off list view and shows the text of slot 767 as a
        // label.
        if (0 == Lists.size(list.items)) {
            list.isListView = false;
            list.addLabel(Registry.getString(767));
        }
        Screens.show(list);
        // The member vector is released from its slot only after the screen has been built from
        // it.
        Registry.clearSlot(1316);
    }

    /**
     * A String id puts a MessageBuilder in slot 1317, using the id as both recipient and subject,
     * and returns 66. Any other non-null value returns error 768; null returns -1.
     */
    public static final int handleMessage(Object uin) {
        if (uin != null) {
            if (uin instanceof String) {
                Registry.setSlot(1317, MessageBuilder.of(Registry.getHistoryEntry().session).setUin((String) uin).setSubject((String) uin));
                return 66;
            }
            return AppCommands.error(768);
        }
        return -1;
    }

    /**
     * Stores even a null value, which clears slot 1335, and reports -1 in that case.
     */
    public static final int storeValue(Object value) {
        Registry.setSlot(1335, value);
        if (value != null) {
            return 0;
        }
        return -1;
    }

    /**
     * Clears slots 1299 to 1302, then puts the entry name in 1299 and the first three
     * comma-separated addresses in 1300 to 1302. Any further addresses are dropped: "a,b,c,d"
     * keeps a, b and c. With fewer than three, the remaining slots stay cleared.
     */
    public static final void openChat() {
        HistoryEntry entry;
        Vector recipients;
        clearChatFields();
        entry = Registry.getHistoryEntry();
        Registry.setString(1299, entry.getName());
        recipients = Lists.split(entry.getAddresses(), ',');
        for (int i = 0; i < 3; i++) {
            if (i < recipients.size()) {
                Registry.setSlot(i + 1300, recipients.elementAt(i));
            }
        }
        BufferPool.releaseVector(recipients);
        // Mode 4 is chosen only for a ClientContact that is not authorized; every other entry gets
        // 1.
        Registry.setInt(3538, (entry instanceof ClientContact && !entry.isAuthorized()) ? 4 : 1);
        Screens.show(Screens.create(3529));
    }

    /**
     * Builds the argument array as the trimmed name from slot 1299 followed by each selected
     * address, in selection order. submitEdit receives it, and any non-zero code becomes an error
     * result.
     */
    public static final int sendCommand() {
        int error;
        String[] addresses;
        Object[] args;
        BufferPool.processCommands();
        addresses = Lists.selectedValues(false);
        args = new Object[addresses.length + 1];
        args[0] = Lists.trim(Registry.getString(1299));
        for (int i = 0; i < addresses.length; i++) {
            args[i + 1] = addresses[i];
        }
        if (0 != (error = Registry.getHistoryEntry().submitEdit(args))) {
            return AppCommands.error(error);
        }
        return 0;
    }

    public static final void clearChatFields() {
        Registry.clearRange(1299, 1302);
    }

    /**
     * Only touch devices ask the text box to capitalise sentences.
     */
    private static final int extraFlags() {
        if (DeviceInfo.isTouch()) {
            return TextField.INITIAL_CAPS_SENTENCE;
        }
        return 0;
    }

    /**
     * Opens the draft editor titled with the entry name, with the draft from slot 1275 and 1000 as
     * the size argument. Slots 1471 to 1473 are reset because tick uses them as the last typing
     * notice time, the last check time and the last text length.
     */
    public static final void openChatEditor() {
        BufferPool.showTextBox(Registry.getHistoryEntry().getName(), Registry.getString(1275), 1000, extraFlags(), Registry.getAppName(), 1062, new CommandWorker());
        Registry.setInt(1471, 0);
        Registry.setInt(1472, 0);
        Registry.setInt(1473, 0);
        Screens.show(new ScrollMenu((byte) 0));
    }

    /**
     * Flags a full redraw, saves the current editor screen as the pending screen and steps back.
     */
    public static final int openDraftMenu() {
        Cache.refreshAll = true;
        Registry.setPendingScreen(Registry.getMainCanvas().getCurrentScreen());
        Screens.goBack();
        // to a number picked from the numbers menu (1312) the menu is the SMS one (3666, applyCommand)
        return Registry.getSlot(1312) != null ? 225 : 84;
    }

    /**
     * Sends a non-empty draft. On a send error the error text is queued and the draft and flag
     * 1470 are kept. On success, or when the text is empty, both are cleared. In every case the
     * main canvas becomes the pending screen and 40 is returned.
     */
    public static final int sendDraft() {
        String text;
        int error;
        text = BufferPool.getText();
        if (!TileLoader.isEmpty(text) && 0 != (error = Registry.getHistoryEntry().sendMessage(text))) {
            TileLoader.queueText(error);
        } else {
            Registry.setInt(1470, 0);
            Registry.clearSlot(1275);
        }
        Cache.refreshAll = true;
        Registry.setPendingScreen(Registry.getMainCanvas());
        Screens.goBack();
        return 40;
    }

    /**
     * Runs periodically while the editor is open and always returns 0, because every exception is
     * swallowed.
     */
    public static final int tick() {
        try {
            // The right soft key label switches from 1058 to 1063 once text exists, and back when
            // the box is empty.
            if (BufferPool.hasText()) {
                BufferPool.relabelRight(1058, 1063);
            } else {
                BufferPool.relabelRight(1063, 1058);
            }
            int now;
            // When setting 104 is on, the text is checked at most every 5000 units of clock slot
            // 1555. A typing notice goes out only if the length changed and more than 10000 units
            // passed since the last notice. With now 12000, last check 6000 and last notice 1000,
            // both gaps pass. Lists.abs makes a clock that goes backwards count as elapsed too.
            if (Registry.isTrue(104) && 5000 < Lists.abs((now = Registry.getInt(1555)) - Registry.getInt(1472))) {
                Registry.setInt(1472, now);
                int size;
                if ((size = BufferPool.getText().length()) != Registry.getInt(1473) && 10000 < Lists.abs(now - Registry.getInt(1471))) {
                    Registry.getHistoryEntry().sendTyping();
                    Registry.setInt(1471, now);
                    Registry.setInt(1473, size);
                }
            }
        } catch (Throwable nonFatal) {
        }
        return 0;
    }

    /**
     * Builds a checklist of all contacts and ticks those whose id is in the status values.
     * buddyIds is filled in the same order as the rows, and menu keeps the screen for
     * collectSelected.
     */
    public static final void loadList() {
        ClientSession client;
        Vector buddies;
        ScrollMenu list;
        ClientContact buddy;
        String uin;
        client = Registry.getClientSession();
        selectedNames = client.status.values;
        int size = (buddies = client.getAllContacts()).size();
        list = Screens.create(4268);
        buddyIds = BufferPool.acquireVector();
        for (int i = 0; i < size; i++) {
            buddy = (ClientContact) buddies.elementAt(i);
            uin = buddy.getId();
            list.addItem(RichElement.createCheck(buddy.getName(), containsName(uin)));
            buddyIds.addElement(uin);
        }
        menu = list;
        Screens.show(list);
    }

    /**
     * Reads each row's Boolean by position and maps it through buddyIds, so both must come from
     * the same loadList run. The ticked ids replace the status values, the description is sent,
     * and in status mode 3 the status is also refreshed.
     */
    public static final int collectSelected() {
        Vector items = menu.items;
        Vector selected = BufferPool.acquireVector();
        int n = items.size();
        for (int i = 0; i < n; i++) {
            if (((Boolean) ((RichElement) items.elementAt(i)).data).booleanValue()) {
                selected.addElement(buddyIds.elementAt(i));
            }
        }
        ClientSession client = Registry.getClientSession();
        client.status.setValuesFrom(selected);
        client.sendDescription();
        if (client.status.mode == 3) {
            client.refreshStatus();
        }
        return 0;
    }

    /**
     * After this, loadList must run again before collectSelected or containsName can be used.
     */
    public static final void clearCache() {
        selectedNames = null;
        buddyIds = null;
    }

    /**
     * Scans selectedNames from the end with TileLoader.sameString; selectedNames must not be null
     * here.
     */
    private static final boolean containsName(String name) {
        Dispatcher.doNothing();
        String[] names = selectedNames;
        for (int i = names.length - 1; i >= 0; i--) {
            if (TileLoader.sameString(name, names[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends the account's own name as the last element and saves the queue in slot 1281 for
     * processQueue.
     */
    public static final int queueItem(Vector queue) {
        queue.addElement(Registry.getClientSession().getOwnName());
        Registry.setSlot(1281, queue);
        Dispatcher.doNothing();
        return 179;
    }

    public static final void openMenu() {
        BufferPool.storeResult(179, 517);
    }

    /**
     * A queue of one element or fewer is released, notice 1013 is queued, and 4 is returned.
     * Otherwise only the head is processed per call, and 0 is returned.
     */
    public static final int processQueue() {
        Vector queue;
        if (Lists.size(queue = Registry.getVector(1281)) <= 1) {
            BufferPool.releaseVector(queue);
            TileLoader.queueText(1013);
            return 4;
        }
        Object head;
        Object tail;
        // A String head is replaced by a record object built from it and the last element. An
        // array head whose slot 2 is filled holds an outcome: a Throwable is shown and stays at
        // the head, and anything else is popped. An array head with slot 2 still empty is left
        // untouched.
        if ((head = queue.elementAt(0)) instanceof String) {
            queue.setElementAt(MenuController.recordObject(MenuController.buildSmsKey((String) head, (String) queue.lastElement())), 0);
        } else if (null != (tail = ((Object[]) head)[2])) {
            if (tail instanceof Throwable) {
                TileLoader.queueFormatted(tail);
            } else {
                // The sent number is at the head; the text stays last until the queue is done.
                Lists.popFirst(queue);
            }
        }
        return 0;
    }

    /**
     * clearMemoryInfo empties slots 1281 to 1285, so it must run before the stores below, which
     * reuse 1281 and 1284. Slot 1281 gets "address:" as a prefix, the flag 1522 starts at 0 and
     * the size goes to 1483 for submitLoginResult.
     */
    private static int buildRequest(String filename, String ip, long fileSize) {
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        clearMemoryInfo();
        Registry.setInt(1522, 0);
        Registry.setString(1284, filename);
        Registry.setBuffer(1281, BufferPool.acquireStringBuffer().append(ip).append(':'));
        Registry.setLong(1483, fileSize);
        return 115;
    }

    public static final void submitLogin() {
        Screens.show(Screens.create(2530));
        clearMemoryInfo();
    }

    /**
     * Needs a non-empty account in slot 1283 (error 537). It then calls sendTimed on the current
     * entry's session with flag 1522 and the size saved by buildRequest, and returns the session's
     * error as an error result.
     */
    public static final int submitLoginResult() {
        String account;
        int error;

        BufferPool.processCommands();
        if (TileLoader.isEmpty(account = Lists.trim(Registry.getString(1283)))) {
            return AppCommands.error(537);
        }
        if (0 != (error = ((ClientSession) Registry.getHistoryEntry().session).sendTimed(account, Registry.isTrue(1522), Registry.getLong(1483)))) {
            return AppCommands.error(error);
        }
        return 0;
    }

    /**
     * Goes back when no credentials exist. Otherwise it fills the form slots: 1282 gets the first
     * credential, and 1281 gets the text of slot 536 followed by the second.
     */
    public static final void loadConfig() {
        String[] portConfig;
        if (null == (portConfig = AccountStore.clientCredentials())) {
            Screens.goBack();
            return;
        }
        Registry.setString(1282, portConfig[0]);
        Cache.dirty = true;
        String key = Registry.getString(536);
        Registry.setBuffer(1281, BufferPool.acquireStringBuffer().append(key).append(portConfig[1]));
        // Once saveLogin has bumped counter 282, the stored value in 538 is cleared before being
        // copied into the form field 1283.
        if (0 != Registry.getInt(282)) {
            Registry.clearSlot(538);
        }
        Registry.setStringById(1283, 538);
        // A value saved by setFlag in slot 1286 wins over 538 and is used once.
        if (Registry.getString(1286) != null) {
            Registry.setStringById(1283, 1286);
            Registry.clearSlot(1286);
        }
        Registry.getClientSession().dirty = true;
        Screens.show(Screens.create(2511));
    }

    /**
     * Needs a non-empty account in 1283 (error 537). The password from 1282 is passed only when
     * flag 1482 is set, otherwise null. Counter 282 is bumped, which the next loadConfig reads.
     */
    public static final int saveLogin() {
        String account;
        BufferPool.processCommands();
        if (TileLoader.isEmpty(account = Lists.trim(Registry.getString(1283)))) {
            return AppCommands.error(537);
        }
        Registry.getClientSession().updateIdentity(account, Registry.isTrue(1482) ? Registry.getString(1282) : null);
        Registry.addInt(282, 1);
        return 0;
    }

    /**
     * When setBoolean reports true, the typed account is saved into 1286 before going back, so
     * loadConfig restores it into the rebuilt form.
     */
    public static final void setFlag(RichElement item) {
        if (Registry.setBoolean(1482, ((Boolean) item.data).booleanValue())) {
            BufferPool.processCommands();
            Registry.setStringById(1286, 1283);
            Screens.goBack();
        }
    }

    /**
     * Uses action 3 with the extra query form. When a chooser is needed, the vector is inserted
     * into itself at index 0. updateFromList then sees a non-ContactList element there and shows
     * it as a fixed row 561.
     */
    public static final int storeAndCheck(Vector contacts) {
        int result;
        if ((result = storeAndCheck(contacts, 3, true)) != 39) {
            return result;
        }
        contacts.insertElementAt(contacts, 0);
        return 39;
    }

    /**
     * Flag 1481 remembers includeExtra for updateFromList, and slot 1277 is cleared on every call.
     * For example, three values with action 152 store the vector in 1280, store 152 in 1480 and
     * return 39; restoreResult later hands back 152.
     */
    public static final int storeAndCheck(Vector values, int action, boolean includeExtra) {
        Registry.setBoolean(1481, includeExtra);
        Registry.clearSlot(1277);
        int size;
        // No values is an error. A single value is selected directly and returns the caller's
        // action. Several values are saved for a chooser, and 39 is returned.
        if ((size = Lists.size(values)) == 0) {
            return AppCommands.error(563);
        }
        if (size == 1) {
            Registry.setScreenSlot(values.firstElement());
            return action;
        }
        Registry.setSlot(1280, values);
        Registry.setInt(1480, action);
        return 39;
    }

    /**
     * Lists the values saved by storeAndCheck on a kind-39 screen. ContactList values show their
     * auth query or plain query depending on flag 1481, and any other element shows the fixed row
     * 561. The current account is preselected by its key.
     */
    public static final void updateFromList() {
        ScrollMenu chooser;
        Vector choices;
        choices = Registry.getVector(1280);
        chooser = Screens.create(2600);
        chooser.kind = 39;
        chooser.isListView = true;
        boolean includeExtra;
        includeExtra = Registry.isTrue(1481);
        for (int i = 0; i < Lists.size(choices); i++) {
            Object item;
            if ((item = choices.elementAt(i)) instanceof ContactList) {
                chooser.addItem(includeExtra ? ((ContactList) item).buildAuthQuery() : ((ContactList) item).buildQuery());
            } else {
                chooser.addItemByResId(11, 561, 0);
            }
        }
        ContactList client;
        if (null != (client = PageState.account)) {
            chooser.selectItem(client.buildKey());
        }
        Screens.show(chooser);
        BufferPool.releaseVector(choices);
    }

    /**
     * A pick stores the data as the screen item and returns the action saved by storeAndCheck.
     * With no pick, action 152 clears slot 1277 and returns 152; every other action gives 104.
     */
    public static final int restoreResult(Object data) {
        int action;
        action = Registry.getInt(1480);
        if (null != data) {
            Registry.setScreenSlot(data);
            return action;
        }
        if (152 == action) {
            Registry.clearSlot(1277);
            return 152;
        }
        return 104;
    }

    /**
     * item.data is [Integer current index, String[] options]. Each option becomes a row whose data
     * is [that array, the item, the parent form], which selectIndex unpacks. The current index
     * must fall inside options, or the selectItem call throws.
     */
    public static final void fillForm(ScrollMenu parent, RichElement item) {
        ScrollMenu form;
        form = Screens.create(2380);
        Object[] data = (Object[]) item.data;
        String[] options = (String[]) data[1];
        Object selValue = data[0];
        Dispatcher.doNothing();
        int selIdx = ((Integer) selValue).intValue();
        Object[] result = Lists.array(data, item, parent);
        for (int i = 0; i < options.length; i++) {
            String opt = options[i];
            RichElement field = RichElement.createText(opt);
            Dispatcher.doNothing();
            form.addItem(field.addText(opt).setData(result));
        }
        form.selectItem(options[selIdx]);
        Screens.show(form);
    }

    /**
     * Finds the picked option by reference (==), not by content, so selected must be the very
     * string object from options. The scan runs downward, so the lowest matching index wins, and
     * no match leaves index 0.
     */
    public static final int selectIndex(String selected, RichElement item) {
        Object[] data = (Object[]) item.data;
        Object[] formData = (Object[]) data[0];
        RichElement field = (RichElement) data[1];
        ScrollMenu form = (ScrollMenu) data[2];
        String[] options = (String[]) formData[1];
        int index = 0;
        for (int i = options.length; --i >= 0; ) {
            if (selected == options[i]) {
                index = i;
            }
        }
        String sel = options[index];
        // Rebuilds the field's label and stores [boxed index, options] as its data. This keeps the
        // shape fillForm expects, so reopening the form shows the new choice. The parent form is
        // then rebuilt and the field queued.
        RichElement relabeled = field.clear().addText(Lists.toLabel(field.text));
        Dispatcher.doNothing();
        relabeled.addTextRange(sel, 1, 7).addCode(247).setData(Lists.array(AppCommands.boxInteger(index), options));
        form.rebuildItems();
        TileLoader.queueObject(field);
        return 0;
    }

    /**
     * Picks one of three emoticon sets by entry type. The first two list only indices whose string
     * slot (1144+i or 1187+i) is defined. The third lists all 78 entries in a fixed order: 10 to
     * 73, then 0 to 9, then 74 to 77 with their own icons. Each row carries its index for
     * insertEmoticon.
     */
    public static final void showEmoticons() {
        ScrollMenu picker;
        HistoryEntry entry;
        picker = Screens.create(2640);
        entry = Registry.getHistoryEntry();
        if ((entry instanceof MailRuContact) || entry.usesOscarSmileys()) {
            for (int i = 0; i < 43; i++) {
                if (Registry.getString(i + 1144) != null) {
                    picker.addTextItem(i + 110, TileLoader.internString(Integer.toString(i)), i);
                }
            }
        } else if (entry instanceof ItemNode) {
            for (int i = 0; i < 37; i++) {
                if (Registry.getString(i + 1187) != null) {
                    picker.addTextItem(i + 318, TileLoader.internString(Integer.toString(i)), i);
                }
            }
        } else {
            for (int i = 10; i < 74; i++) {
                picker.addTextItem(i + 36, TileLoader.internString(Integer.toString(i)), i);
            }
            for (int i = 0; i < 10; i++) {
                picker.addTextItem(i + 36, TileLoader.internString(Integer.toString(i)), i);
            }
            picker.addTextItem(142, TileLoader.internString(Integer.toString(74)), 74);
            picker.addTextItem(137, TileLoader.internString(Integer.toString(75)), 75);
            picker.addTextItem(210, TileLoader.internString(Integer.toString(76)), 76);
            picker.addTextItem(205, TileLoader.internString(Integer.toString(77)), 77);
        }
        Screens.show(picker);
    }

    public static final int insertEmoticon(int idx) {
        int base;
        StringBuffer buf;
        HistoryEntry entry;
        entry = Registry.getHistoryEntry();
        buf = BufferPool.buildPrefix();
        // The base must match the set showEmoticons used. For the third set, indices 0 to 77 read
        // slots 1066 to 1143, which end just before the 1144 base of the first set.
        if ((entry instanceof MailRuContact) || entry.usesOscarSmileys()) {
            base = 1144;
        } else if (entry instanceof ItemNode) {
            base = 1187;
        } else {
            base = 1066;
        }
        Registry.setBuffer(1275, buf.append(Registry.getString(idx + base)));
        // the picker closes: the editor opens again over the chat, which a send then shows
        Screens.goBack();
        return 63;
    }

    /**
     * Flag 1470 records whether a draft exists, before the SMS menu is built.
     */
    public static final void showSmsMenu() {
        Registry.setBoolean(1470, Lists.hasText(Registry.getString(1275)));
        Screens.show(Screens.create(3666));
    }

    /**
     * Command 1063 sends the draft as an SMS to the number in slot 1312 through the contact in
     * slot 1364, and clears the number only on success. Command 476 appends the saved text from
     * 1276 to the draft, 477 saves the draft into 1276 and sets flag 1474, and 479 transliterates
     * the draft. Unmatched commands change nothing and return 0.
     */
    public static final int applyCommand(String command) {
        String draft;
        draft = Lists.trim(Registry.getString(1275));
        if (TileLoader.matchesKey(1063, command)) {
            String number = Registry.getString(1312);
            int result;
            if (0 != (result = ((ClientContact) Registry.getSlot(1364)).sendSmsText(draft, number))) {
                return AppCommands.error(result);
            }
            Registry.clearSlot(1312);
        } else {
            StringBuffer buf = BufferPool.buildPrefix();
            if (TileLoader.matchesKey(476, command)) {
                Registry.setBuffer(1275, buf.append(Registry.getString(1276)));
            } else if (TileLoader.matchesKey(477, command)) {
                Registry.setString(1276, draft);
                Registry.setBoolean(1474, true);
            } else if (TileLoader.matchesKey(479, command)) {
                Registry.setString(1275, MenuController.transliterate(draft));
            }
        }
        return 0;
    }

    /**
     * Slot 113 holds the price as a whole count of hundredths; formatCost multiplies by the same
     * value.
     */
    public static final void showPriceForm() {
        int price;
        // Inverse of savePrice: 105 is shown as "1.05".
        Registry.setBuffer(1283, BufferPool.acquireStringBuffer().append((price = Registry.getInt(113)) / 100).append('.').append(Lists.twoDigits(price % 100)));
        Screens.show(Screens.create(3205));
    }

    /**
     * Splits at the last '.', or at the last ',' when there is no dot. The whole part is
     * multiplied by 100 and the fraction is added, with a single digit counting as tenths. So
     * "1.5" gives 150, "1,05" gives 105 and "2" gives 200. A part that fails to parse counts as 0,
     * so "x.5" gives 50. A negative whole part is clamped to 0.
     */
    public static final int savePrice() {
        String s;
        int pos;
        int price;
        int cents;
        BufferPool.processCommands();
        s = Lists.trim(Registry.getString(1283));
        price = 0;
        pos = s.lastIndexOf('.');
        if (-1 == pos) {
            pos = s.lastIndexOf(',');
        }
        if (-1 != pos) {
            try {
                price = Lists.max(0, Integer.parseInt(TileLoader.headIntern(s, pos)) * 100);
            } catch (Throwable e) {
            }
            try {
                String fraction = TileLoader.tailIntern(s, pos + 1);
                cents = Lists.max(0, Integer.parseInt(fraction));
                price += (1 == fraction.length() ? cents * 10 : cents);
            } catch (Throwable e) {
            }
        } else {
            try {
                price = Integer.parseInt(s) * 100;
            } catch (Throwable e) {
            }
        }
        Registry.setInt(113, price);
        return 0;
    }

    /**
     * Saves the editor text as the draft in slot 1275, and flag 1470 records whether it is
     * non-empty.
     */
    public static final void showEditorMenu() {
        String text;
        Registry.setString(1275, text = BufferPool.getText());
        Registry.setBoolean(1470, !TileLoader.isEmpty(text));
        Screens.show(Screens.create(2328));
    }

    /**
     * Uses the same command keys as applyCommand, except that sending goes to the current entry as
     * a message and transliteration uses key 481. A send error goes back before returning the
     * error, and the draft stays.
     */
    public static final int dispatchOp(String command, int op) {
        int error;
        String draft;
        draft = Lists.trim(Registry.getString(1275));
        if (TileLoader.matchesKey(1063, command)) {
            if (0 != (error = Registry.getHistoryEntry().sendMessage(draft))) {
                Screens.goBack();
                return AppCommands.error(error);
            }
            Registry.setInt(1470, 0);
            Registry.clearSlot(1275);
        } else if (TileLoader.matchesKey(476, command)) {
            Registry.setBuffer(1275, BufferPool.buildPrefix().append(Registry.getString(1276)));
        } else if (TileLoader.matchesKey(477, command)) {
            Registry.setString(1276, draft);
            Registry.setBoolean(1474, true);
        } else if (TileLoader.matchesKey(481, command)) {
            Registry.setString(1275, MenuController.transliterate(draft));
        }
        // Ops 93, 94, 95 and 123 keep the current screen; every other op steps back.
        if (93 != op && 123 != op && 95 != op && 94 != op) {
            Screens.goBack();
        }
        return 0;
    }

    /**
     * Fills the traffic screen for the period in slot 1525. With an account, only its sent and
     * received counters are shown. Without one, the four-block grid from the global counters is
     * shown with per-column totals. The cost is computed from sent + received.
     */
    public static final void showTraffic() {
        int period = Registry.getInt(1525);
        ContactList client;
        int sent;
        int received;
        if ((client = Registry.getContactList()) != null) {
            storeFormatted(1325, sent = client.getCounter(period, 0));
            storeFormatted(1324, received = client.getCounter(period, 1));
            Registry.setInt(4007, 8);
            Registry.setInt(4014, 3);
        } else {
            storeFormatted(1328, getCell(0, period, 0));
            storeFormatted(1327, getCell(0, period, 1));
            storeFormatted(1330, getCell(1, period, 0));
            storeFormatted(1329, getCell(1, period, 1));
            storeFormatted(1332, getCell(2, period, 0));
            storeFormatted(1331, getCell(2, period, 1));
            storeFormatted(1334, getCell(3, period, 0));
            storeFormatted(1333, getCell(3, period, 1));
            storeFormatted(1325, sent = sumCells(period, 0));
            storeFormatted(1324, received = sumCells(period, 1));
            Registry.setInt(4007, 5);
            Registry.setInt(4014, 16);
        }
        formatCost((long) (sent + received));
        Registry.setInt(4005, period + 740);
        Screens.show(Screens.create(4005));
        // The text slots are cleared only after Screens.create has built the screen from them.
        Registry.clearRange(1324, 1334);
    }

    /**
     * Stores the value as formatted size text in the given slot.
     */
    private static final void storeFormatted(int key, int value) {
        Registry.setString(key, Lists.formatSize(value));
    }

    /**
     * With an account, only its counter for the period is reset; otherwise the period's row is
     * cleared in all four blocks.
     */
    public static final int resetTrafficPeriod() {
        ContactList client;
        int period = Registry.getInt(1525);
        client = Registry.getContactList();
        if (client != null) {
            client.resetCounter(period);
        } else {
            clearRow(period);
        }
        return 0;
    }

    /**
     * Bytes are rounded up to whole units of setting 114 times 1024, then priced at slot 113
     * hundredths per 1048576 bytes. With setting 100 the unit is 102400 bytes, so 150000 bytes
     * round up to 204800. At price 105 that gives 204800*105/1048576 = 20, shown as "0.20" plus
     * the currency text from 117.
     */
    private static final void formatCost(long bytes) {
        int unit;
        long remainder;
        int cost;
        unit = Registry.getInt(114) << 10;
        if (unit > 0 && 0L < (remainder = bytes % unit)) {
            bytes += unit - remainder;
        }
        StringBuffer buf;
        cost = (int) (bytes * Registry.getInt(113) / 1048576L);
        buf = BufferPool.acquireStringBuffer().append(cost / 100).append('.').append(Lists.twoDigits(cost % 100));
        Registry.setBuffer(1326, buf.append(' ').append(Registry.getString(117)));
    }

    /**
     * Reads element 0 of the request state in slot 1267. An Integer is an error code, shown as a
     * notice only when flag 1520 is set. Any other value is treated as a reply buffer; a null also
     * ends in the catch below.
     */
    public static final void checkPending() {
        Object raw;
        boolean showErrors;
        StringBuffer version;
        StringBuffer secondField;
        showErrors = Registry.isTrue(1520);
        raw = ((Object[]) Registry.getSlot(1267))[0];
        if (!(raw instanceof Integer)) {
            try {
                version = BufferPool.acquireStringBuffer();
                secondField = BufferPool.acquireStringBuffer();
                PacketBuffer reply = (PacketBuffer) raw;
                int c;
                // The version is read up to the first space and a second field up to the next
                // space, or until the reply runs out. A reply without spaces puts everything in
                // the version.
                while (0 < reply.size && 32 != (c = reply.readByte())) {
                    version.append((char) c);
                }
                while (0 < reply.size && 32 != (c = reply.readByte())) {
                    secondField.append((char) c);
                }
                Registry.setBuffer(1281, version);
                Registry.setBuffer(1282, secondField);
                // not newer than the installed version
                if (versionNumber(Registry.getString(1374)) >= versionNumber(Registry.getString(1281))) {
                    throw new Throwable();
                }
                Screens.show(Screens.create(3870));
                return;
            } catch (Throwable t) {
                // Notice 728 covers both an older or equal offered version and any read or cast
                // failure; with flag 1520 off, nothing is shown.
                if (showErrors) {
                    AppCommands.showNotice(728);
                }
                return;
            }
        }
        else if (showErrors) {
            Dispatcher.doNothing();
            AppCommands.showNotice(((Integer) raw).intValue());
            return;
        }
    }

    /**
     * Copies the text of slot 1282, the second reply field, into slot 1232.
     */
    public static final int clearFlagsResult() {
        Registry.setStringById(1232, 1282);
        return 0;
    }

    public static final void clearFlags() {
        Registry.clearSlot(1281);
        Registry.clearSlot(1282);
        Registry.clearSlot(1267);
    }

    /**
     * Folds dot-separated parts in base 100 and ignores non-digits. "2.10.3" gives
     * (2*100+10)*100+3 = 21003, and "2.9" gives 209, which is below "2.10" at 210. Parts should
     * stay below 100 for the comparison to hold.
     */
    private static final int versionNumber(String version) {
        int res;
        int cur;
        char c;
        Dispatcher.doNothing();
        res = 0;
        cur = 0;
        for (int i = 0; i < version.length(); i++) {
            if ('.' == (c = version.charAt(i))) {
                res = res * 100 + cur;
                cur = 0;
            } else if (c >= '0' && c <= '9') {
                cur = cur * 10 + c - '0';
            }
        }
        return res * 100 + cur;
    }

    /**
     * If slot 1281 holds something other than a reply buffer, it is sent as a message to the
     * current ClientContact, and any error is shown as a notice.
     */
    public static final void checkVersion() {
        Object version;
        BufferPool.storeResult(141, 792);
        int error;
        if (!((version = Registry.getSlot(1281)) instanceof PacketBuffer) && 0 != (error = ((ClientContact) Registry.getHistoryEntry()).sendMessage((String) version))) {
            AppCommands.showNotice(error);
        }
    }

    /**
     * A finished lookup that failed queues its error text and returns 12. A string result is sent
     * as a message to the current entry and 40 is returned; with no entry, text 0 is queued and 4
     * is returned. While still running, the progress text is shown only when the first row lacks
     * it, to avoid repeated redraws.
     */
    public static final int handleUpdateResult(ScrollMenu screen) {
        Object result;
        HistoryEntry entry;
        if (null != (result = PositionSource.result())) {
            Dispatcher.doNothing();
            if (result instanceof Throwable) {
                String text = TileLoader.formatField(519, result);
                Dispatcher.doNothing();
                TileLoader.queueObject(text);
                return 12;
            }
            if (null != (entry = Registry.getHistoryEntry())) {
                entry.sendMessage((String) result);
                return 40;
            }
            TileLoader.queueText(0);
            return 4;
        }
        else if (null != (result = PositionSource.progress())) {
            if (((RichElement) screen.items.firstElement()).text.indexOf(result.toString()) < 0) {
                screen.showCaption(result, 792);
                Cache.refreshStatus = true;
            }
        }
        return 0;
    }

    public static final void clearVersionFlags() {
        Registry.clearSlot(1289);
        Registry.clearSlot(1340);
    }

    /**
     * The one-byte array is both the lock for checkFlagTimed and refreshFlag and the in-progress
     * marker; it must exist before either runs, since synchronized on null throws.
     */
    public static final void initFlag() {
        Registry.setSlot(1356, new byte[1]);
    }

    private static final void setFlagByte(byte value) {
        (Registry.getBytes(1356))[0] = value;
    }

    private static final boolean isFlagSet() {
        return (Registry.getBytes(1356))[0] != 0;
    }

    /**
     * Starts worker 32 and sets the marker at most once per 86400000 ms since the time in slot
     * 287, and only if no refresh is marked. The time is stored before the fetch, so a failed
     * fetch still waits a full interval. It returns -1 while marked, and otherwise the cached
     * value in slot 289.
     */
    public static final int checkFlagTimed() {
        synchronized (Registry.getSlot(1356)) {
            if (!isFlagSet()) {
                if (System.currentTimeMillis() > Registry.getLong(287) + 86400000L) {
                    Registry.setLong(287, System.currentTimeMillis());
                    setFlagByte((byte) 1);
                    new CommandWorker(32);
                }
            }
            if (isFlagSet()) {
                return -1;
            }
            return Registry.getInt(289);
        }
    }

    /**
     * Fetches the address from slot 3609369 under network lock 0 and caches 1 or 0 in slot 289
     * from a parsed attribute. Any failure leaves 289 as it was. The finally block clears the
     * marker, so checkFlagTimed stops returning -1 on every outcome.
     */
    public static final void refreshFlag() {
        HttpClient conn = null;
        PacketBuffer response;
        try {
            Dispatcher.acquireLock(0);
            conn = HttpClient.openFollowingRedirects(Registry.getString(3609369), null, 3);
            if (200 != conn.getResponseCode()) {
                throw new Throwable();
            }
            response = new PacketBuffer(conn);
            synchronized (Registry.getSlot(1356)) {
                Registry.setInt(289, Integer.parseInt(response.parseBuffer().getAttribute(725840)) != 0 ? 1 : 0);
            }
        } catch (Throwable netErr) {
        } finally {
            synchronized (Registry.getSlot(1356)) {
                setFlagByte((byte) 0);
            }
            try {
                conn.close();
            } catch (Throwable ignore) {
            }
            Dispatcher.releaseLock(0);
        }
    }

    /**
     * Contacts in the mail domain take the simpler layout of buildPacketAlt. For others, hasAvatar
     * chooses 16-bit text (unicode 1) over encoded text, and hasBigAvatar chooses channel 2 over
     * channel 1. The header starts with the date, the channel and the contact email.
     */
    public static final PacketBuffer buildPacket(ProtocolSession proto, MailRuContact contact, String msgText, long date) {
        int unicode;
        int channel;
        PacketBuffer encMsg;
        PacketBuffer header;
        if (contact.isMailRuDomain()) {
            return buildPacketAlt(proto, contact, msgText, date);
        }
        unicode = contact.hasAvatar ? 1 : 0;
        channel = contact.hasBigAvatar ? 2 : 1;
        header = BufferPool.newPacket().appendLong(date).appendShortBE(channel).appendLengthAndChars(contact.email);
        encMsg = BufferPool.newPacket();
        if (1 == channel) {
            if (unicode == 1) {
                encMsg.appendShortBE(2).appendShortBE(0).appendShortChars(msgText);
            } else {
                encMsg.appendIntLE(0).appendEncodedChars(msgText);
            }
            int total;
            total = encMsg.size;
            // The declared block length grows by one when unicode is 1, matching the capability
            // field that follows. That field is two bytes then (262) instead of the single byte 1.
            header.appendShortBE(2).appendShortBE(unicode + 9 + total).appendShortBE(1281).appendShortBE(unicode + 1);
            if (unicode == 1) {
                header.appendShortBE(262);
            } else {
                header.appendByte(1);
            }
            return Dispatcher.buildEmptyPacket(proto, 1030, header.appendShortBE(257).appendWithLength(encMsg).appendShortBE(6).appendShortBE(0));
        }
        if (unicode == 1) {
            encMsg.appendEncodedSlice(msgText);
        } else {
            encMsg.appendEncodedChars(msgText);
        }
        // Channel 2 text is zero-terminated. Both declared lengths derive from pos, which is the
        // body length less 42 when unicode is 0. For example, a 51-byte encoded body gives pos 9,
        // so the fields carry 152 and 112.
        encMsg.appendByte(0);
        int length;
        int pos;
        pos = (length = encMsg.size) - (unicode == 1 ? 0 : 42);
        return Dispatcher.buildEmptyPacket(proto, 1030,
                header.appendShortBE(5).appendShortBE(pos + 143).appendShortBE(0).appendLong(date).appendVarInt(903).appendShortBE(10).appendShortBE(2).appendShortBE(1).appendShortBE(15).appendShortBE(0).appendShortBE(10001).appendShortBE(pos + 103).appendShortLE(27).appendShortLE(8).appendIntLE(0).appendIntLE(0).appendIntLE(0).appendIntLE(0).appendShortBE(0).appendIntLE(3).appendByte(0).appendShortBE(0).appendIntLE(14).appendIntLE(0).appendIntLE(0).appendIntLE(0).appendShortLE(1).appendShortLE(proto.nextSequence()).appendShortLE(1).appendShortLE(length).appendBuffer(encMsg)
                .appendVarInt(unicode == 0 ? 528763 : 3281283).appendShortBE(3).appendShortBE(0));
    }

    /**
     * Always uses channel 1 with 16-bit text and a capability byte of 1, then appends two fixed
     * trailing fields.
     */
    private static final PacketBuffer buildPacketAlt(ProtocolSession proto, MailRuContact contact, String msgText, long date) {
        PacketBuffer msg;
        msg = BufferPool.newPacket().appendLong(date).appendShortBE(1).appendLengthAndChars(contact.email)
                .appendShortBE(2).appendWithLength(BufferPool.newPacket().appendShortBE(1281).appendShortBE(1).appendByte(1)
                .appendShortBE(257).appendWithLength(BufferPool.newPacket().appendShortBE(2).appendShortBE(0).appendShortChars(msgText)))
                .appendShortBE(3).appendShortBE(0).appendShortBE(6).appendShortBE(0);
        return Dispatcher.buildEmptyPacket(proto, 1030, msg);
    }

    /**
     * The state array is [sink, input buffer, parser]. The parser receives the same array, so
     * readChar can reach the input buffer through slot 1. Worker 29 is started with it, and the
     * array is returned for appendInput and closeReader.
     */
    public static final Object[] openReader(NodeSink sink) {
        Object[] state = Lists.array(sink, BufferPool.newPacket(), null);
        state[2] = new MarkupParser(state);
        new CommandWorker(29, state);
        return state;
    }

    /**
     * The loop has no exit condition; it runs until parse or enqueue throws, which happens once
     * closeReader has cleared the state slots.
     */
    public static final void pumpReader(Object[] state) {
        while (true) {
            ((NodeSink) state[0]).enqueue(((MarkupParser) state[2]).parse());
        }
    }

    /**
     * Moves the new bytes into the shared input under its lock, then empties the caller's buffer
     * so it can be refilled. A null buffer is ignored.
     */
    public static final void appendInput(Object[] state, PacketBuffer buf) {
        PacketBuffer output;
        if (buf != null) {
            output = (PacketBuffer) state[1];
            synchronized (output) {
                output.appendBuffer(buf);
                buf.reset();
            }
        }
    }

    public static final void closeReader(Object[] state) {
        if (state != null) {
            state[2] = null;
            state[1] = null;
            state[0] = null;
        }
    }

    // Decodes one UTF-8 character from the shared buffer, waiting for input.
    public static final int readChar(Object[] state) {
        int avail;
        int byte1;
        int byte2;
        PacketBuffer buf;
        do {
            buf = (PacketBuffer) state[1];
            synchronized (buf) {
                // A lead byte below 128 is returned alone. Below 224 a two-byte sequence is
                // decoded: bytes 195,169 give (195&31)<<6 | (169&63) = 192+41 = 233. Any other
                // lead is read as three bytes. When the sequence is incomplete, continue skips the
                // sleep and re-polls at once, releasing the lock so appendInput can add the rest.
                if (0 < (avail = buf.size)) {
                    if (0 == ((byte1 = buf.peekUnsignedByte(0)) & 128)) {
                        return buf.readByte();
                    }
                    if (1 == avail) {
                        continue;
                    }
                    byte2 = buf.peekUnsignedByte(1);
                    if (byte1 < 224) {
                        buf.skip(2);
                        return (byte1 & 31) << 6 | byte2 & 63;
                    }
                    if (2 == avail) {
                        continue;
                    }
                    buf.skip(2);
                    return (byte1 & 15) << 12 | (byte2 & 63) << 6 | buf.readByte() & 63;
                }
            }
            // An empty buffer waits 255 ms before looking again.
            try {
                Thread.sleep(255L);
            } catch (Throwable th) {
            }
        } while (true);
    }

    /**
     * Zeroes the period-0 cells of all four blocks (slots 2+8b and 3+8b); periods 1 to 3 and the
     * totals 293 and 294 are left as they are.
     */
    public static final void resetTrafficCounters() {
        Registry.setInt(2, 0);
        Registry.setInt(3, 0);
        Registry.setInt(10, 0);
        Registry.setInt(11, 0);
        Registry.setInt(18, 0);
        Registry.setInt(19, 0);
        Registry.setInt(26, 0);
        Registry.setInt(27, 0);
    }

    /**
     * Adds the count to column 0 of block 0 for all four periods (slots 2, 4, 6, 8) and to the
     * running total 293. updateDayStamp runs first, so period cells that are due to be reset are
     * zeroed before this count lands in them.
     */
    public static final void countSent(ContactList target, int count) {
        target.updatePeriod(updateDayStamp());
        target.addIncoming(count);
        Registry.addInt(2, count);
        Registry.addInt(4, count);
        Registry.addInt(6, count);
        Registry.addInt(8, count);
        Registry.addInt(293, count);
    }

    /**
     * Mirrors countSent for column 1 (slots 3, 5, 7, 9) and the total 294.
     */
    public static final void countReceived(ContactList target, int count) {
        target.updatePeriod(updateDayStamp());
        target.addOutgoing(count);
        Registry.addInt(3, count);
        Registry.addInt(5, count);
        Registry.addInt(7, count);
        Registry.addInt(9, count);
        Registry.addInt(294, count);
    }

    public static final void countSent(ContactList target, PacketBuffer buf) {
        countSent(target, buf.size);
    }

    public static final void countReceived(ContactList target, PacketBuffer buf) {
        countReceived(target, buf.size);
    }

    /**
     * Blocks 1 to 3 follow the same pattern at offsets 8, 16 and 24 but have no per-account
     * counter.
     */
    public static final void countSentSecond(int count) {
        updateDayStamp();
        Registry.addInt(10, count);
        Registry.addInt(12, count);
        Registry.addInt(14, count);
        Registry.addInt(16, count);
        Registry.addInt(293, count);
    }

    public static final void countReceivedSecond(int count) {
        updateDayStamp();
        Registry.addInt(11, count);
        Registry.addInt(13, count);
        Registry.addInt(15, count);
        Registry.addInt(17, count);
        Registry.addInt(294, count);
    }

    public static final void countSentThird(int count) {
        updateDayStamp();
        Registry.addInt(18, count);
        Registry.addInt(20, count);
        Registry.addInt(22, count);
        Registry.addInt(24, count);
        Registry.addInt(293, count);
    }

    public static final void countReceivedThird(int count) {
        updateDayStamp();
        Registry.addInt(19, count);
        Registry.addInt(21, count);
        Registry.addInt(23, count);
        Registry.addInt(25, count);
        Registry.addInt(294, count);
    }

    public static final void countSentFourth(int count) {
        updateDayStamp();
        Registry.addInt(26, count);
        Registry.addInt(28, count);
        Registry.addInt(30, count);
        Registry.addInt(32, count);
        Registry.addInt(293, count);
    }

    public static final void countReceivedFourth(int count) {
        updateDayStamp();
        Registry.addInt(27, count);
        Registry.addInt(29, count);
        Registry.addInt(31, count);
        Registry.addInt(33, count);
        Registry.addInt(294, count);
    }

    /**
     * Cell slot = 2 + 8*block + 2*period + col. For example, block 2, period 1, column 1 is slot
     * 21, which countReceivedThird adds to.
     */
    private static int getCell(int block, int period, int col) {
        return Registry.getInt(2 + (block << 3) + (period << 1) + col);
    }

    private static int sumCells(int period, int col) {
        return getCell(0, period, col) + getCell(1, period, col) + getCell(2, period, col) + getCell(3, period, col);
    }

    private static void clearCell(int block, int period, int col) {
        Registry.setInt(2 + (block << 3) + (period << 1) + col, 0);
    }

    private static void clearRow(int period) {
        for (int i = 0; i < 4; i++) {
            clearCell(i, period, 0);
            clearCell(i, period, 1);
        }
    }

    // Resets the per-day counters (and per-month ones when the high bits change) once the day changes.
    private static final int updateDayStamp() {
        int current;
        int stored;
        current = Registry.getDateKey();
        stored = Registry.getInt(1);
        // A change in the low 8 bits of the date key zeroes only the period-1 cells (offsets 4 and
        // 5). A change in the higher bits also zeroes period 2 (offsets 6 and 7). The new key is
        // then stored in slot 1.
        if (current != stored) {
            for (int i = 0; i < 4; i++) {
                int offset;
                offset = i << 3;
                Registry.setInt(offset + 4, 0);
                Registry.setInt(offset + 5, 0);
                if (current >>> 8 != stored >>> 8) {
                    Registry.setInt(offset + 6, 0);
                    Registry.setInt(offset + 7, 0);
                }
            }
            Registry.setInt(1, current);
        }
        return current;
    }

    /**
     * values is [page, records, Integer offset], with a fixed page size of 10. A "previous" row
     * (mode 1) is added when offset >= 10, and a "next" row (mode 2) when offset < total - 10.
     * Records are added from the last index down. For example, total 25 with offset 10 gets both
     * rows; offset 20 gets only "previous".
     */
    public static final void updateList(Object[] values) {
        ScrollMenu screen;
        ResultPage page;
        Vector records;
        Registry.setSlot(1252, page = (ResultPage) values[0]);
        Registry.setSlot(1253, records = (Vector) values[1]);
        Object offsetValue = values[2];
        Dispatcher.doNothing();
        int offset;
        Registry.setInt(1458, offset = ((Integer) offsetValue).intValue());
        screen = Screens.create(2266);
        if (offset >= 10) {
            screen.addTextItemWithData(6, Registry.getString(423), 1, null);
        }
        int i = records.size();
        while (--i >= 0) {
            Encoder item;
            item = (Encoder) records.elementAt(i);
            screen.addTextItemWithData(item.getIcon(), item.getTitle(), 0, item);
        }
        if (offset < page.total - 10) {
            screen.addTextItemWithData(6, Registry.getString(422), 2, null);
        }
        Registry.setBoolean(1459, offset < page.total - 10);
        Registry.setBoolean(1460, offset >= 10);
        Screens.show(screen);
    }

    /**
     * Keeps the record for getSelectedRecord and returns 177.
     */
    public static final int selectRecord(Object record) {
        Registry.setSlot(1254, record);
        return 177;
    }

    /**
     * Mode values match the row data set by updateList: 1 and 2 move pages, and anything else
     * selects the record.
     */
    public static final int handleSelected(Object record, int mode) {
        switch (mode) {
            case 1:
                return previousPage();
            case 2:
                return nextPage();
            default:
                return selectRecord(record);
        }
    }

    public static final void clearPageState() {
        Registry.clearRange(1252, 1254);
    }

    /**
     * Moves the offset in slot 1458 by one page of 10; updateList stores the offset again when the
     * new page arrives.
     */
    public static final int nextPage() {
        int offset;
        offset = Registry.getInt(1458) + 10;
        AppCommands.loadPage((ResultPage) Registry.getSlot(1252), offset);
        return 6;
    }

    public static final int previousPage() {
        int offset;
        offset = Registry.getInt(1458) - 10;
        AppCommands.loadPage((ResultPage) Registry.getSlot(1252), offset);
        return 6;
    }

    public static final Encoder getSelectedRecord() {
        return (Encoder) Registry.getSlot(1254);
    }

    /**
     * Shows notice 406 when no stores exist. Otherwise each store gets a checkbox, ticked when it
     * is not hidden; saveRecords reads the boxes back.
     */
    public static final void showRecords() {
        ScrollMenu screen;
        Vector records = DeviceInfo.listStores();
        int size;
        if ((size = Lists.size(records)) == 0) {
            AppCommands.showNotice(406);
        } else {
            screen = Screens.create(2130);
            for (int i = 0; i < size; i++) {
                Object record = records.elementAt(i);
                screen.addItem(RichElement.createCheck(DeviceInfo.nameOf(record), !DeviceInfo.isHidden(record)));
                Dispatcher.doNothing();
            }
            Screens.show(screen);
        }
    }

    public static final int saveRecords(ScrollMenu screen) {
        Vector records;
        int i;
        records = DeviceInfo.listStores();
        StringBuffer hidden;
        Vector rows;
        RichElement item;
        int size;
        hidden = BufferPool.acquireStringBuffer();
        rows = screen.items;
        size = rows.size();
        for (i = 0; i < size; i++) {
            item = (RichElement) rows.elementAt(i);
            if (!((Boolean) item.data).booleanValue()) {
                // Records whose check box is cleared are hidden. ScrollMenu items and stores line up
                // by index, which needs the store list unchanged since showRecords.
                hidden.append(records.elementAt(i)).append('\000');
            }
        }
        // The hidden stores are passed on as one string, each name followed by a NUL character.
        DeviceInfo.setHidden(BufferPool.buildNameString(hidden));
        return 0;
    }

    /**
     * Lists the prefix text from slot 398 followed by the session names, walking the sessions from
     * the last one down. The index of the current name in slot 267 is count - i, so the first name
     * appended gets 1 and 0 means no match. checkNames turns 0 into the app name.
     */
    public static final void updateNames() {
        String prefix;
        StringBuffer buf;
        int count;
        int index;
        String login;
        prefix = Registry.getString(398);
        buf = BufferPool.acquireStringBuffer().append(prefix);
        Vector sessions;
        sessions = AccountStore.clientSessions();
        index = 0;
        count = sessions.size();
        for (int i = count; --i >= 0; ) {
            login = ((ClientSession) sessions.elementAt(i)).name;
            buf.append(login);
            if (i != 0) {
                buf.append('\000');
            }
            if (login.equals(Registry.getString(267))) {
                index = count - i;
            }
        }
        Registry.setInt(1452, index);
        Registry.setString(1248, BufferPool.buildNameString(buf));
        Screens.show(Screens.create(2018));
    }

    /**
     * Without a memory card, flag 44 is set. With one, slot 46 becomes 100000 times the byte at
     * index slot 45 of table 383. A chosen position above 0 sets flag 266 and takes that part of
     * list 1248 as the name in slot 267.
     */
    public static final int checkNames() {
        BufferPool.processCommands();
        if (!DeviceInfo.hasMemoryCard()) {
            Registry.setInt(44, 1);
        } else {
            Registry.setInt(46, 100000 * Registry.getBytes(383)[Registry.getInt(45)]);
        }
        if (null != Registry.getString(233)) {
            ImageCache.reset();
        }
        int pos;
        if (0 < (pos = Registry.getInt(1452))) {
            Registry.setInt(266, 1);
            Registry.setString(267, Lists.part(1248, pos));
        } else {
            Registry.setString(267, Registry.getAppName());
        }
        return 0;
    }

    /**
     * Reads the result code, then searches the pending entries of client.tree from newest to
     * oldest for the first one with a matching code. That entry is passed to the handler chosen by
     * entry[1], removed, and the method returns. Unlisted handler ids still remove the entry. When
     * nothing matches, the code is consumed and nothing else changes.
     */
    public static final void dispatchCommand(ClientSession client, PacketBuffer buf, int code) {
        Vector queue;
        int index;
        Object[] entry;
        int result;
        Object entryCode;
        result = buf.readInt();
        queue = client.tree;
        for (index = Lists.size(queue); --index >= 0; ) {
            entry = (Object[]) queue.elementAt(index);
            entryCode = entry[0];
            Dispatcher.doNothing();
            if (((Integer) entryCode).intValue() != code) {
                continue;
            }
            Object funcCode = entry[1];
            Dispatcher.doNothing();
            switch (((Integer) funcCode).intValue()) {
                case 0:
                {
                    ClientSession.dispatchRename(result, entry);
                    break;
                }
                case 1:
                {
                    ClientSession.dispatchGroupRename(result, entry);
                    break;
                }
                case 2:
                {
                    client.dispatchRemove(result, entry);
                    break;
                }
                case 3:
                {
                    client.dispatchGroupRemove(result, entry);
                    break;
                }
                case 4:
                {
                    TileLoader.addCreatedItem(client, result, entry);
                    break;
                }
                case 5:
                {
                    TileLoader.applyRename(client, result, entry, buf);
                    break;
                }
                case 6:
                {
                    ClientSession.dispatchCallback(result, entry);
                    break;
                }
                case 7:
                {
                    BufferPool.readMessageList(client, result, buf);
                    break;
                }
                case 8:
                {
                    BufferPool.storeFolderList(client, result, buf);
                    break;
                }
                case 9:
                {
                    TileLoader.applyRemove(client, result, entry, buf);
                    break;
                }
                case 10:
                {
                    GpsTracker.handleCallback(result, entry);
                    break;
                }
                case 11:
                {
                    ClientSession.dispatchSetFlags(result, entry);
                    break;
                }
                case 12:
                {
                    client.dispatchContactMove(result, entry);
                    break;
                }
                case 13:
                {
                    BufferPool.setFolderItem(client, result, buf);
                    break;
                }
                case 15:
                {
                    TileLoader.applyReply(client, result, entry, buf);
                    break;
                }
                case 16:
                {
                    BufferPool.selectFolderItem(client, result, buf);
                    break;
                }
                case 17:
                {
                    client.sendMessageOk(result, entry, buf);
                    break;
                }
                default:
                    break;
            }

            queue.removeElementAt(index);
            return;
        }
    }

    /**
     * Collects seven named fields of one contact, in a fixed order, for parseList.
     */
    private static String[] readFields(Object contact) {
        return Lists.strings(Painter.getField(contact, 526806), Painter.getField(contact, 788958),
                Painter.getField(contact, 526826),
                Painter.getField(contact, 395762), Painter.getField(contact, 723448),
                Painter.getField(contact, 723459), Painter.getField(contact, 395790));
    }

    /**
     * Prefers parts[1], then parts[0], and returns "" when both are null.
     */
    public static final String firstNonNull(String[] parts) {
        if (null != parts[1]) {
            return parts[1];
        } else if (null != parts[0]) {
            return parts[0];
        } else {
            return "";
        }
    }

    public static final String[] getFieldNames(Object contact) {
        return new String[] { Painter.getField(contact, 1640980),
                Painter.getField(contact, 1247789),
                Painter.getField(contact, 1313344), Painter.getField(contact, 1444436) };
    }

    /**
     * Returns null for a null list. Otherwise each member becomes its seven-field array, at the
     * same position.
     */
    public static final Object[] parseList(Object contacts) {
        Object[] result;
        int i;
        if (null == contacts) {
            return null;
        }
        result = new Object[((Vector) contacts).size()];
        for (i = result.length; --i >= 0; ) {
            result[i] = readFields(Painter.member(contacts, i));
        }
        return result;
    }

    /**
     * A count of 0 returns null. Each item is six strings, each possibly null. Any read failure
     * discards the partial result and returns null.
     */
    public static final Object[] readArray(PacketBuffer buf) {
        try {
            int itemCount;
            if (0 == (itemCount = buf.readInt())) {
                return null;
            }
            Object[] result;
            result = new Object[itemCount];
            for (int i = 0; i < itemCount; i++) {
                String[] item;
                item = new String[6];
                for (int j = 0; j < 6; j++) {
                    item[j] = buf.readStringWithDefault(null);
                }
                result[i] = item;
            }
            return result;
        } catch (Throwable error) {
        }
        return null;
    }

    /**
     * Mirrors readArray: a null array and an empty array are both written as count 0, which
     * readArray returns as null.
     */
    public static final void writeArray(Object[] arr, PacketBuffer buf) {
        if (null == arr) {
            buf.appendIntLE(0);
        } else {
            buf.appendIntLE(arr.length);
            for (int i = 0; i < arr.length; i++) {
                String[] item;
                item = (String[]) arr[i];
                for (int j = 0; j < 6; j++) {
                    buf.appendPrefixedAscii(item[j]);
                }
            }
        }
    }

    /**
     * Builds a request string that carries the URL-encoded name and the four numbers as text, and
     * hands it to worker 9.
     */
    public static final void buildMessageSend(String name, long uin, long extra, int di, int section) {
        String url;
        url = BufferPool.newPacket().appendVarInt(1967733).appendVarInt(1513032).appendAsciiRaw(Encoder.urlEncode(name)).appendVarInt(661087).appendLongText(uin).appendVarInt(661097).appendLongText(extra).appendVarInt(661107).appendIntText(di).appendVarInt(661117).appendIntText(section).appendVarInt(1316487).appendShortCode(223).takeString();
        new CommandWorker(9, url);
    }

    /**
     * Holds network lock 0 and a progress entry while fetching. A 200 reply is parsed into the
     * group data, and any other status or error calls ContactGroup.fail. The finally block closes
     * the connection and releases the progress entry and then the lock, on every outcome.
     */
    public static final void wrapHandle(Object url) {
        HttpClient conn = null;
        Object[] progress = null;
        try {
            Dispatcher.acquireLock(0);
            progress = MenuController.lockEntry(Dispatcher.parseObjects(20, Registry.getString(867)));
            conn = HttpClient.openFollowingRedirects(url, null, 3);
            if (200 != conn.getResponseCode()) {
                throw new Throwable();
            }
            ContactGroup.parse(new PacketBuffer(conn));
        } catch (Throwable netErr) {
            ContactGroup.fail();
        } finally {
            try {
                conn.close();
            } catch (Throwable connErr) {
            }
            MenuController.unlockEntry(progress);
            Dispatcher.releaseLock(0);
        }
    }

    /**
     * The length field is 22 plus the auth text length. The body is 257, the bytes of the hex key
     * from slot 223, the bytes 90 and 8, then the auth text.
     */
    public static final PacketBuffer buildHeaderPacket() {
        String auth;
        return BufferPool.newPacket().appendByte(1).appendShortLE(22 + (auth = buildAuthString()).length()).appendShortLE(257).appendBytes(hexToBytes(Lists.trim(Registry.getString(223)))).appendByte(90).appendByte(8).appendAsciiRaw(auth);
    }

    /**
     * Joins two name=value pairs: the name in 953 with the value in 1375, then the name in 954
     * with the value in 1376.
     */
    private static final String buildAuthString() {
        String firstParam;
        StringBuffer buf;
        firstParam = Registry.getString(953);
        buf = BufferPool.acquireStringBuffer();
        buf.append(firstParam).append('=').append(Registry.getString(1375));
        buf.append(Registry.getString(954)).append('=').append(Registry.getString(1376));
        return BufferPool.buildNameString(buf);
    }

    // Parses a hex string into bytes, storing them in reverse order.
    private static final byte[] hexToBytes(String hex) {
        byte[] result;
        String s;
        int len;
        int high;
        int low;
        Dispatcher.doNothing();
        s = TileLoader.internString(hex.toUpperCase());
        // An odd trailing character is dropped, because the length is halved. Letters other than A
        // to F still map through &15 plus 10. "0A1B" gives the bytes 0x0A and 0x1B, stored in
        // reverse as [0x1B, 0x0A].
        result = new byte[len = s.length() / 2];
        for (int i = 0; i < len; i++) {
            high = s.charAt(i << 1);
            if (high >= '0' && high <= '9') {
                high = (byte) (high - 48 & 15);
            } else {
                high = (byte) ((high - 65 & 15) + 10);
            }
            high &= 255;
            low = s.charAt((i << 1) + 1);
            if (!(low < '0' || low > '9')) {
                low = (byte) (low - 48 & 15);
            } else {
                low = (byte) ((low - 65 & 15) + 10);
            }
            low &= 255;
            result[len - 1 - i] = (byte) ((high << 4 & 240) | low & 15);
        }
        return result;
    }

    /**
     * Returns NaN for NaN or |y| > 1, and returns y itself for zero, keeping the sign of -0.0.
     * Otherwise it computes atan2(y, sqrt(1 - y*y)), so y = 0.5 gives about 0.5236.
     */
    public static final double asin(double y) {
        double x;
        if (Double.isNaN(y) || Math.abs(y) > 1.0D) {
            return Double.NaN;
        }
        if (y == 0.0D) {
            return y;
        }
        x = Math.sqrt(1.0D - y * y);
        return atan2Approx(y, x);
    }

    /**
     * Reduces the argument by sign, by taking the reciprocal above 1, and by steps of tan(a -
     * pi/6). It then applies a rational approximation and adds back pi/6 for each step. For x = 1,
     * two steps reach about -0.268, the approximation gives about -0.2618, and adding 2*0.5236
     * returns about 0.7854.
     */
    private static double atanApprox(double x) {
        double res;
        double sq;
        boolean invert;
        boolean negate;
        int k;
        if (Double.isNaN(x)) {
            return Double.NaN;
        }
        if (x == 0.0D) {
            return x;
        }
        negate = false;
        invert = false;
        k = 0;
        if (x < 0.0D) {
            negate = true;
            x = -x;
        }
        if (x > 1.0D) {
            invert = true;
            x = 1.0D / x;
        }
        // reduce the argument below pi/12 in steps of pi/6
        for (; x > 0.2617993877991494D; k++) {
            x = (x * 1.732050807569D - 1.0D) * (1.0D / (x + 1.732050807569D));
        }
        sq = x * x;
        res = (0.55913709D / (sq + 1.4087812D) + 0.60310579D - sq * 0.05160454D) * x;
        while (k-- > 0) {
            res += 0.5235987755982988D;
        }
        if (invert) {
            res = Math.PI / 2D - res;
        }
        if (negate) {
            res = -res;
        }
        return res;
    }

    /**
     * Handles infinities and exact zeros first, returning the fixed angles listed. Finite cases
     * use atan(y/x) when |x| > |y|, and otherwise pi/2 - atan(x/y) with the sign of y/x. A
     * negative x shifts the result by pi toward the sign of y: (1, -1) gives -pi/4 + pi = 3pi/4.
     */
    private static double atan2Approx(double y, double x) {
        double atan;
        if (Double.isNaN(y) || Double.isNaN(x)) {
            return Double.NaN;
        }
        if (Double.isInfinite(y)) {
            if (y > 0.0D) {
                if (Double.isInfinite(x)) {
                    if (x > 0.0D) {
                        return Math.PI / 4D;
                    } else {
                        return 2.356194490192345D;
                    }
                } else if (x != 0.0D) {
                    return Math.PI / 2D;
                }
            } else if (Double.isInfinite(x)) {
                if (x > 0.0D) {
                    return -Math.PI / 4D;
                } else {
                    return -2.356194490192345D;
                }
            } else if (x != 0.0D) {
                return -Math.PI / 2D;
            }
        } else if (y == 0.0D) {
            if (x > 0.0D) {
                return y;
            } else if (x < 0.0D) {
                return Math.PI;
            }
        } else if (Double.isInfinite(x)) {
            if (x > 0.0D) {
                if (y > 0.0D) {
                    return 0.0D;
                } else if (y < 0.0D) {
                    return -0.0D;
                }
            } else {
                if (y > 0.0D) {
                    return Math.PI;
                } else if (y < 0.0D) {
                    return -Math.PI;
                }
            }
        } else {
            if (x == 0.0D) {
                if (y > 0.0D) {
                    return Math.PI / 2D;
                } else if (y < 0.0D) {
                    return -Math.PI / 2D;
                }
            }
        }

        if (Math.abs(x) > Math.abs(y)) {
            atan = atanApprox(y / x);
        } else {
            atan = atanApprox(x / y);
            if (atan < 0.0D) {
                atan = -Math.PI / 2D - atan;
            } else {
                atan = Math.PI / 2D - atan;
            }
        }
        if (x < 0.0D) {
            if (y < 0.0D) {
                atan -= Math.PI;
            } else {
                atan += Math.PI;
            }
        }
        return atan;
    }

    /**
     * The queue in slot 1398 must exist before any of the queue methods below run.
     */
    public static final void initRequestQueue() {
        Registry.setSlot(1398, BufferPool.acquireVector());
    }

    /**
     * Reads the size without taking the queue lock.
     */
    private static int requestQueueSize() {
        return Registry.getVector(1398).size();
    }

    public static final boolean isQueueEmpty() {
        return requestQueueSize() == 0;
    }

    public static final void removeTask(Task task) {
        Vector list = Registry.getVector(1398);
        synchronized (list) {
            list.removeElement(task);
        }
    }

    /**
     * Only a task already present is moved. It is placed again by insertTask's rule, so its
     * position can change relative to tasks added since.
     */
    public static final void requeueTask(Task task) {
        Vector list = Registry.getVector(1398);
        synchronized (list) {
            if (list.removeElement(task)) {
                insertTask(task);
            }
        }
    }

    /**
     * Returns the head under the lock, or null for an empty queue; the task is not removed.
     */
    public static final Task firstTask() {
        Vector list = Registry.getVector(1398);
        Object first;
        synchronized (list) {
            first = null;
            if (list.size() != 0) {
                first = list.firstElement();
            }
        }
        return (Task) first;
    }

    // Kind 3 goes to the end; others go after the last task of kind 1.
    public static final void insertTask(Task task) {
        // Tasks already present by key are ignored. For a non-3 task, the scan runs back from the
        // end to just after the last kind-1 task, or to index 0 if there is none. In [1a, 2b, 1c,
        // 3d] a new kind-2 task lands at index 3, before 3d.
        Vector list = Registry.getVector(1398);
        synchronized (list) {
            if (!list.contains(task)) {
                if (3 == task.kind) {
                    list.addElement(task);
                } else {
                    int pos;
                    pos = list.size();
                    while (pos > 0) {
                        Task existing;
                        if ((existing = (Task) list.elementAt(pos - 1)).kind == 1) {
                            break;
                        }
                        --pos;
                    }
                    list.insertElementAt(task, pos);
                }
            }
        }
    }

    /**
     * Drops every queued task not contained in valid, comparing by key. The scan runs from the end
     * so removals do not shift unvisited indices.
     */
    public static final void removeMissing(Vector valid) {
        Vector list = Registry.getVector(1398);
        int i;
        synchronized (list) {
            for (i = list.size(); --i >= 0; ) {
                Object item;
                if (!valid.contains(item = list.elementAt(i))) {
                    list.removeElement(item);
                }
            }
        }
    }

    /**
     * Stops the tile loader, then lists the session summary row first, followed by every board
     * except type 500003 and the session's board with id -1.
     */
    public static final void showFolders() {
        ScrollMenu list;
        ClientSession client;
        Enumeration boards;
        Board board;
        TileLoader.stop();
        list = Screens.create(4558);
        client = Registry.getClientSession();
        list.addItem(client.buildPacketQuery());
        boards = client.entries.elements();
        while (boards.hasMoreElements()) {
            if ((board = (Board) boards.nextElement()).type != 500003 && board != client.findRecordById(-1)) {
                list.addItem(board.buildList());
            }
        }
        int sel = Registry.getInt(1601);
        // A saved index of -1 becomes row 1; any other value is used as is.
        list.cursorIndex = (-1 == sel && 0 != sel) ? 1 : sel;
        Screens.show(list);
        // A pending refresh flag is consumed once: slot 1530 is reset and the boards are notified.
        if (takeRefreshFlag()) {
            Registry.setInt(1530, 0);
            AppCommands.notifyBoards();
        }
    }

    /**
     * Non-boards return 12. Otherwise the type goes to slot 1530, the session's own board of that
     * type loses its selection, and an empty board is marked dirty so it is fetched again.
     */
    public static final int handleBoard(Object arg) {
        if (!(arg instanceof Board)) {
            return 12;
        }
        Board board = (Board) arg;
        Registry.clearSlot(1345);
        Registry.setInt(1530, board.type);
        board = Registry.getClientSession().findRecordById(board.type);
        board.selected.removeAllElements();
        if (board.orderedKeys().size() == 0) {
            board.dirty = true;
        }
        return 0;
    }

    /**
     * Code 38 saved here is what runPendingTask returns after a successful load.
     */
    public static final int adjustContext() {
        Registry.getClientSession().dirty = true;
        Registry.setInt(1528, 38);
        return 0;
    }

    /**
     * Saves the selected row index for showFolders to restore; an item not found gives -1, which
     * showFolders maps to row 1.
     */
    public static final int selectCurrent() {
        ScrollMenu screen;
        screen = Screens.current();
        RichElement selected = screen.getSelectedItem();
        Registry.setInt(1601, screen.items.indexOf(selected));
        return 0;
    }

    /**
     * Shows the cached boards when there are any and the session is not dirty. Otherwise it stores
     * result 37/822 and starts a new fetch.
     */
    public static final void openFolders() {
        Registry.clearSlot(1267);
        ClientSession client = Registry.getClientSession();
        if (0 != Lists.size(client.entries) && !client.dirty) {
            showFolders();
        } else {
            BufferPool.storeResult(37, 822);
            requestBoards();
        }
    }

    /**
     * Returns 0 until the request in slot 1267 has a response. Then the response is validated: an
     * error code is returned, or the session loads the parsed data and the context saved in slot
     * 1528 is returned.
     */
    public static final int runPendingTask() {
        Object[] task;
        if (null != (task = HttpRequests.getResponse(takeState()))) {
            int savedContext = Registry.getInt(1528);
            int ret;
            if (0 != (ret = handleSelectedOs(task))) {
                return ret;
            }
            Registry.getClientSession().loadFrom(takeAuth());
            return savedContext;
        }
        return 0;
    }

    /**
     * Builds the address from seven registry strings in order; saveState keeps the running request
     * in slot 1267.
     */
    private static final void requestBoards() {
        StringBuffer url;
        String urlBase = Registry.getString(2230900);
        url = BufferPool.acquireStringBuffer().append(urlBase).append(Registry.getString(1117049));
        url.append(Registry.getString(527590)).append(Registry.getString(593225));
        url.append(Registry.getString(1182461)).append(Registry.getString(462162));
        url.append(Registry.getString(65642));
        saveState(HttpRequests.request(url));
    }

    /**
     * Reads and clears flag 1529, so each refresh request is acted on once.
     */
    private static boolean takeRefreshFlag() {
        boolean result = Registry.isTrue(1529);
        Registry.setInt(1529, 0);
        return result;
    }

    /**
     * Result arrays have the shape [kind, index or status, text, buffer]; isOk and parseResult
     * read this layout.
     */
    public static final Object[] buildArgs(int kind, Object target, int idx, PacketBuffer buf) {
        return Lists.array(AppCommands.boxInteger(kind), AppCommands.boxInteger(idx), target.toString(), buf);
    }

    /**
     * The error text is the prefix from keyIdx, the separator from 934 and the error's text. The
     * kind is non-zero, so isOk is false for these arrays.
     */
    private static final Object[] buildError(int kind, int keyIdx, Object data) {
        String prefix = Registry.getString(keyIdx);
        return buildArgs(kind, BufferPool.acquireStringBuffer().append(prefix).append(Registry.getString(934)).append(data), 0, null);
    }

    public static final Object[] wrapError(Throwable err) {
        return buildError(3, 937, err);
    }

    public static final Object[] wrapWarning(Throwable err) {
        return buildError(5, 939, err);
    }

    public static final Object[] wrapFailure(Throwable err) {
        return buildError(6, 939, err);
    }

    /**
     * Only kind 0 with status 200 counts as success.
     */
    public static final boolean isOk(Object[] task) {
        Object kind;
        Object status;
        kind = task[0];
        Dispatcher.doNothing();
        if (0 != ((Integer) kind).intValue()) {
            return false;
        }
        status = task[1];
        Dispatcher.doNothing();
        return 200 == ((Integer) status).intValue();
    }

    /**
     * Any parse failure gives null, which handleSelectedOs turns into error 894.
     */
    private static Object parseResult(Object[] task) {
        try {
            return Painter.parse((PacketBuffer) task[3]);
        } catch (Throwable parseErr) {
        }
        return null;
    }

    /**
     * The progress text is 882 when flag 1604 is set, otherwise 881; startRemoteSync then starts
     * worker 35.
     */
    public static final void handleSettings() {
        BufferPool.storeResult(82, Registry.isTrue(1604) ? 882 : 881);
        startRemoteSync();
    }

    /**
     * A status equal to the text of 466731 returns 190, a status matching key 269860 returns 83,
     * and any other status is saved in slot 1291 before proceeding. While there is no status,
     * progress is shown only when the first row lacks it.
     */
    public static final int handleRemote(ScrollMenu screen) {
        Object status;
        Object progress;
        if (null != (status = RemoteSync.result())) {
            if (TileLoader.sameString((String) status, Registry.getString(466731))) {
                return 190;
            }
            if (!TileLoader.matchesKey(269860, (String) status)) {
                Registry.setString(1291, (String) status);
                AppCommands.proceed();
                return 0;
            }
            return 83;
        }
        if (null != (progress = RemoteSync.progress())) {
            if (((RichElement) screen.items.firstElement()).text.indexOf(progress.toString()) < 0) {
                screen.showCaption(progress, Registry.isTrue(1604) ? 882 : 881);
                Cache.refreshStatus = true;
            }
        }
        return 0;
    }

    private static void startRemoteSync() {
        RemoteSync.start();
        new CommandWorker(35);
    }

    /**
     * Sorts in place by KeyProvider.getKey and returns the element count; an empty vector gives hi
     * = -1 and is left untouched.
     */
    public static final int sortVector(Vector v) {
        int count;
        Dispatcher.doNothing();
        quickSort(v, 0, (count = v.size()) - 1);
        return count;
    }

    /**
     * Each swap moves the compared element to the other pointer and flips which pointer advances,
     * so it ends where i meets j. [3,1,2] swaps to [2,1,3], then to [1,2,3] with i = j = 1. The
     * left part recurses while the right part is handled by the loop.
     */
    private static final void quickSort(Vector v, int lo, int hi) {
        int i;
        int j;
        boolean forward;
        while (lo < hi) {
            if (lo + 1 == hi) {
                if (((KeyProvider) v.elementAt(lo)).getKey(v.elementAt(hi)) > 0) {
                    Lists.swap(v, lo, hi);
                }
                return;
            }
            forward = true;
            i = lo;
            j = hi;
            while (i < j) {
                if (((KeyProvider) v.elementAt(i)).getKey(v.elementAt(j)) > 0) {
                    Lists.swap(v, i, j);
                    forward = !forward;
                }
                if (forward) {
                    ++i;
                } else {
                    --j;
                }
            }
            quickSort(v, lo, i - 1);
            lo = j + 1;
        }
    }

    public static final void sortAll(Vector v) {
        Dispatcher.doNothing();
        quickSortKeys(v, 0, v.size() - 1);
    }

    private static final void quickSortKeys(Vector v, int lo, int hi) {
        int i;
        int j;
        boolean forward;
        while (lo < hi) {
            if (lo + 1 == hi) {
                if (compareEntries(v, lo, hi) > 0) {
                    Lists.swap(v, lo, hi);
                }
                return;
            }
            forward = true;
            i = lo;
            j = hi;
            while (i < j) {
                if (compareEntries(v, i, j) > 0) {
                    Lists.swap(v, i, j);
                    forward = !forward;
                }
                if (forward) {
                    ++i;
                } else {
                    --j;
                }
            }
            quickSortKeys(v, lo, i - 1);
            lo = j + 1;
        }
    }

    /**
     * Entries ending in '/' sort before all others; within each group, String.compareTo decides
     * case-sensitively. ["b.txt","c/","a/"] sorts to ["a/","c/","b.txt"].
     */
    private static final int compareEntries(Vector v, int idx1, int idx2) {
        String a, b;
        boolean aDir, bDir;
        a = Lists.stringAt(v, idx1);
        b = Lists.stringAt(v, idx2);
        aDir = TileLoader.endsWithSlash(a);
        bDir = TileLoader.endsWithSlash(b);
        if (aDir == bDir) {
            return a.compareTo(b);
        }
        return bDir ? 1 : -1;
    }

    /**
     * Creates the listener and pending-close vectors, then starts worker 3; stopListening clears
     * slot 1357, which ends the loop in pumpListeners.
     */
    public static final void startListening() {
        Registry.setSlot(1357, BufferPool.acquireVector());
        Registry.setSlot(1358, BufferPool.acquireVector());
        new CommandWorker(3);
    }

    public static final void stopListening() {
        Vector listeners = Registry.getVector(1357);
        if (null != listeners) {
            synchronized (listeners) {
                Registry.clearSlot(1357);
            }
        }
    }

    public static final void addListener(Pollable listener) {
        Vector listeners = Registry.getVector(1357);
        if (null != listeners) {
            synchronized (listeners) {
                listeners.addElement(MenuController.track(listener));
            }
        }
    }

    public static final void removeListener(Pollable listener) {
        Vector listeners = Registry.getVector(1357);
        if (null != listeners) {
            synchronized (listeners) {
                Lists.removeElement(listeners, listener);
                MenuController.untrack(listener);
            }
        }
    }

    /**
     * Waits one second before handing the connection to the close list, whether or not the sleep
     * is interrupted.
     */
    public static final void queueWait(Object wait) {
        Vector waits;
        try {
            Thread.sleep(1000L);
        } catch (Throwable tErr) {
        }
        waits = Registry.getVector(1358);
        if (null != waits) {
            synchronized (waits) {
                waits.addElement(wait);
            }
        }
    }

    /**
     * Polls listeners by index, with the lock released during poll so listeners can be added or
     * removed meanwhile; a removal during a pass can skip one listener until the next pass. Each
     * pass closes one pending connection and sleeps 100 ms.
     */
    public static final void pumpListeners() {
        Vector listeners;
        Vector waits;
        Pollable listener;
        int i;
        while (null != (listeners = Registry.getVector(1357))) {
            i = 0;
            while (true) {
                synchronized (listeners) {
                    if (i >= listeners.size()) {
                        break;
                    }
                    listener = (Pollable) listeners.elementAt(i);
                }
                listener.poll();
                ++i;
            }
            if (null != (waits = Registry.getVector(1358))) {
                synchronized (waits) {
                    MenuController.closeQuietly((Connection) Lists.pop(waits));
                }
            }
            try {
                Thread.sleep(100L);
            } catch (Throwable peError) {
            }
        }
    }

    /**
     * Prepares commands for the session, then keeps the running request state in slot 1267 for
     * takeState.
     */
    public static final void saveState(Object[] task) {
        AppCommands.prepare(Registry.getClientSession());
        Registry.setSlot(1267, HttpRequests.start(task));
    }

    public static final void storeObject(Object obj) {
        Registry.setSlot(1355, obj);
    }

    public static final void addString(String text) {
        Vector items;
        items = BufferPool.acquireVector();
        items.addElement(text);
        storeObject(items);
    }

    /**
     * Starts a request and returns the thread of the worker held at index 7 of its state.
     */
    public static final Thread getThread(Object[] task) {
        Object[] state = HttpRequests.start(task);
        return ((CommandWorker) state[7]).getThread();
    }

    /**
     * Returns the state even before a response exists, but clears slot 1267 only once a response
     * is present, so a finished request is taken once.
     */
    public static final Object[] takeState() {
        Object[] state;
        state = (Object[]) Registry.getSlot(1267);
        if (null != state && null != HttpRequests.getResponse(state)) {
            Registry.clearSlot(1267);
        }
        return state;
    }

    /**
     * Clears slot 1354 first, so a failed check leaves no stale data. Errors are 893 for a non-200
     * result, 894 when unparsable, 1023 when invalid and 895 when incomplete. Only fully checked
     * data is stored for takeAuth.
     */
    public static final int handleSelectedOs(Object[] task) {
        Object parsed;
        Registry.clearSlot(1354);
        if (!isOk(task)) {
            return AppCommands.error(893);
        }
        if (null == (parsed = parseResult(task))) {
            return AppCommands.error(894);
        }
        if (!Painter.isValid(parsed)) {
            return AppCommands.error(1023);
        }
        if (!Painter.isComplete(parsed)) {
            return AppCommands.error(895);
        }
        Registry.setSlot(1354, parsed);
        return 0;
    }

    /**
     * Hands the checked data over once, clearing the slot.
     */
    public static final Object takeAuth() {
        Object resp = Registry.getSlot(1354);
        Registry.clearSlot(1354);
        return resp;
    }

    public static final String totalMemoryText() {
        return TileLoader.internString(Long.toString(Runtime.getRuntime().totalMemory()));
    }

    public static final String freeMemoryText() {
        return TileLoader.internString(Long.toString(Runtime.getRuntime().freeMemory()));
    }

    /**
     * Sets flag 1520, which makes checkPending show its notices. It then fills slots 1281 to 1285
     * with memory figures, the version with its suffix and a platform line, and shows screen 2477.
     */
    public static final void showMemoryInfo() {
        Registry.setInt(1520, 1);
        Registry.setString(1281, totalMemoryText());
        Registry.setString(1282, freeMemoryText());
        String version = Registry.getString(1374);
        Registry.setBuffer(1285, BufferPool.acquireStringBuffer().append(version).append(Registry.getString(526)));
        int platformCode = DeviceInfo.isMidp2() ? 460636 : 591699;
        Registry.setSlot(1284, BufferPool.newPacket().appendVarInt(platformCode).appendAsciiRaw(Registry.getString(853830)).takeString());
        Screens.show(Screens.create(2477));
    }

    /**
     * The range overlaps slots used by buildRequest, loadConfig and checkPending, so calling it
     * also empties their values.
     */
    public static final void clearMemoryInfo() {
        Registry.clearRange(1281, 1285);
    }
}
