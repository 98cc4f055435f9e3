package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;

public final class Task {

    private static Screen menu;
    public final int kind;
    public final int left;
    public final int right;
    private String key;
    private static String[] selectedNames;
    private static Vector buddyIds;
    public final int id;

    public Task(int kind, int left, int right, int id) {
        this.kind = kind;
        // The key encodes kind, left, right and id, so equality covers all four. hashCode uses
        // only right and id, which stays consistent because equal keys imply equal fields.
        String formatted = ByteStreamBridge.newBuffer().appendChars(4027430).appendChars(kind == 3 ? 1936548170 : 1936744781).appendChars(4028966).appendNumber(left).appendChars(4028454).appendNumber(right).appendChars(4028710).appendNumber(id).toText();
        this.left = left;
        this.right = right;
        this.id = id;
        key = formatted;
        Dispatcher.mark();
    }

    public final boolean equals(Object obj) {
        if (obj != null && obj instanceof Task && Strings.equal(key, ((Task) obj).key)) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        return right ^ id;
    }

    public final String getKey() {
        Dispatcher.mark();
        return key;
    }

    public static final void download(Object[] downloadArgs) {
        Dispatcher.touch();
        Object responseBody = null;
        HttpClient conn = null;
        try {
            Dispatcher.beginNetwork(0);
            conn = HttpClient.open(downloadArgs[0], null, 3);
            if (200 == conn.responseCode()) {
                responseBody = new PacketBuffer(conn).readAll();
            } else {
                responseBody = AppCommands.text(468);
            }
        } catch (Throwable httpError) {
            responseBody = AppCommands.text(469);
        } finally {
            try {
                // conn is still null if open threw; the empty catch absorbs that, and the result
                // slot is filled in every case.
                conn.close();
            } catch (Throwable closeError) {
            }
            Dispatcher.endNetwork(0);
            // The caller reads slot 2 for either the body or an error text.
            downloadArgs[2] = responseBody;
        }
    }

    public static final int sendRequest(String remoteFilePath, Account client) {
        PacketBuffer packet;
        Dispatcher.mark();
        Dispatcher.touch();
        int slashPos = Strings.lastSlash(remoteFilePath);
        String afterSlash = Strings.from(remoteFilePath, slashPos + 1);
        if (client instanceof OscarAccount) {
            packet = ByteStreamBridge.newBuffer().appendResource(3998267).appendText(remoteFilePath);
        } else {
            int dotPos = afterSlash.indexOf('.');
            String domain = dotPos < 0 ? ByteStreamBridge.decode(6775139L) : Strings.upTo(afterSlash, dotPos);
            packet = ByteStreamBridge.newBuffer().appendResource(1704481).appendText(domain).putByte('/').appendText(slashPos < 0 ? remoteFilePath : Strings.upTo(remoteFilePath, slashPos)).appendResource(470 + Registry.getInt(4967));
        }
        new CommandWorker(1, Registry.put(1267, Lists.array(packet.toText(), client, null)));
        return 0;
    }

    public static final void resetState() {
        Registry.remove(1278);
        ByteStreamBridge.showDialog(184, 523);
    }

    public static final int processPending() {
        String pending;
        // Nothing happens when no contact is pending, when there is no account, or when the
        // contact is unknown. An offline or inactive contact returns 4 and keeps the pending
        // value.
        if (null == (pending = Registry.getString(1278))) {
            return 0;
        }
        Account client;
        Contact session;
        if (null == (client = Registry.getAccount()) || null == (session = client.findContact((Object) pending))) {
            return 0;
        }
        if (!canProceed(session)) {
            return 4;
        }
        // Pops screens until the one of kind 4 is on top, then opens the pending contact.
        while (Metrics.current().kind != 4) {
            Busy.popScreen();
        }
        Registry.setSelected(null);
        Registry.setContact(session);
        Task.showCurrentScreen();
        Strings.showMessage(Strings.format(524, (Object) session.getName()));
        return 0;
    }

    public static final void setPending(String value) {
        if (Metrics.current().kind == 184 && null != Registry.getAccount()) {
            Registry.put(1278, value);
        }
    }

    private static final boolean canProceed(Contact session) {
        if (session instanceof OscarContact && ((OscarContact) session).isOnline()) {
            return true;
        }
        if (session instanceof ServiceContact && Lists.isActive(((ServiceContact) session).state)) {
            return true;
        }
        return false;
    }

    public static final void reloadScreen() {
        Canvas2.reset();
        AppCommands.reset();
        Registry.remove(1304);
        Metrics.show(Metrics.screen(Registry.getAccount().getType() == 0 ? 4334 : 4352));
    }

    public static final int validateLogin() {
        String login;

        ByteStreamBridge.flushInput();
        if (0 == Registry.getAccount().getType()) {
            Registry.put(1293, login = Strings.intern(Lists.trim(Registry.getString(1293)).toLowerCase()));
            if (Lists.hasText(login)) {
                // An address with @ is kept as typed. All-digit input gets the "@ICQ.com" suffix,
                // and anything else is rejected.
                if (login.indexOf('@') >= 0) {
                    return 0;
                }
                try {
                    Integer.parseInt(login);
                    Registry.put(1293, Strings.concat(login, "@ICQ.com"));
                    return 0;
                } catch (Throwable e) {
                    return -1;
                }
            }
            return -1;
        }
        Registry.put(1304, login = Strings.intern(Lists.trim(Registry.getString(1304)).toLowerCase()));
        if (Lists.hasText(login)) {
            return 0;
        }
        return -1;
    }

    public static final void showCurrentScreen() {
        Metrics.show(Registry.getContact().getGroup().getPanel().getScreen());
    }

    public static final int handleResult(Object resultOrError) {
        Object[] resultArray;
        Contact session;
        if (resultOrError == null) {
            Registry.remove(1275);
            session = Registry.getContact();
            if (!session.account.isConnected()) {
                return AppCommands.error(303);
            }
            if (session.isBusy()) {
                return AppCommands.error(548);
            }
            if (session.acceptsFiles()) {
                return RecordStores.browse();
            }
            return 63;
        }
        resultArray = (Object[]) resultOrError;
        Object kind = resultArray[0];
        Dispatcher.touch();
        if (0 != ((Integer) kind).intValue()) {
            Object fileName = resultArray[1];
            Dispatcher.touch();
            Object address = resultArray[2];
            Dispatcher.touch();
            return buildRequest((String) fileName, (String) address,
                    ((Long) resultArray[3]).longValue());
        }
        Object url = resultArray[1];
        Dispatcher.touch();
        Job downloadJob = new Job((String) url);
        downloadJob.state = 2;
        EmptySource.enqueue(downloadJob, false);
        Registry.setInt(1428, 1);
        return 6;
    }

    public static final int getStatusCode() {
        return Registry.getContact().isTemporary() ? 40 : 0;
    }

    public static final void clearStatus() {
        Registry.remove(1287);
        Registry.remove(1275);
    }

    public static final void startSession() {
        Registry.setInt(2740, 0);
        String id = Registry.getString(766);
        Registry.put(1289, ByteStreamBridge.newText().append(id).append(1 + Registry.getInt(63) % 1000));
        Metrics.show(RecordStores.fill(Metrics.screen(4158), Registry.getSession(), null));
    }

    public static final int saveContacts(Screen screen) {
        Vector contacts;
        int error;
        ByteStreamBridge.flushInput();
        String login = Lists.trim(Registry.getString(1289));
        if (Strings.isEmpty(login)) {
            return AppCommands.error(305);
        }
        contacts = RecordStores.collect(screen, 3);
        if (contacts.size() == 0) {
            return AppCommands.error(770);
        }
        if (0 != (error = Registry.getSession().exportContacts(login, Registry.getFlag(2740), contacts))) {
            return AppCommands.error(error);
        }
        Registry.addInt(63, 1);
        return 0;
    }

    public static final void syncRoster() {
        Screen list;
        Account client;
        String uin;
        ServiceContact session;
        Vector buddies;
        list = Metrics.screen(4179);
        session = (ServiceContact) Registry.getContact();
        client = (ClientSession) session.account;
        session.setMembers(buddies = Registry.getVector(1316));
        for (int i = 0; i < buddies.size(); i++) {
            uin = Lists.stringAt(buddies, i);
            if (!Strings.equal(uin, client.login)) {
                ServiceContact buddy;
                if ((buddy = (ServiceContact) client.findContact((Object) uin)) != null) {
                    list.add(buddy.toItem());
                } else {
                    list.addItem(154, uin, 0, uin);
                }
            }
        }
        if (0 == Lists.size(list.items)) {
            list.enabled = false;
            list.addLabel(767).markInactive();
        }
        Metrics.show(list);
        Registry.remove(1316);
    }

    public static final int handleMessage(Object msg) {
        if (msg != null) {
            if (msg instanceof String) {
                Registry.put(1317, MessageBuilder.create(Registry.getContact().account).to((String) msg).body((String) msg));
                return 66;
            }
            return AppCommands.error(768);
        }
        return -1;
    }

    public static final int storeValue(Object value) {
        Registry.put(1335, value);
        if (value != null) {
            return 0;
        }
        return -1;
    }

    public static final void openChat() {
        Contact session;
        Vector recipients;
        clearChatFields();
        session = Registry.getContact();
        Registry.put(1299, session.getName());
        recipients = Lists.split(session.getAddresses(), ',');
        // At most three addresses fill fields 1300..1302; any further ones are dropped.
        for (int i = 0; i < 3; i++) {
            if (i < recipients.size()) {
                Registry.put(i + 1300, recipients.elementAt(i));
            }
        }
        ByteStreamBridge.recycle(recipients);
        Registry.setInt(3538, (session instanceof ServiceContact && !session.isAuthorized()) ? 4 : 1);
        Metrics.show(Metrics.screen(3529));
    }

    public static final int sendCommand() {
        int ret;
        String[] parts;
        Object[] args;
        ByteStreamBridge.flushInput();
        parts = Lists.selectedValues(false);
        args = new Object[parts.length + 1];
        args[0] = Lists.trim(Registry.getString(1299));
        for (int i = 0; i < parts.length; i++) {
            args[i + 1] = parts[i];
        }
        if (0 != (ret = Registry.getContact().sendToAll(args))) {
            return AppCommands.error(ret);
        }
        return 0;
    }

    public static final void clearChatFields() {
        Registry.removeRange(1299, 1302);
    }

    private static final int extraFlags() {
        if (RecordStore2.isTouch()) {
            return 2097152;
        }
        return 0;
    }

    public static final void resetCounter() {
        ByteStreamBridge.openEditor(Registry.getContact().getName(), Registry.getString(1275), 1000, extraFlags(), Registry.defaultAccountName(), 1062, new CommandWorker());
        Registry.setInt(1471, 0);
        Registry.setInt(1472, 0);
        Registry.setInt(1473, 0);
        Metrics.show(new Screen((byte) 0));
    }

    public static final int disconnect() {
        Cache.refreshAll = true;
        Registry.setView(Registry.currentView().previous());
        Busy.popScreen();
        return 84;
    }

    public static final int logout() {
        String user;
        int error;
        user = ByteStreamBridge.inputText();
        if (!Strings.isEmpty(user) && 0 != (error = Registry.getContact().sendMessage(user))) {
            Busy.popScreen();
            Strings.showError(error);
        }
        Registry.setInt(1470, 0);
        Registry.remove(1275);
        Cache.refreshAll = true;
        Registry.setView(Registry.currentView());
        Busy.popScreen();
        return 40;
    }

    public static final int tick() {
        try {
            if (ByteStreamBridge.hasInput()) {
                ByteStreamBridge.setSoftKeys(1058, 1063);
            } else {
                ByteStreamBridge.setSoftKeys(1063, 1058);
            }
            int now;
            if (Registry.getFlag(104) && 5000 < Lists.abs((now = Registry.getInt(1555)) - Registry.getInt(1472))) {
                Registry.setInt(1472, now);
                int size;
                // Typing notices are throttled: input is checked at most every 5 s, and a notice
                // is sent only when the text length changed and at least 10 s have passed since
                // the last one.
                if ((size = ByteStreamBridge.inputText().length()) != Registry.getInt(1473) && 10000 < Lists.abs(now - Registry.getInt(1471))) {
                    Registry.getContact().sendTyping();
                    Registry.setInt(1471, now);
                    Registry.setInt(1473, size);
                }
            }
        } catch (Throwable nonFatal) {
        }
        return 0;
    }

    public static final void loadList() {
        ClientSession client;
        Vector buddies;
        Screen list;
        ServiceContact buddy;
        String uin;
        client = Registry.getSession();
        selectedNames = client.settings.names;
        int size = (buddies = client.getContacts()).size();
        list = Metrics.screen(4268);
        buddyIds = ByteStreamBridge.newVector();
        for (int i = 0; i < size; i++) {
            buddy = (ServiceContact) buddies.elementAt(i);
            uin = buddy.getId();
            list.add(Images.createCheck(buddy.getName(), containsName(uin)));
            buddyIds.addElement(uin);
        }
        menu = list;
        Metrics.show(list);
    }

    public static final int collectSelected() {
        Vector items = menu.items;
        Vector selected = ByteStreamBridge.newVector();
        int n = items.size();
        for (int i = 0; i < n; i++) {
            if (((Boolean) ((Images) items.elementAt(i)).data).booleanValue()) {
                selected.addElement(buddyIds.elementAt(i));
            }
        }
        ClientSession cs = Registry.getSession();
        cs.settings.setNames(selected);
        cs.save();
        if (cs.settings.mode == 3) {
            cs.reload();
        }
        return 0;
    }

    public static final void clearCache() {
        selectedNames = null;
        buddyIds = null;
    }

    private static final boolean containsName(String name) {
        Dispatcher.mark();
        String[] names = selectedNames;
        for (int i = names.length - 1; i >= 0; i--) {
            if (Strings.equal(name, names[i])) {
                return true;
            }
        }
        return false;
    }

    public static final int queueItem(Vector queue) {
        queue.addElement(Registry.getSession().currentDirectory());
        Registry.put(1281, queue);
        Dispatcher.touch();
        return 179;
    }

    public static final void openMenu() {
        ByteStreamBridge.showDialog(179, 517);
    }

    public static final int processQueue() {
        Vector queue;
        if (Lists.size(queue = Registry.getVector(1281)) <= 1) {
            ByteStreamBridge.recycle(queue);
            Strings.showError(1013);
            return 4;
        }
        Object head;
        Object tail;
        if ((head = queue.elementAt(0)) instanceof String) {
            queue.setElementAt(RecordStores.normalize(RecordStores.join((String) head, (String) queue.lastElement())), 0);
        } else if (null != (tail = ((Object[]) head)[2])) {
            if (tail instanceof Throwable) {
                Strings.reportError(tail);
            } else {
                Lists.pop(queue);
            }
        }
        return 0;
    }

    private static int buildRequest(String filename, String ip, long fileSize) {
        Dispatcher.mark();
        Dispatcher.mark();
        clearMemoryInfo();
        Registry.setInt(1522, 0);
        Registry.put(1284, filename);
        Registry.put(1281, ByteStreamBridge.newText().append(ip).append(':'));
        Registry.putLong(1483, fileSize);
        return 115;
    }

    public static final void submitLogin() {
        Metrics.show(Metrics.screen(2530));
        clearMemoryInfo();
    }

    public static final int submitLoginResult() {
        String account;
        int error;

        ByteStreamBridge.flushInput();
        if (Strings.isEmpty(account = Lists.trim(Registry.getString(1283)))) {
            return AppCommands.error(537);
        }
        if (0 != (error = ((ClientSession) Registry.getContact().account).sendFile(account, Registry.getFlag(1522), Registry.getLong(1483)))) {
            return AppCommands.error(error);
        }
        return 0;
    }

    public static final void loadConfig() {
        String[] portConfig;
        if (null == (portConfig = Codec.readPortConfig())) {
            Dispatcher.closeScreen();
            return;
        }
        Registry.put(1282, portConfig[0]);
        Dispatcher.refreshDisplay();
        String key = Registry.getString(536);
        Registry.put(1281, ByteStreamBridge.newText().append(key).append(portConfig[1]));
        if (0 != Registry.getInt(282)) {
            Registry.remove(538);
        }
        Registry.copy(1283, 538);
        if (Registry.getString(1286) != null) {
            Registry.copy(1283, 1286);
            Registry.remove(1286);
        }
        Registry.setDirty(true);
        Metrics.show(Metrics.screen(2511));
    }

    public static final int saveLogin() {
        String account;
        ByteStreamBridge.flushInput();
        if (Strings.isEmpty(account = Lists.trim(Registry.getString(1283)))) {
            return AppCommands.error(537);
        }
        Registry.getSession().saveAccount(account, Registry.getFlag(1482) ? Registry.getString(1282) : null);
        Registry.addInt(282, 1);
        return 0;
    }

    public static final void setFlag(Images item) {
        if (Registry.putFlag(1482, ((Boolean) item.data).booleanValue())) {
            ByteStreamBridge.flushInput();
            Registry.copy(1286, 1283);
            Dispatcher.closeScreen();
        }
    }

    public static final int storeAndCheck(Vector contacts) {
        int result;
        if ((result = storeAndCheck(contacts, 3, true)) != 39) {
            return result;
        }
        // On multiple matches the vector is put into itself at index 0, so it also holds a
        // reference to its own list.
        contacts.insertElementAt(contacts, 0);
        return 39;
    }

    public static final int storeAndCheck(Vector values, int code, boolean flag) {
        Registry.putFlag(1481, flag);
        Registry.remove(1277);
        int size;
        // No values is an error. A single value is selected directly and returns the caller's
        // code. Several values are saved for a chooser, and 39 is returned.
        if ((size = Lists.size(values)) == 0) {
            return AppCommands.error(563);
        }
        if (size == 1) {
            Registry.setSelected(values.firstElement());
            return code;
        }
        Registry.put(1280, values);
        Registry.setInt(1480, code);
        return 39;
    }

    public static final void updateFromList() {
        Screen r0;
        Vector vector;
        vector = Registry.getVector(1280);
        r0 = Metrics.screen(2600);
        r0.kind = 39;
        r0.checkable = true;
        boolean includeExtra;
        includeExtra = Registry.getFlag(1481);
        for (int i = 0; i < Lists.size(vector); i++) {
            Object item;
            if ((item = vector.elementAt(i)) instanceof Account) {
                r0.add(includeExtra ? ((Account) item).toDetailedItem() : ((Account) item).toItem());
            } else {
                r0.addText(11, 561, 0);
            }
        }
        Account client;
        if (null != (client = Refresher.account)) {
            r0.select(client.getId());
        }
        Metrics.show(r0);
        ByteStreamBridge.recycle(vector);
    }

    public static final int restoreResult(Object data) {
        int kind;
        kind = Registry.getInt(1480);
        if (null != data) {
            Registry.setSelected(data);
            return kind;
        }
        if (152 == kind) {
            Registry.remove(1277);
            return 152;
        }
        return 104;
    }

    public static final void fillForm(Screen parent, Images item) {
        Screen form;
        form = Metrics.screen(2380);
        Object[] data = (Object[]) item.data;
        String[] options = (String[]) data[1];
        Object selValue = data[0];
        Dispatcher.touch();
        int selIdx = ((Integer) selValue).intValue();
        Object[] result = Lists.array(data, item, parent);
        for (int i = 0; i < options.length; i++) {
            String opt = options[i];
            Images field = Images.create(opt);
            Dispatcher.mark();
            form.add(field.withText(opt).withData(result));
        }
        form.select(options[selIdx]);
        Metrics.show(form);
    }

    public static final int selectIndex(String selected, Images item) {
        Object[] data = (Object[]) item.data;
        Object[] formData = (Object[]) data[0];
        Images field = (Images) data[1];
        Screen form = (Screen) data[2];
        String[] options = (String[]) formData[1];
        int index = 0;
        // The match uses reference identity, so the passed string must be the very option
        // instance. With no match the index stays 0.
        for (int i = options.length; --i >= 0; ) {
            if (selected == options[i]) {
                index = i;
            }
        }
        String sel = options[index];
        Images copy = field.copy().withText(Lists.caption(field.text));
        Dispatcher.mark();
        copy.withValue(sel, 1, 7).withIcon(247).withData(Lists.array(AppCommands.text(index), options));
        form.refresh();
        Strings.showMessage(field);
        return 0;
    }

    public static final void buildList() {
        Screen r0;
        Contact session;
        r0 = Metrics.screen(2640);
        session = Registry.getContact();
        if ((session instanceof OscarContact) || session.usesOscarSmileys()) {
            // Only icons whose text entry exists are listed, and the icon number is the index
            // offset by 110 here and 318 below.
            for (int i = 0; i < 43; i++) {
                if (Registry.getString(i + 1144) != null) {
                    r0.addIcon(i + 110, Strings.intern(Integer.toString(i)), i);
                }
            }
        } else if (session instanceof GroupContact) {
            for (int i = 0; i < 37; i++) {
                if (Registry.getString(i + 1187) != null) {
                    r0.addIcon(i + 318, Strings.intern(Integer.toString(i)), i);
                }
            }
        } else {
            // Icons 10..73 are listed before 0..9, then four fixed extras 74..77.
            for (int i = 10; i < 74; i++) {
                r0.addIcon(i + 36, Strings.intern(Integer.toString(i)), i);
            }
            for (int i = 0; i < 10; i++) {
                r0.addIcon(i + 36, Strings.intern(Integer.toString(i)), i);
            }
            r0.addIcon(142, Strings.intern(Integer.toString(74)), 74);
            r0.addIcon(137, Strings.intern(Integer.toString(75)), 75);
            r0.addIcon(210, Strings.intern(Integer.toString(76)), 76);
            r0.addIcon(205, Strings.intern(Integer.toString(77)), 77);
        }
        Metrics.show(r0);
    }

    public static final int buildPath(int idx) {
        int base;
        StringBuffer buf;
        Contact session;
        session = Registry.getContact();
        buf = ByteStreamBridge.sharedText();
        if ((session instanceof OscarContact) || session.usesOscarSmileys()) {
            base = 1144;
        } else if (session instanceof GroupContact) {
            base = 1187;
        } else {
            base = 1066;
        }
        Registry.put(1275, buf.append(Registry.getString(idx + base)));
        return 63;
    }

    public static final void saveState() {
        Registry.putFlag(1470, Lists.hasText(Registry.getString(1275)));
        Metrics.show(Metrics.screen(3666));
    }

    public static final int applyCommand(String command) {
        String path;
        path = Lists.trim(Registry.getString(1275));
        if (Strings.matches(1063, command)) {
            String cmd = Registry.getString(1312);
            int result;
            if (0 != (result = ((ServiceContact) Registry.getObject(1364)).sendFile(path, cmd))) {
                return AppCommands.error(result);
            }
        } else {
            StringBuffer buf = ByteStreamBridge.sharedText();
            if (Strings.matches(476, command)) {
                Registry.put(1275, buf.append(Registry.getString(1276)));
            } else if (Strings.matches(477, command)) {
                Registry.put(1276, path);
                Registry.putFlag(1474, true);
            } else if (Strings.matches(479, command)) {
                Registry.put(1275, Encoder.transliterate(path));
            }
        }
        return 0;
    }

    public static final void updateVersion() {
        int value;
        // Inverse of parseVersion: 105 is shown as "1.05".
        Registry.put(1283, ByteStreamBridge.newText().append((value = Registry.getInt(113)) / 100).append('.').append(Lists.twoDigits(value % 100)));
        Metrics.show(Metrics.screen(3205));
    }

    /**
     * Accepts "1.5", "1,05" or "2". A single digit after the separator counts as tenths, so "1.5"
     * stores 150 and "1.05" stores 105. Parts that fail to parse leave 0 for that part.
     */
    public static final int parseVersion() {
        String s;
        int pos;
        int major;
        int minor;
        ByteStreamBridge.flushInput();
        s = Lists.trim(Registry.getString(1283));
        major = 0;
        pos = s.lastIndexOf('.');
        if (-1 == pos) {
            pos = s.lastIndexOf(',');
        }
        if (-1 != pos) {
            try {
                major = Lists.max(0, Integer.parseInt(Strings.upTo(s, pos)) * 100);
            } catch (Throwable e) {
            }
            try {
                String te = Strings.from(s, pos + 1);
                minor = Lists.max(0, Integer.parseInt(te));
                major += (1 == te.length() ? minor * 10 : minor);
            } catch (Throwable e) {
            }
        } else {
            try {
                major = Integer.parseInt(s) * 100;
            } catch (Throwable e) {
            }
        }
        Registry.setInt(113, major);
        return 0;
    }

    public static final void readFileName() {
        String result;
        Registry.put(1275, result = ByteStreamBridge.inputText());
        Registry.putFlag(1470, !Strings.isEmpty(result));
        Metrics.show(Metrics.screen(2328));
    }

    public static final int dispatchOp(String path, int op) {
        int error;
        String cmd;
        cmd = Lists.trim(Registry.getString(1275));
        if (Strings.matches(1063, path)) {
            if (0 != (error = Registry.getContact().sendMessage(cmd))) {
                Busy.popScreen();
                return AppCommands.error(error);
            }
            Registry.setInt(1470, 0);
            Registry.remove(1275);
        } else if (Strings.matches(476, path)) {
            Registry.put(1275, ByteStreamBridge.sharedText().append(Registry.getString(1276)));
        } else if (Strings.matches(477, path)) {
            Registry.put(1276, cmd);
            Registry.putFlag(1474, true);
        } else if (Strings.matches(481, path)) {
            Registry.put(1275, RecordStores.normalize(cmd));
        }
        // These four op codes keep the current screen open; all others pop it.
        if (93 != op && 123 != op && 95 != op && 94 != op) {
            Busy.popScreen();
        }
        return 0;
    }

    /**
     * With an account, only that account's traffic for the chosen period is shown. Without one,
     * each of the four blocks is shown and then summed. The temporary 1324..1334 entries are
     * removed after the screen is built.
     */
    public static final void updateSettings() {
        int period = Registry.getInt(1525);
        Account client;
        int sent;
        int received;
        if ((client = Registry.getAccount()) != null) {
            storeFormatted(1325, sent = client.getTraffic(period, 0));
            storeFormatted(1324, received = client.getTraffic(period, 1));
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
        Metrics.show(Metrics.screen(4005));
        Registry.removeRange(1324, 1334);
    }

    private static final void storeFormatted(int key, int value) {
        Registry.put(key, Lists.formatSize(value));
    }

    public static final int resetFlag() {
        Account client;
        int idx = Registry.getInt(1525);
        client = Registry.getAccount();
        if (client != null) {
            client.resetTraffic(idx);
        } else {
            clearRow(idx);
        }
        return 0;
    }

    private static final void formatCost(long bytes) {
        int cluster;
        long adjusted;
        int cost;
        // Register 114 is in kilobytes; shifting left by 10 gives bytes. Usage is rounded up to a
        // whole multiple of it, e.g. unit 100 KB (102400) and 150000 bytes bills as 204800.
        cluster = Registry.getInt(114) << 10;
        if (cluster > 0 && 0L < (adjusted = bytes % cluster)) {
            bytes += cluster - adjusted;
        }
        StringBuffer buf;
        // The price per megabyte is held in hundredths, so cost is in hundredths too; 2 MB at 150
        // gives 300, shown as "3.00". The long product avoids overflow before the division.
        cost = (int) (bytes * Registry.getInt(113) / 1048576L);
        buf = ByteStreamBridge.newText().append(cost / 100).append('.').append(Lists.twoDigits(cost % 100));
        Registry.put(1326, buf.append(' ').append(Registry.getString(117)));
    }

    public static final void checkPending() {
        Object raw;
        boolean showErrors;
        StringBuffer b1;
        StringBuffer b2;
        showErrors = Registry.getFlag(1520);
        raw = ((Object[]) Registry.getObject(1267))[0];
        if (!(raw instanceof Integer)) {
            try {
                b1 = ByteStreamBridge.newText();
                b2 = ByteStreamBridge.newText();
                PacketBuffer buf = (PacketBuffer) raw;
                int c;
                // The reply is read as two space-separated fields, a version and a second value; a
                // missing space simply reads to the end of the buffer.
                while (0 < buf.size && 32 != (c = buf.readByte())) {
                    b1.append((char) c);
                }
                while (0 < buf.size && 32 != (c = buf.readByte())) {
                    b2.append((char) c);
                }
                Registry.put(1281, b1);
                Registry.put(1282, b2);
                // not newer than the installed version
                if (versionNumber(Registry.getString(1374)) >= versionNumber(Registry.getString(1281))) {
                    throw new Throwable();
                }
                Metrics.show(Metrics.screen(3870));
                return;
            } catch (Throwable t) {
                if (showErrors) {
                    AppCommands.alert(728);
                }
                return;
            }
        }
        else if (showErrors) {
            Dispatcher.touch();
            AppCommands.alert(((Integer) raw).intValue());
            return;
        }
    }

    public static final int clearFlagsResult() {
        Registry.copy(1232, 1282);
        return 0;
    }

    public static final void clearFlags() {
        Registry.remove(1281);
        Registry.remove(1282);
        Registry.remove(1267);
    }

    /**
     * Each dotted part becomes two decimal digits, so "1.2.3" gives 10203. Non-digits are skipped,
     * and a part of 100 or more spills into the next one.
     */
    private static final int versionNumber(String version) {
        int res;
        int cur;
        char c;
        Dispatcher.mark();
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

    public static final void checkVersion() {
        Object version;
        ByteStreamBridge.showDialog(141, 792);
        int error;
        if (!((version = Registry.getObject(1281)) instanceof PacketBuffer) && 0 != (error = ((ServiceContact) Registry.getContact()).sendInfo((String) version))) {
            AppCommands.alert(error);
        }
    }

    public static final int handleUpdateResult(Screen screen) {
        Object result;
        Contact session;
        if (null != (result = Uploader.result())) {
            Dispatcher.touch();
            if (result instanceof Throwable) {
                String text = Strings.describe(519, result);
                Dispatcher.mark();
                Strings.showMessage((Object) text);
                return 12;
            }
            if (null != (session = Registry.getPendingContact())) {
                session.sendMessage((String) result);
                return 40;
            }
            Strings.showError(0);
            return 4;
        }
        else if (null != (result = Uploader.progress())) {
            if (((Images) screen.items.firstElement()).text.indexOf(result.toString()) < 0) {
                screen.addStatus(result, 792);
                Cache.refreshStatus = true;
            }
        }
        return 0;
    }

    public static final void clearVersionFlags() {
        Registry.remove(1289);
        Registry.remove(1340);
    }

    public static final void initFlag() {
        Registry.put(1356, new byte[1]);
    }

    private static final void setFlagByte(byte value) {
        (Registry.getBytes(1356))[0] = value;
    }

    private static final boolean isFlagSet() {
        return (Registry.getBytes(1356))[0] != 0;
    }

    /**
     * The flag byte guards against a second refresh starting while one is running. A new check is
     * started at most once per 24 hours, and while it runs the result reads -1.
     */
    public static final int checkFlagTimed() {
        synchronized (Registry.getObject(1356)) {
            if (!isFlagSet()) {
                // Stamped before the worker starts, so a failing refresh still waits a full day
                // before retrying.
                if (System.currentTimeMillis() > Registry.getLong(287) + 86400000L) {
                    Registry.putLong(287, System.currentTimeMillis());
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

    public static final void refreshFlag() {
        HttpClient conn = null;
        PacketBuffer response;
        try {
            Dispatcher.beginNetwork(0);
            conn = HttpClient.open(Registry.getString(3609369), null, 3);
            if (200 != conn.responseCode()) {
                throw new Throwable();
            }
            response = new PacketBuffer(conn);
            synchronized (Registry.getObject(1356)) {
                Registry.setInt(289, Integer.parseInt(response.parseFields().value(725840)) != 0 ? 1 : 0);
            }
        } catch (Throwable netErr) {
        } finally {
            // Always cleared, even on failure, so a failed refresh does not block the next day's
            // check.
            synchronized (Registry.getObject(1356)) {
                setFlagByte((byte) 0);
            }
            try {
                conn.close();
            } catch (Throwable ignore) {
            }
            Dispatcher.endNetwork(0);
        }
    }

    public static final PacketBuffer buildPacket(OscarAccount proto, OscarContact contact, String msgText, long date) {
        int unicode;
        int flags;
        PacketBuffer encMsg;
        PacketBuffer header;
        if (contact.useSimpleMessage()) {
            // Contacts flagged for simple messages always get channel 1 with UTF-16 text, whatever
            // their unicode setting.
            return buildPacketAlt(proto, contact, msgText, date);
        }
        unicode = contact.unicode ? 1 : 0;
        flags = contact.channel2 ? 2 : 1;
        header = ByteStreamBridge.newBuffer().putLong(date).putShort(flags).putName(contact.uin);
        encMsg = ByteStreamBridge.newBuffer();
        if (1 == flags) {
            if (unicode == 1) {
                encMsg.putShort(2).putShort(0).putUtf16(msgText);
            } else {
                encMsg.putInt(0).putPlain(msgText);
            }
            int total;
            total = encMsg.size;
            // Length fields depend on the encoded body size, so the body is built first. For a
            // 5-byte plain body the block length is 0 + 9 + 5 = 14.
            header.putShort(2).putShort(unicode + 9 + total).putShort(1281).putShort(unicode + 1);
            if (unicode == 1) {
                header.putShort(262);
            } else {
                header.putByte(1);
            }
            return Dispatcher.wrapPacket(proto, 1030, header.putShort(257).putBlock(encMsg).putShort(6).putShort(0));
        }
        if (unicode == 1) {
            encMsg.putUtf8(msgText);
        } else {
            encMsg.putPlain(msgText);
        }
        encMsg.putByte(0);
        int length;
        int pos;
        // Both length fields in the channel-2 header are derived from pos. The 42 subtracted for
        // non-unicode text is offset by the different trailing resource chosen below.
        pos = (length = encMsg.size) - (unicode == 1 ? 0 : 42);
        return Dispatcher.wrapPacket(proto, 1030,
                header.putShort(5).putShort(pos + 143).putShort(0).putLong(date).appendResource(903).putShort(10).putShort(2).putShort(1).putShort(15).putShort(0).putShort(10001).putShort(pos + 103).putShortLE(27).putShortLE(8).putInt(0).putInt(0).putInt(0).putInt(0).putShort(0).putInt(3).putByte(0).putShort(0).putInt(14).putInt(0).putInt(0).putInt(0).putShortLE(1).putShortLE(proto.nextSequence()).putShortLE(1).putShortLE(length).putRaw(encMsg)
                .appendResource(unicode == 0 ? 528763 : 3281283).putShort(3).putShort(0));
    }

    private static final PacketBuffer buildPacketAlt(OscarAccount proto, OscarContact contact, String msgText, long date) {
        PacketBuffer msg;
        msg = ByteStreamBridge.newBuffer().putLong(date).putShort(1).putName(contact.uin)
                .putShort(2).putBlock(ByteStreamBridge.newBuffer().putShort(1281).putShort(1).putByte(1)
                .putShort(257).putBlock(ByteStreamBridge.newBuffer().putShort(2).putShort(0).putUtf16(msgText)))
                .putShort(3).putShort(0).putShort(6).putShort(0);
        return Dispatcher.wrapPacket(proto, 1030, msg);
    }

    public static final Object[] openReader(CharSink sink) {
        Object[] target = Lists.array(sink, ByteStreamBridge.newBuffer(), null);
        target[2] = new MarkupParser(target);
        new CommandWorker(29, target);
        return target;
    }

    public static final void pumpReader(Object[] state) {
        // Runs until the parser or sink throws; closeReader nulling the state is what ends it.
        while (true) {
            ((CharSink) state[0]).write(((MarkupParser) state[2]).read());
        }
    }

    public static final void appendInput(Object[] state, PacketBuffer buf) {
        PacketBuffer output;
        if (buf != null) {
            output = (PacketBuffer) state[1];
            // Appends under the same lock readChar takes, so a reader never sees a half-appended
            // chunk. The caller's buffer is cleared and can be reused.
            synchronized (output) {
                output.append(buf);
                buf.clear();
            }
        }
    }

    public static final void closeReader(Object[] state) {
        if (state != null) {
            // Clearing all three slots lets a reader blocked in readChar fail on its next pass
            // instead of waiting forever on a dropped buffer.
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
                if (0 < (avail = buf.size)) {
                    if (0 == ((byte1 = buf.peek(0)) & 128)) {
                        return buf.readByte();
                    }
                    // Only the lead byte of a multi-byte character has arrived; leave it in place
                    // and wait for the rest instead of returning a partial value.
                    if (1 == avail) {
                        continue;
                    }
                    byte2 = buf.peek(1);
                    if (byte1 < 224) {
                        buf.skip(2);
                        // Two-byte form keeps 5 bits of the lead and 6 of the continuation, e.g.
                        // 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9.
                        return (byte1 & 31) << 6 | byte2 & 63;
                    }
                    // A three-byte character needs a third byte; wait without consuming the first
                    // two.
                    if (2 == avail) {
                        continue;
                    }
                    buf.skip(2);
                    // Three-byte form keeps 4 + 6 + 6 bits, e.g. 0xE2 0x82 0xAC gives 0x20AC.
                    // Four-byte sequences are not handled separately and go down this path.
                    return (byte1 & 15) << 12 | (byte2 & 63) << 6 | buf.readByte() & 63;
                }
            }
            try {
                // The lock is released before sleeping so appendInput can add bytes meanwhile; the
                // loop polls about four times a second.
                Thread.sleep(255L);
            } catch (Throwable th) {
            }
        } while (true);
    }

    /**
     * Zeroes period 0 of all four blocks (2..3, 10..11, 18..19, 26..27); the other periods keep
     * their values.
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
     * Adds to every period slot of block 0 (2, 4, 6, 8) and to the grand total at 293. The day
     * check runs first so a new day resets the daily slot before the count is added.
     */
    public static final void countSent(Account target, int count) {
        target.setDay(updateDayStamp());
        target.addSent(count);
        Registry.addInt(2, count);
        Registry.addInt(4, count);
        Registry.addInt(6, count);
        Registry.addInt(8, count);
        Registry.addInt(293, count);
    }

    /**
     * Received counterpart of countSent: block 0 odd slots 3, 5, 7, 9 plus total 294.
     */
    public static final void countReceived(Account target, int count) {
        target.setDay(updateDayStamp());
        target.addReceived(count);
        Registry.addInt(3, count);
        Registry.addInt(5, count);
        Registry.addInt(7, count);
        Registry.addInt(9, count);
        Registry.addInt(294, count);
    }

    public static final void countSent(Account target, PacketBuffer buf) {
        countSent(target, buf.size);
    }

    public static final void countReceived(Account target, PacketBuffer buf) {
        countReceived(target, buf.size);
    }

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
     * Counter layout: 2 + 8*block + 2*period + column, where column 0 is sent and 1 is received.
     * For example block 1, period 2, received is 2 + 8 + 4 + 1 = 15, which countReceivedSecond
     * also updates.
     */
    private static int getCell(int idx, int id, int col) {
        return Registry.getInt(2 + (idx << 3) + (id << 1) + col);
    }

    private static int sumCells(int id, int col) {
        return getCell(0, id, col) + getCell(1, id, col) + getCell(2, id, col) + getCell(3, id, col);
    }

    private static void clearCell(int idx, int id, int col) {
        Registry.setInt(2 + (idx << 3) + (id << 1) + col, 0);
    }

    /**
     * Zeroes both columns of one period across all four blocks.
     */
    private static void clearRow(int id) {
        for (int i = 0; i < 4; i++) {
            clearCell(i, id, 0);
            clearCell(i, id, 1);
        }
    }

    // Resets the per-day counters (and per-month ones when the high bits change) once the day changes.
    private static final int updateDayStamp() {
        int current;
        int seed;
        current = Registry.today();
        seed = Registry.getInt(1);
        if (current != seed) {
            // Four counter blocks of 8 ints each, starting at index 2; see getCell for the layout.
            for (int i = 0; i < 4; i++) {
                int offset;
                offset = i << 3;
                Registry.setInt(offset + 4, 0);
                Registry.setInt(offset + 5, 0);
                if (current >>> 8 != seed >>> 8) {
                    Registry.setInt(offset + 6, 0);
                    Registry.setInt(offset + 7, 0);
                }
            }
            Registry.setInt(1, current);
        }
        return current;
    }

    public static final void updateList(Object[] values) {
        Screen screen;
        ResultPage page;
        Vector records;
        Registry.put(1252, page = (ResultPage) values[0]);
        Registry.put(1253, records = (Vector) values[1]);
        Object offsetValue = values[2];
        Dispatcher.touch();
        int offset;
        Registry.setInt(1458, offset = ((Integer) offsetValue).intValue());
        screen = Metrics.screen(2266);
        if (offset >= 10) {
            screen.addItem(6, Registry.getString(423), 1, null);
        }
        int i = records.size();
        // Records are added last to first, so the list shows them reversed.
        while (--i >= 0) {
            Encoder item;
            item = (Encoder) records.elementAt(i);
            screen.addItem(item.getIcon(), item.getTitle(), 0, item);
        }
        // A page holds 10 records. "Previous" appears from offset 10 on, and "next" appears while
        // at least one more page remains after this one.
        if (offset < page.total - 10) {
            screen.addItem(6, Registry.getString(422), 2, null);
        }
        Registry.putFlag(1459, offset < page.total - 10);
        Registry.putFlag(1460, offset >= 10);
        Metrics.show(screen);
    }

    public static final int versionToInt(Object version) {
        Registry.put(1254, version);
        return 177;
    }

    public static final int handleSelected(Object vers, int mode) {
        int idx;
        idx = mode;
        switch (idx) {
            case 1:
                return decreaseTarget();
            case 2:
                return increaseTarget();
            default:
                return versionToInt(vers);
        }
    }

    public static final void clearPageState() {
        Registry.removeRange(1252, 1254);
    }

    public static final int increaseTarget() {
        int ver;
        ver = Registry.getInt(1458) + 10;
        AppCommands.loadPage((ResultPage) Registry.getObject(1252), ver);
        return 6;
    }

    public static final int decreaseTarget() {
        int ver;
        ver = Registry.getInt(1458) - 10;
        AppCommands.loadPage((ResultPage) Registry.getObject(1252), ver);
        return 6;
    }

    public static final Encoder getSelectedRecord() {
        return (Encoder) Registry.getObject(1254);
    }

    public static final void showRecords() {
        Screen screen;
        Vector records = RecordStore2.listStores();
        int size;
        if ((size = Lists.size(records)) == 0) {
            AppCommands.alert(406);
        } else {
            screen = Metrics.screen(2130);
            for (int i = 0; i < size; i++) {
                Object record = records.elementAt(i);
                screen.add(Images.createCheck(RecordStore2.nameOf(record), !RecordStore2.isHidden(record)));
                Dispatcher.touch();
            }
            Metrics.show(screen);
        }
    }

    public static final int saveRecords(Screen screen) {
        Vector records;
        int i;
        records = RecordStore2.listStores();
        StringBuffer value;
        Vector js;
        Images item;
        int size;
        value = ByteStreamBridge.newText();
        js = screen.items;
        size = js.size();
        for (i = 0; i < size; i++) {
            item = (Images) js.elementAt(i);
            if (!((Boolean) item.data).booleanValue()) {
                // Records whose check box is cleared are hidden. Screen items and stores line up
                // by index, which needs the store list unchanged since showRecords.
                value.append(records.elementAt(i)).append('\000');
            }
        }
        RecordStore2.setHidden(ByteStreamBridge.toText(value));
        return 0;
    }

    public static final void updateNames() {
        String builder;
        StringBuffer buf;
        int count;
        int index;
        String login;
        builder = Registry.getString(398);
        buf = ByteStreamBridge.newText().append(builder);
        Vector sessions;
        sessions = Codec.getSessions();
        index = 0;
        count = sessions.size();
        // Logins are listed newest index first. The stored position is 1-based in that list, and 0
        // means the current login was not found, so checkNames falls back to the default name.
        for (int i = count; --i >= 0; ) {
            login = ((ClientSession) sessions.elementAt(i)).login;
            buf.append(login);
            if (i != 0) {
                buf.append('\000');
            }
            if (login.equals(Registry.getString(267))) {
                index = count - i;
            }
        }
        Registry.setInt(1452, index);
        Registry.put(1248, ByteStreamBridge.toText(buf));
        Metrics.show(Metrics.screen(2018));
    }

    public static final int checkNames() {
        ByteStreamBridge.flushInput();
        if (!RecordStore2.hasMemoryCard()) {
            Registry.setInt(44, 1);
        } else {
            Registry.setInt(46, 100000 * Registry.getBytes(383)[Registry.getInt(45)]);
        }
        if (null != Registry.getString(233)) {
            ImageCache.clear();
        }
        int pos;
        // A positive position picks that login back out of the separated list; 0 uses the default
        // account name.
        if (0 < (pos = Registry.getInt(1452))) {
            Registry.setInt(266, 1);
            Registry.put(267, Lists.part(1248, pos));
        } else {
            Registry.put(267, Registry.defaultAccountName());
        }
        return 0;
    }

    public static final void dispatchCommand(ClientSession client, PacketBuffer buf, int code) {
        Vector queue;
        int index;
        Object[] entry;
        int ts;
        Object entryCode;
        ts = buf.readWord();
        queue = client.pending;
        // Scans from newest to oldest and handles only the first entry matching the reply code,
        // then removes it. Unmatched replies leave the queue untouched.
        for (index = Lists.size(queue); --index >= 0; ) {
            entry = (Object[]) queue.elementAt(index);
            entryCode = entry[0];
            Dispatcher.touch();
            if (((Integer) entryCode).intValue() != code) {
                continue;
            }
            Object funcCode = entry[1];
            Dispatcher.touch();
            switch (((Integer) funcCode).intValue()) {
                case 0:
                {
                    ClientSession.handleAck(ts, entry);
                    break;
                }
                case 1:
                {
                    ClientSession.handleError(ts, entry);
                    break;
                }
                case 2:
                {
                    client.handleStatusReply(ts, entry);
                    break;
                }
                case 3:
                {
                    client.handleInfoReply(ts, entry);
                    break;
                }
                case 4:
                {
                    Strings.handleStatus(client, ts, entry);
                    break;
                }
                case 5:
                {
                    Strings.handleProfile(client, ts, entry, buf);
                    break;
                }
                case 6:
                {
                    ClientSession.handleTimeout(ts, entry);
                    break;
                }
                case 7:
                {
                    ByteStreamBridge.handleRoster(client, ts, buf);
                    break;
                }
                case 8:
                {
                    ByteStreamBridge.handleAuth(client, ts, buf);
                    break;
                }
                case 9:
                {
                    Strings.handleResults(client, ts, entry, buf);
                    break;
                }
                case 10:
                {
                    EmptySource.handleReply(ts, entry);
                    break;
                }
                case 11:
                {
                    ClientSession.handleRemoval(ts, entry);
                    break;
                }
                case 12:
                {
                    client.handleListReply(ts, entry);
                    break;
                }
                case 13:
                {
                    ByteStreamBridge.handleAvatar(client, ts, buf);
                    break;
                }
                case 15:
                {
                    Strings.handleUpdate(client, ts, entry, buf);
                    break;
                }
                case 16:
                {
                    ByteStreamBridge.handleSearch(client, ts, buf);
                    break;
                }
                case 17:
                {
                    client.handleDataReply(ts, entry, buf);
                    break;
                }
                default:
                    break;
            }

            queue.removeElementAt(index);
            return;
        }
    }

    private static String[] readFields(Object contact) {
        return Lists.strings(Canvas2.getField(contact, 526806), Canvas2.getField(contact, 788958),
                Canvas2.getField(contact, 526826),
                Canvas2.getField(contact, 395762), Canvas2.getField(contact, 723448),
                Canvas2.getField(contact, 723459), Canvas2.getField(contact, 395790));
    }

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
        return new String[] { Canvas2.getField(contact, 1640980),
                Canvas2.getField(contact, 1247789),
                Canvas2.getField(contact, 1313344), Canvas2.getField(contact, 1444436) };
    }

    public static final Object[] parseList(Object contacts) {
        Object[] result;
        int i;
        if (null == contacts) {
            return null;
        }
        result = new Object[((Vector) contacts).size()];
        for (i = result.length; --i >= 0; ) {
            result[i] = readFields(Canvas2.element(contacts, i));
        }
        return result;
    }

    public static final Object[] readArray(PacketBuffer buf) {
        try {
            int itemCount;
            if (0 == (itemCount = buf.readWord())) {
                return null;
            }
            Object[] result;
            result = new Object[itemCount];
            for (int i = 0; i < itemCount; i++) {
                String[] item;
                item = new String[6];
                for (int j = 0; j < 6; j++) {
                    item[j] = buf.readString((String) null);
                }
                result[i] = item;
            }
            return result;
        } catch (Throwable error) {
        }
        return null;
    }

    public static final void writeArray(Object[] arr, PacketBuffer buf) {
        if (null == arr) {
            buf.putInt(0);
        } else {
            buf.putInt(arr.length);
            for (int i = 0; i < arr.length; i++) {
                String[] item;
                item = (String[]) arr[i];
                for (int j = 0; j < 6; j++) {
                    buf.writeString(item[j]);
                }
            }
        }
    }

    public static final void buildMessageSend(String name, long uin, long extra, int di, int section) {
        String req;
        req = ByteStreamBridge.newBuffer().appendResource(1967733).appendResource(1513032).appendText(Encoder.urlEncode((Object) name)).appendResource(661087).appendLong(uin).appendResource(661097).appendLong(extra).appendResource(661107).appendNumber(di).appendResource(661117).appendNumber(section).appendResource(1316487).appendValue(223).toText();
        new CommandWorker(9, req);
    }

    public static final void wrapHandle(Object req) {
        HttpClient conn = null;
        Object[] progress = null;
        try {
            Dispatcher.beginNetwork(0);
            progress = RecordStores.showProgress(Dispatcher.text(867));
            conn = HttpClient.open(req, null, 3);
            if (200 != conn.responseCode()) {
                throw new Throwable();
            }
            Task3.parse(new PacketBuffer(conn));
        } catch (Throwable netErr) {
            Task3.fail();
        } finally {
            try {
                conn.close();
            } catch (Throwable connErr) {
            }
            RecordStores.hideProgress(progress);
            Dispatcher.endNetwork(0);
        }
    }

    public static final PacketBuffer buildHeaderPacket() {
        String auth;
        PacketBuffer buf;
        // The length field is 22 plus the auth text length. It covers the fixed fields written
        // after it together with the ASCII auth string.
        buf = ByteStreamBridge.newBuffer().putByte(1).putShortLE(22 + (auth = buildAuthString()).length()).putShortLE(257).putBytes(hexToBytes(Lists.trim(Registry.getString(223)))).putByte(90).putByte(8).appendAscii(auth);
        return buf;
    }

    private static final String buildAuthString() {
        String p1;
        StringBuffer buf;
        p1 = Registry.getString(953);
        buf = ByteStreamBridge.newText();
        buf.append(p1).append('=').append(Registry.getString(1375));
        buf.append(Registry.getString(954)).append('=').append(Registry.getString(1376));
        return ByteStreamBridge.toText(buf);
    }

    // Parses a hex string into bytes, storing them in reverse order.
    private static final byte[] hexToBytes(String hex) {
        byte[] result;
        String s;
        int len;
        int c1;
        int c2;
        Dispatcher.mark();
        s = Strings.intern(hex.toUpperCase());
        result = new byte[len = s.length() / 2];
        for (int i = 0; i < len; i++) {
            c1 = s.charAt(i << 1);
            if (c1 >= '0' && c1 <= '9') {
                c1 = (byte) (c1 - 48 & 15);
            } else {
                c1 = (byte) ((c1 - 65 & 15) + 10);
            }
            c1 &= 255;
            c2 = s.charAt((i << 1) + 1);
            if (!(c2 < '0' || c2 > '9')) {
                c2 = (byte) (c2 - 48 & 15);
            } else {
                c2 = (byte) ((c2 - 65 & 15) + 10);
            }
            c2 &= 255;
            result[len - 1 - i] = (byte) ((c1 << 4 & 240) | c2 & 15);
        }
        return result;
    }

    public static final double asin(double y) {
        double x;
        if (Double.isNaN(y) || Math.abs(y) > 1.0D) {
            return Double.NaN;
        }
        if (y == 0.0D) {
            // Zero is returned as-is so that the sign of -0.0 survives.
            return y;
        }
        x = Math.sqrt(1.0D - y * y);
        return atan2Approx(y, x);
    }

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
        // Rational approximation of atan, valid for small arguments.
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

    private static double atan2Approx(double y, double x) {
        double atan;
        if (Double.isNaN(y) || Double.isNaN(x)) {
            return Double.NaN;
        }
        // Special cases follow the usual atan2 conventions for infinities and zeros, so no
        // division by zero or infinity reaches the approximation.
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

        // Divides by the larger magnitude so the argument stays within [-1, 1], then shifts into
        // the quadrant given by the signs of x and y.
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

    public static final void initRequestQueue() {
        Registry.put(1398, ByteStreamBridge.newVector());
    }

    private static int requestQueueSize() {
        return Registry.getVector(1398).size();
    }

    public static final boolean isTempEmpty() {
        return requestQueueSize() == 0;
    }

    public static final void removeTask(Task task) {
        Vector list = Registry.getVector(1398);
        synchronized (list) {
            list.removeElement(task);
        }
    }

    /**
     * Re-inserting moves a task to the position its kind dictates; a task not already queued is
     * not added.
     */
    public static final void removeTaskIfPresent(Task task) {
        Vector list = Registry.getVector(1398);
        synchronized (list) {
            if (list.removeElement(task)) {
                insertTask(task);
            }
        }
    }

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

    public static final void removeMissing(Vector valid) {
        Vector list = Registry.getVector(1398);
        int i;
        synchronized (list) {
            // Walks backwards so removals do not shift unvisited indexes. removeElement drops the
            // first equal entry, which is this one because insertTask prevents duplicates.
            for (i = list.size(); --i >= 0; ) {
                Object item;
                if (!valid.contains(item = list.elementAt(i))) {
                    list.removeElement(item);
                }
            }
        }
    }

    public static final void openSession() {
        Screen list;
        ClientSession cs;
        Enumeration groups;
        Board board;
        TileLoader.stop();
        list = Metrics.screen(4558);
        cs = Registry.getSession();
        list.add(cs.headerItem());
        groups = cs.boards.elements();
        while (groups.hasMoreElements()) {
            if ((board = (Board) groups.nextElement()).id != 500003 && board != cs.getBoard(-1)) {
                list.add(board.toItem());
            }
        }
        int sel = Registry.getInt(1601);
        // The right side of this && is always true when sel is -1, so -1 (nothing saved) selects
        // index 1, just past the header item, and any other saved index is kept.
        list.selectedIndex = (-1 == sel && 0 != sel) ? 1 : sel;
        Metrics.show(list);
        if (takeRefreshFlag()) {
            Registry.setInt(1530, 0);
            AppCommands.notifyBoards();
        }
    }

    public static final int handleBoard(Object arg) {
        if (!(arg instanceof Board)) {
            return 12;
        }
        Board board = (Board) arg;
        Registry.remove(1345);
        Registry.setInt(1530, board.id);
        board = Registry.getSession().getBoard(board.id);
        board.messages.removeAllElements();
        if (board.threads().size() == 0) {
            board.needsLoad = true;
        }
        return 0;
    }

    public static final int adjustContext() {
        Registry.getSession().refreshRequested = true;
        Registry.setInt(1528, 38);
        return 0;
    }

    public static final int selectCurrent() {
        Screen screen;
        screen = Metrics.current();
        Images selected = screen.selectedItem();
        Registry.setInt(1601, screen.items.indexOf(selected));
        return 0;
    }

    public static final void sortAndCheck() {
        Registry.remove(1267);
        ClientSession cs = Registry.getSession();
        if (0 != Lists.size(cs.boards) && !cs.refreshRequested) {
            openSession();
        } else {
            ByteStreamBridge.showDialog(37, 822);
            requestBoards();
        }
    }

    public static final int runPendingTask() {
        Object[] task;
        if (null != (task = Helper.getResponse(takeState()))) {
            int savedContext = Registry.getInt(1528);
            int ret;
            if (0 != (ret = handleSelectedOs(task))) {
                return ret;
            }
            Registry.getSession().setBoardData(takeAuth());
            return savedContext;
        }
        return 0;
    }

    private static final void requestBoards() {
        StringBuffer b;
        String urlBase = Registry.getString(2230900);
        b = ByteStreamBridge.newText().append(urlBase).append(Registry.getString(1117049));
        b.append(Registry.getString(527590)).append(Registry.getString(593225));
        b.append(Registry.getString(1182461)).append(Registry.getString(462162));
        b.append(Registry.getString(65642));
        saveState(Helper.request(b));
    }

    private static boolean takeRefreshFlag() {
        boolean result = Registry.getFlag(1529);
        Registry.setInt(1529, 0);
        return result;
    }

    public static final Object[] buildArgs(int kind, Object target, int idx, PacketBuffer buf) {
        return Lists.array(AppCommands.text(kind), AppCommands.text(idx), target.toString(), buf);
    }

    private static final Object[] buildError(int kind, int keyIdx, Object data) {
        String prefix = Registry.getString(keyIdx);
        return buildArgs(kind, ByteStreamBridge.newText().append(prefix).append(Registry.getString(934)).append(data), 0, null);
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

    public static final boolean isOk(Object[] task) {
        Object kind;
        Object ctx;
        kind = task[0];
        Dispatcher.touch();
        if (0 != ((Integer) kind).intValue()) {
            return false;
        }
        ctx = task[1];
        Dispatcher.touch();
        return 200 == ((Integer) ctx).intValue();
    }

    private static Object parseResult(Object[] task) {
        try {
            return Canvas2.parse((PacketBuffer) task[3]);
        } catch (Throwable parseErr) {
        }
        return null;
    }

    public static final void handleSettings() {
        ByteStreamBridge.showDialog(82, Registry.getFlag(1604) ? 882 : 881);
        startTimerHelper();
    }

    public static final int handleRemote(Screen screen) {
        Object status;
        Object flag;
        if (null != (status = RemoteSync.result())) {
            if (Strings.equal((String) status, Registry.getString(466731))) {
                return 190;
            }
            if (!Strings.matches(269860, (String) status)) {
                Registry.put(1291, (String) status);
                AppCommands.proceed();
                return 0;
            }
            return 83;
        }
        if (null != (flag = RemoteSync.progress())) {
            if (((Images) screen.items.firstElement()).text.indexOf(flag.toString()) < 0) {
                screen.addStatus(flag, Registry.getFlag(1604) ? 882 : 881);
                Cache.refreshStatus = true;
            }
        }
        return 0;
    }

    private static void startTimerHelper() {
        RemoteSync.start();
        new CommandWorker(35);
    }

    public static final int sortVector(Vector v) {
        int count;
        Dispatcher.beginSort();
        quickSort(v, 0, (count = v.size()) - 1);
        return count;
    }

    /**
     * In-place sort that swaps the pair and flips which end advances. When i meets j the element
     * there is in its final place, so the left side recurses and the right side loops, keeping
     * stack depth on one side only.
     */
    private static final void quickSort(Vector v, int lo, int hi) {
        int i;
        int j;
        boolean forward;
        while (lo < hi) {
            if (lo + 1 == hi) {
                if (((KeyProvider) v.elementAt(lo)).compareTo(v.elementAt(hi)) > 0) {
                    Lists.swap(v, lo, hi);
                }
                return;
            }
            forward = true;
            i = lo;
            j = hi;
            while (i < j) {
                if (((KeyProvider) v.elementAt(i)).compareTo(v.elementAt(j)) > 0) {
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
        Dispatcher.beginSort();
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
     * Entries that are directories sort before files, then by plain string order within each
     * group.
     */
    private static final int compareEntries(Vector v, int idx1, int idx2) {
        String a, b;
        boolean aEmpty, bEmpty;
        a = Lists.stringAt(v, idx1);
        b = Lists.stringAt(v, idx2);
        aEmpty = Strings.isDirectory(a);
        bEmpty = Strings.isDirectory(b);
        if (aEmpty == bEmpty) {
            return a.compareTo(b);
        }
        return bEmpty ? 1 : -1;
    }

    public static final void startListening() {
        Registry.put(1357, ByteStreamBridge.newVector());
        Registry.put(1358, ByteStreamBridge.newVector());
        new CommandWorker(3);
    }

    public static final void stopListening() {
        Vector listeners = Registry.getVector(1357);
        if (null != listeners) {
            synchronized (listeners) {
                Registry.remove(1357);
            }
        }
    }

    public static final void addListener(Listener listener) {
        Vector listeners = Registry.getVector(1357);
        if (null != listeners) {
            synchronized (listeners) {
                listeners.addElement(RecordStores.register(listener));
            }
        }
    }

    public static final void removeListener(Listener listener) {
        Vector listeners = Registry.getVector(1357);
        if (null != listeners) {
            synchronized (listeners) {
                Lists.removeItem(listeners, listener);
                RecordStores.unregister(listener);
            }
        }
    }

    public static final void queueWait(Object wait) {
        Vector waits;
        try {
            // The one-second delay happens before the connection is queued, so the pump closes it
            // no sooner than that.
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

    public static final void pumpListeners() {
        Vector listeners;
        Vector waits;
        Listener l;
        int dc;
        // Runs until stopListening removes the list. The lock is held only to fetch each listener,
        // so poll runs unlocked and listeners may be added meanwhile. At most one queued
        // connection is closed per 100 ms pass.
        while (null != (listeners = Registry.getVector(1357))) {
            dc = 0;
            while (true) {
                synchronized (listeners) {
                    if (dc >= listeners.size()) {
                        break;
                    }
                    l = (Listener) listeners.elementAt(dc);
                }
                l.poll();
                ++dc;
            }
            if (null != (waits = Registry.getVector(1358))) {
                synchronized (waits) {
                    RecordStores.closeQuietly((Connection) Lists.pop(waits));
                }
            }
            try {
                Thread.sleep(100L);
            } catch (Throwable peError) {
            }
        }
    }

    public static final void saveState(Object[] task) {
        AppCommands.prepare(Registry.getSession());
        Registry.put(1267, Helper.start(task));
    }

    public static final void storeObject(Object obj) {
        Registry.put(1355, obj);
    }

    public static final void addString(String text) {
        Vector items;
        items = ByteStreamBridge.newVector();
        items.addElement(text);
        storeObject(items);
    }

    public static final Thread getThread(Object[] task) {
        Object[] state = Helper.start(task);
        CommandWorker worker = (CommandWorker) state[7];
        return worker.thread();
    }

    public static final Object[] takeState() {
        Object[] state;
        state = (Object[]) Registry.getObject(1267);
        if (null != state && null != Helper.getResponse(state)) {
            Registry.remove(1267);
        }
        return state;
    }

    public static final int handleSelectedOs(Object[] task) {
        Object parsed;
        Registry.remove(1354);
        if (!isOk(task)) {
            return AppCommands.error(893);
        }
        if (null == (parsed = parseResult(task))) {
            return AppCommands.error(894);
        }
        if (!Canvas2.isValid(parsed)) {
            return AppCommands.error(1023);
        }
        if (!Canvas2.isComplete(parsed)) {
            return AppCommands.error(895);
        }
        Registry.put(1354, parsed);
        return 0;
    }

    public static final Object takeAuth() {
        Object resp = Registry.getObject(1354);
        Registry.remove(1354);
        return resp;
    }

    public static final String totalMemoryText() {
        return Strings.intern(Long.toString(Runtime.getRuntime().totalMemory()));
    }

    public static final String freeMemoryText() {
        return Strings.intern(Long.toString(Runtime.getRuntime().freeMemory()));
    }

    public static final void showMemoryInfo() {
        Registry.setInt(1520, 1);
        Registry.put(1281, totalMemoryText());
        Registry.put(1282, freeMemoryText());
        String version = Registry.getString(1374);
        Registry.put(1285, ByteStreamBridge.newText().append(version).append(Registry.getString(526)));
        int platformCode = RecordStore2.isMidp2() ? 460636 : 591699;
        String keyEntry = ByteStreamBridge.newBuffer().appendResource(platformCode).appendText(Registry.getText(853830)).toText();
        Registry.put(1284, keyEntry);
        Metrics.show(Metrics.screen(2477));
    }

    public static final void clearMemoryInfo() {
        Registry.removeRange(1281, 1285);
    }
}
