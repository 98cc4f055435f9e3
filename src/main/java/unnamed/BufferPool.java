/*
 * Moves bytes between a ByteSource and the protocol layer, and holds a wide set of static helpers
 * that share state mainly through Registry slots. On the instance side, a reader thread appends
 * incoming chunks to the input buffer, and readBytes drains packets queued by queueOutput; both
 * buffers are guarded by their own monitors. The static side covers several areas: text box and
 * command setup; request builders whose context arrays pass through session.queueRequest to the
 * matching result handlers; login packet parsing into groups and contacts; a record-store tile
 * cache kept under a byte budget; list persistence and merging; and fixed-size pools of byte
 * arrays, StringBuffers and Vectors. The digest code at the end (a SHA-256 style compression used
 * for HMAC, and MD5) draws its tables from Registry, and it borrows scratch arrays from the byte
 * pool, so initPools and resetHashes must have run before any hashing.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

public final class BufferPool implements Runnable {

    /**
     * Created with this instance as its argument and read only by the thread started in the
     * constructor.
     */
    private ByteSource source;
    /**
     * Filled by the reader thread and read by takeInput and takeOutput; every access is
     * synchronized on this object so that an append never interleaves with a read.
     */
    private PacketBuffer input = new PacketBuffer();
    /**
     * Filled by queueOutput and drained by readBytes, both under this object's lock.
     */
    private PacketBuffer output = new PacketBuffer();
    /**
     * Counts the entries that the latest buildEntryList call added from its packet; the next call
     * that keeps stored entries uses it as a start offset.
     */
    private static int entryCount;

    /**
     * The reader thread starts at the end of construction, so source must be assigned first;
     * otherwise run would read through a null field.
     */
    public BufferPool() {
        source = new ByteSource(this);
        (new Thread(this)).start();
    }

    /**
     * Incremented only on buildEntryList calls that merge stored entries; while it is at most 4,
     * those calls start from stored element 0.
     */
    private static int callCount;
    /**
     * Each element is Lists.join(name, long[]{first, second}, id), as built by storeSubscriptions
     * and addEvent; getLeftValue and getRightValue read the long pair at index 1.
     */
    public static Vector entries = new Vector();
    /**
     * Time of the last sendStatus; checkTimeout measures its interval from here, and the initial 0
     * lets the first check fire once the settings allow it.
     */
    private static long lastTime;
    /**
     * isRecent treats any time within the last 45000 ms of this value as recent.
     */
    public static long lastActiveTime;
    /**
     * pendingList and doneList are the two key lists that pickingRecipients chooses between;
     * resetState creates them lazily, and flushPending swaps in fresh vectors from the pool.
     */
    private static Vector pendingList;
    private static Vector doneList;
    public static boolean pickingRecipients;
    public static boolean listChanged;
    private static boolean wholeMessage;
    /**
     * initPools creates the three pool arrays below, and every pool method synchronizes on them,
     * so initPools has to run before any acquire or release.
     */
    private static byte[][] bufferPool;
    private static StringBuffer[] stringPool;
    private static Vector[] vectorPool;

    /**
     * A packet of size 0 is dropped without taking the lock; the instance is returned so that
     * calls can be chained.
     */
    public final BufferPool queueOutput(PacketBuffer packet) {
        if (packet.size > 0) {
            synchronized (output) {
                output.appendIfNotNull(packet);
            }
        }
        return this;
    }

    /**
     * Runs under the input lock so that the reader thread cannot append while the next packet is
     * being cut from the buffer.
     */
    public final PacketBuffer takeInput() {
        synchronized (input) {
            return input.readEmbeddedOrNull();
        }
    }

    public final PacketBuffer takeOutput() {
        synchronized (input) {
            return input.detach();
        }
    }

    /**
     * Loops until source.read throws; any Throwable ends the thread silently, and no further input
     * arrives after that. Thread.yield after each chunk gives consumers a chance to take the lock.
     */
    public final void run() {
        try {
            byte chunk[] = new byte[1024];
            while (true) {
                int i = source.read(chunk);
                synchronized (input) {
                    // The byte count returned by read decides how much of the chunk is appended,
                    // so the rest of the chunk array is ignored.
                    input.appendRange(chunk, 0, i);
                }
                Thread.yield();
            }
        } catch (Throwable throwable) {
            return;
        }
    }

    /**
     * Busy-waits, yielding between checks, until output holds data, so this never returns 0; it
     * returns the number of bytes handed over, at most 2048 per call.
     */
    public final int readBytes(byte destination[]) {
        while (true) {
            synchronized (output) {
                int available;
                if ((available = output.size) > 0) {
                    int count;
                    // For example, 5000 bytes available gives count 2048 and leaves 2952 for the
                    // next call, while 300 available gives count 300.
                    output.readInto(destination, 32768, count = Lists.min(available, 2048));
                    return count;
                }
            }
            Thread.yield();
        }
    }

    /**
     * Only a non-empty Vector is kept in slot 1283; null, other types and empty vectors clear the
     * slot. The return value is the constant 168 in every case.
     */
    public static final int storeAddressBook(Object value) {
        Registry.setSlot(1283, value != null && value instanceof Vector && Lists.size((Vector) value) > 0 ? value : null);
        return 168;
    }

    public static final void reloadSettings() {
        // cleared as the other forms of 1299-1302 clear them when they open (Engine 381, the
        // conference's): loadCommands adds 1300-1302 (Lists.selectedValues) to the checked numbers
        Task.clearChatFields();
        // applyCommands fills screen 5477 before it is shown, and the notice that follows depends
        // on the same setting 1565 that decides whether applyCommands adds anything.
        Screens.show(applyCommands(Screens.create(5477)));
        AppCommands.showNotice(Registry.isTrue(1565) ? 1010 : 1011);
    }

    /**
     * Commands are processed before the list is built. An empty list shows notice 770 over the
     * list.
     */
    public static final int loadCommands(ScrollMenu menu) {
        processCommands();
        String[] selected = Lists.selectedValues(true);
        Vector checked = MenuController.collectChecked(menu, 1);
        // The selected values are appended after the checked menu entries, walking the array from
        // its last index down.
        int k = selected.length;
        while (--k >= 0)
            checked.addElement(selected[k]);

        // An empty combined list shows error 770 and never reaches Task.queueItem.
        if (checked.size() == 0)
            return AppCommands.showError(770);
        else
            return Task.queueItem(checked);
    }

    public static final void flushSettings() {
        // Clears slot 1283, which storeAddressBook fills and applyCommands reads, so the next
        // settings screen starts without address-book rows.
        Task.clearCache();
        Registry.clearSlot(1283);
    }

    /**
     * Does nothing unless setting 1565 is true. It pairs every named address-book number with its
     * name, maps every number of non-pending client contacts to the contact, and adds one check
     * element per pair, pre-checked when the number is known. Any Throwable stops the work and
     * returns the menu with the items added so far.
     */
    private static final ScrollMenu applyCommands(ScrollMenu menu) {
        if (Registry.isTrue(1565)) {
            try {
                Vector pairs = acquireVector();
                Vector records;
                int j = Lists.size(records = Registry.getVector(1283));
                while (--j >= 0) {
                    Object record[];
                    // Each address-book record is an Object[] with the name at index 0 and a
                    // String[] of numbers at index 1.
                    String numbers[] = (String[]) (record = (Object[]) records.elementAt(j))[1];
                    String name;
                    if (Lists.hasText(name = (String) record[0])) {
                        int l = numbers.length;
                        while (--l >= 0)
                            if (Lists.hasText(numbers[l]))
                                pairs.addElement(buildNameString(acquireStringBuffer().append(name).append('\0').append(numbers[l])));
                    }
                }

                Vector toSort = pairs;
                Dispatcher.doNothing();
                // The pairs are sorted as whole name-'\0'-number strings before any element is
                // built, so the menu follows that order.
                Task.sortAll(toSort);
                Hashtable byNumber = new Hashtable();
                Vector contacts;
                int i = Lists.size(contacts = AccountStore.getContacts());
                while (--i >= 0) {
                    HistoryEntry entry;
                    String phones;
                    // Only ClientContact entries that are not awaiting authorization count, and
                    // for them getName holds a comma-separated list of phone numbers.
                    if ((entry = (HistoryEntry) contacts.elementAt(i)) instanceof ClientContact && !entry.isAwaitingAuth()
                            && Lists.hasText(phones = entry.getName())) {
                        Vector parts;
                        int k = Lists.size(parts = Lists.split(phones, ','));
                        while (--k >= 0) {
                            String number;
                            // Every raw number is stored as a key; the prefix variants below are
                            // extra keys that point to the same entry.
                            byNumber.put(number = Lists.get(parts, k), entry);
                            char first;
                            // Numbers starting with 8 or 7 also get "+7" and "8" forms built from
                            // the digits after the first character. For example, "89161234567"
                            // adds "+79161234567" and "89161234567", so an address-book number in
                            // either form matches. An empty part makes charAt throw, which the
                            // outer catch turns into returning the menu as built so far.
                            if ((first = number.charAt(0)) != '8' && first != '7')
                                continue;
                            String rest;
                            byNumber.put(buildNameString(acquireStringBuffer().append('+').append('7').append(rest = TileLoader.tailIntern(number, 1))), entry);
                            byNumber.put(buildNameString(acquireStringBuffer().append('8').append(rest)), entry);
                        }

                        releaseVector(parts);
                    }
                }

                for (int k = 0; k < pairs.size(); k++) {
                    Vector parts;
                    String name = Lists.get(parts = Lists.split(Lists.get(pairs, k), '\0'), 0);
                    String number = Lists.get(parts, 1);
                    releaseVector(parts);
                    // The label shows "name number", while element.text keeps the bare number for
                    // whoever reads the checked elements later.
                    String label = buildNameString(acquireStringBuffer().append(name).append(' ').append(number));
                    RichElement element;
                    // The address-book number is looked up as written, without normalizing it, so
                    // a match depends on it equalling one of the raw or variant keys.
                    if (byNumber.get(number) != null)
                        element = RichElement.createCheck(label, true);
                    else
                        element = RichElement.createCheck(label, false);
                    element.text = number;
                    menu.addItem(element);
                }
                releaseVector(pairs);
                return menu;
            } catch (Throwable throwable) {
            }
        }
        return menu;
    }

    /**
     * An explicit inputMode wins. When it is empty, setting 74 picks one of two stored modes
     * (value 1 or 2), and any other value keeps the null mode set in setupTextBox. Failures while
     * setting the mode are ignored, so the box still opens.
     */
    public static final void showTextBox(String title, String text, int maxSize, int constraints, String inputMode, int leftLabel, CommandListener listener) {
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        setupTextBox(title, text, maxSize, constraints);
        try {
            TextBox textBox = getTextBox();
            if (TileLoader.isEmpty(inputMode)) {
                int mode;
                if ((mode = Registry.getInt(74)) == 1)
                    textBox.setInitialInputMode(Registry.getString(786933));
                else if (mode == 2)
                    textBox.setInitialInputMode(Registry.getString(983526));
            } else {
                textBox.setInitialInputMode(inputMode);
            }
        } catch (Throwable throwable) {
        }

        // The labels are added only after setupTextBox has removed the commands of the previous
        // use, so the box ends with exactly one left and one right command.
        setLeftLabel(leftLabel);
        setRightLabel(1058);
        getTextBox().setCommandListener(listener);
        // The box is handed over as the pending screen only after the listener is attached, so no
        // command can fire without a listener.
        Registry.setPendingScreen(getTextBox());
    }

    /**
     * Reuses the box in slot 1255 on MIDP 2.1 and otherwise, or on any failure, creates a new one.
     * Before the first box exists getTextBox returns null, the first call throws, and the catch
     * creates it.
     */
    private static final void setupTextBox(String title, String text, int maxSize, int constraints) {
        // Constraint value 65536 is replaced by 786432 and the initial text is dropped; constraint
        // 4 becomes 0.
        if (constraints == 65536) {
            constraints = 786432;
            text = null;
        }
        if (constraints == 4)
            constraints = 0;
        // Text longer than maxSize is cut to its first maxSize characters before either path uses
        // it.
        if (text != null && text.length() > maxSize)
            text = TileLoader.headIntern(text, maxSize);
        try {
            // Throwing here sends the non-2.1 case into the catch, which creates a fresh TextBox
            // instead of reusing the old one.
            if (!ConfigParser.isMidp21())
                throw new Throwable();
            TextBox textBox = getTextBox();
            // The old title, text and listener are replaced before the constraints change, so
            // nothing from the previous use stays on the reused box.
            textBox.setTitle(Registry.getAppName());
            textBox.setString(Registry.getAppName());
            textBox.setCommandListener(null);
            textBox.setConstraints(constraints);
            textBox.setTitle(title);
            if (text != null)
                textBox.setString(text);
            textBox.setMaxSize(maxSize);
            textBox.setInitialInputMode(null);
        } catch (Throwable throwable) {
            Registry.setSlot(1255, new TextBox(title, text, maxSize, constraints));
        }
        // Both paths clear slots 1256 and 1257, so the stored commands always match what the
        // current box holds.
        removeLeftCommand();
        removeRightCommand();
    }

    /**
     * getText trims, so text made only of whitespace counts as empty; when reading fails, the
     * non-empty check is made on the app name that getText returns instead.
     */
    public static final boolean hasText() {
        return getText().length() != 0;
    }

    /**
     * Returns the trimmed, interned box text, or the app name if the box is missing or reading it
     * throws.
     */
    public static final String getText() {
        try {
            return Lists.trim(TileLoader.internString(getTextBox().getString()));
        } catch (Throwable throwable) {
        }
        return Registry.getAppName();
    }

    /**
     * Only relabels the right command when it currently shows currentLabel.
     */
    public static final void relabelRight(int currentLabel, int newLabel) {
        // Slot 1462 holds the label id last set by setRightLabel, which is what makes this
        // comparison possible.
        if (Registry.getInt(1462) == currentLabel) {
            setRightLabel(newLabel);
            // Re-posting the box as the pending screen makes the new command visible.
            Registry.setPendingScreen(getTextBox());
        }
    }

    /**
     * Slot 1255 is written only by setupTextBox, so this is null until setupTextBox has run once.
     */
    public static final TextBox getTextBox() {
        return (TextBox) Registry.getSlot(1255);
    }

    private static final Command getLeftCommand() {
        return (Command) Registry.getSlot(1256);
    }

    private static final Command getRightCommand() {
        return (Command) Registry.getSlot(1257);
    }

    private static final void removeLeftCommand() {
        Command command = getLeftCommand();
        // Only removes a command that was stored, then clears the slot so a later set starts
        // clean.
        if (null != command)
            getTextBox().removeCommand(command);
        Registry.clearSlot(1256);
    }

    private static final void removeRightCommand() {
        Command command = getRightCommand();
        if (null != command)
            getTextBox().removeCommand(command);
        Registry.clearSlot(1257);
    }

    /**
     * Removing first guarantees the box never carries two left commands; a null command simply
     * leaves the box without one, while the slot is still updated.
     */
    private static final void setLeftCommand(Command command) {
        removeLeftCommand();
        if (command != null)
            getTextBox().addCommand(command);
        Registry.setSlot(1256, command);
    }

    private static final void setRightCommand(Command command) {
        removeRightCommand();
        if (command != null)
            getTextBox().addCommand(command);
        Registry.setSlot(1257, command);
    }

    /**
     * The label id goes into slot 1461 and the right one into 1462, so relabelRight can later
     * check what the right command shows.
     */
    private static final void setLeftLabel(int labelId) {
        Registry.setInt(1461, labelId);
        addLeftCommand(Registry.getString(labelId));
    }

    private static final void setRightLabel(int labelId) {
        Registry.setInt(1462, labelId);
        addRightCommand(Registry.getString(labelId));
    }

    private static final void addLeftCommand(String s) {
        Dispatcher.doNothing();
        // Setting 65 swaps the command types: when true, the left command is BACK and the right
        // one OK, otherwise the reverse. Priorities 0 and 1 keep left ahead of right.
        setLeftCommand(new Command(s, Registry.isTrue(65) ? Command.BACK : Command.OK, 0));
    }

    private static final void addRightCommand(String s) {
        Dispatcher.doNothing();
        setRightCommand(new Command(s, Registry.isTrue(65) ? Command.OK : Command.BACK, 1));
    }

    public static final PacketBuffer makeRequest(ProtocolSession session, String email) {
        // Packet type 4884 with the email as prefixed ASCII followed by a little-endian int 0; no
        // context is queued, so no result handler is tied to it.
        return Dispatcher.buildEmptyPacket(session, 4884, new PacketBuffer().appendPrefixedAscii(email).appendIntLE(0));
    }

    public static final PacketBuffer makeRequestWithIndex(ProtocolSession session, String email) {
        // Same layout as makeRequest under type 4890, with an extra byte 1 before the trailing
        // int.
        return Dispatcher.buildEmptyPacket(session, 4890, new PacketBuffer().appendPrefixedAscii(email).appendByte(1).appendIntLE(0));
    }

    /**
     * When withHeader is set, a header block is placed before the 305 field. The request and its
     * context are joined for the later response handler: the context holds the label, email, title,
     * folder, the index string and s2 in slots 1..6.
     */
    public static final PacketBuffer makeMessageRequest(ProtocolSession session, String email, String title, String s2, Folder folder,
                                                        boolean withHeader) {
        PacketBuffer body = new PacketBuffer();
        if (withHeader)
            body.appendShortBE(102).appendShortBE(0).appendShortBE(347).appendShortBE(1).appendByte(32);
        body.appendShortBE(305).appendEncodedBytes(title);
        int index;
        // The id from allocateFreeId is written into the packet and kept in context slot 5, so
        // makeDeleteRequest and the new contact in handleSendRequest reuse the same id. Slot 0 of
        // the joined array is the packet itself.
        return session.queueRequest(Lists.join(Dispatcher.buildEmptyPacket(session, 4872, new PacketBuffer().appendPrefixedRaw(email).appendShortBE(folder.level)
                .appendShortBE(index = session.allocateFreeId()).appendShortBE(0).appendWithLength(body)), AppCommands.boxInteger(14), email, title, folder, AppCommands
                .boxInteger(index), s2));
    }

    /**
     * Result 14 resends the request with the extra header block; result 0 continues with the
     * delete step. Every other result goes to the error dispatch.
     */
    public static final boolean handleRequest(ProtocolSession session, int result, Object context[]) {
        if (result == 14) {
            // The context indexes used here are 2 email, 3 title, 4 folder and 6 s2, matching the
            // order in which makeMessageRequest joined them.
            session.sendPacket(makeMessageRequest(session, (String) context[2], (String) context[3], (String) context[6],
                    (Folder) context[4], true));
        } else if (result == 0)
            session.sendPacket(makeDeleteRequest(session, context));
        else
            TileLoader.sendPut(context, result);
        // Returns true for every result, including those passed on to TileLoader.sendPut.
        return true;
    }

    /**
     * Packet type 4873 is built from the folder's encoding of its name, with -1 and the stored id;
     * the new context uses label 15 in place of 14 and carries slots 2 to 6 over unchanged.
     */
    private static final PacketBuffer makeDeleteRequest(ProtocolSession session, Object context[]) {
        Folder folder = (Folder) context[4];
        String s = folder.name;
        Object index = context[5];
        Dispatcher.doNothing();
        return session.queueRequest(Lists.join(Dispatcher.buildEmptyPacket(session, 4873, folder.encode(s, -1, ((Integer) index).intValue())),
                AppCommands.boxInteger(15), context[2], context[3], folder, context[5], context[6]));
    }

    /**
     * On success the contact is added locally and loaded before the follow-up packets are queued.
     * The queue order is header, status, send, header.
     */
    public static final boolean handleSendRequest(ProtocolSession session, int result, Object[] context) {
        if (result == 0) {
            Folder folder = (Folder) context[4];
            Object index = context[5];
            Dispatcher.doNothing();
            // The contact takes the id allocated in makeMessageRequest and the folder's level, and
            // it is added and loaded before any packet refers to it.
            MailRuContact contact = new MailRuContact(session, ((Integer) index).intValue(), folder.level, (String) context[2], (String) context[3], true);
            folder.add(contact);
            contact.load();
            session.sendPacket(Dispatcher.buildEditEnd(session));
            session.sendPacket(Dispatcher.buildEditStart(session));
            // makeSendRequest appends the contact as context slot 7, which handleCompleteRequest
            // reads when the reply arrives.
            session.sendPacket(makeSendRequest(session, context, contact));
            session.sendPacket(Dispatcher.buildEditEnd(session));
            Object email = context[2];
            Dispatcher.doNothing();
            Task.setPending((String) email);
        } else
            TileLoader.sendPut(context, result);
        return true;
    }

    /**
     * The context keeps slots 2 to 6 from the earlier step under label 16 and adds the contact at
     * index 7.
     */
    private static final PacketBuffer makeSendRequest(ProtocolSession session, Object context[], MailRuContact contact) {
        return session.queueRequest(Lists.join(Dispatcher.buildEmptyPacket(session, 4873, contact.buildAddPacket(5, contact.getName(), contact.groupLevel)), AppCommands.boxInteger(16),
                context[2], context[3], context[4], context[5], context[6], contact));
    }

    /**
     * Acts only on result 0, sending an edit end and then the completion packet built from the
     * contact in slot 7 and s2 in slot 6. Other results are dropped without being passed to
     * TileLoader.sendPut.
     */
    public static final boolean handleCompleteRequest(ProtocolSession session, int result, Object[] context) {
        if (result == 0) {
            session.sendPacket(Dispatcher.buildEditEnd(session));
            session.sendPacket(makeCompleteRequest(session, (MailRuContact) context[7], (String) context[6]));
        }
        return true;
    }

    public static final PacketBuffer makeCompleteRequest(ProtocolSession session, MailRuContact contact, String s) {
        // Packet type 4888 with the contact's email, the encoded text and a big-endian short 0.
        return Dispatcher.buildEmptyPacket(session, 4888, new PacketBuffer().appendPrefixedAscii(contact.email).appendEncodedBytes(s).appendShortBE(0));
    }

    /**
     * Status 0 names the builder with text 909, status 1 uses the first parsed record, and any
     * other status appends the status number to text 910. For status 1 the packet must hold at
     * least one record, since elementAt(0) throws on an empty result.
     */
    public static final void readMessageList(ClientSession session, int status, PacketBuffer packet) {
        MessageBuilder builder = MessageBuilder.of(session);
        switch (status) {
            case 0:
                builder.setName(Registry.getString(909));
                break;
            case 1:
                builder = (MessageBuilder) readFolderList(session, packet).elementAt(0);
                break;
            default:
                String s = Registry.getString(910);
                builder.setName(buildNameString(acquireStringBuffer().append(s).append(status)));
                break;
        }
        Registry.setSlot(1313, builder);
    }

    /**
     * On status 1, text id 0 in slot 1521 marks success, and slot 1316 holds the parsed builders;
     * otherwise the builders are null and the id is 909 or 910.
     */
    public static final void storeFolderList(ClientSession session, int status, PacketBuffer packet) {
        int textId = 0;
        Vector builders = null;
        switch (status) {
            case 0:
                textId = 909;
                break;
            case 1:
                builders = readFolderList(session, packet);
                break;
            default:
                textId = 910;
                break;
        }
        Registry.setInt(1521, textId);
        Registry.setSlot(1316, builders);
    }

    /**
     * Status 1 passes the first parsed builder to the session and shows no message; other statuses
     * show text 909 or 910.
     */
    public static final void setFolderItem(ClientSession session, int status, PacketBuffer packet) {
        int textId;
        switch (status) {
            case 0:
                textId = 909;
                break;
            case 1:
                session.applyUpdate((MessageBuilder) readFolderList(session, packet).elementAt(0));
                return;
            default:
                textId = 910;
                break;
        }
        String s = Registry.getString(textId);
        Dispatcher.doNothing();
        AppCommands.showMessage(s);
    }

    public static final void selectFolderItem(ClientSession session, int status, PacketBuffer packet) {
        // Other statuses are ignored, so there is no message on failure here.
        if (status == 1)
            session.applyUpdateAndNotify((MessageBuilder) readFolderList(session, packet).elementAt(0));
    }

    /**
     * Reads a header of field count, record count and one ignored int, then one lower-cased name
     * per field; each record then carries one value per field in that order. The returned vector
     * comes from the pool and belongs to the caller.
     */
    private static final Vector readFolderList(ClientSession session, PacketBuffer packet) {
        Vector builders = acquireVector();
        String s = Registry.getString(911);
        // Each field name's position in string 911, split on '\0', decides which setter
        // readHeaderField uses for it.
        Vector knownNames = Lists.split(s, '\0');
        int fieldCount = packet.readInt();
        int recordCount = packet.readInt();
        packet.readInt();
        Vector fieldNames = acquireVector();
        for (int j = 0; j < fieldCount; j++)
            fieldNames.addElement(TileLoader.internString(packet.readCharString().toLowerCase()));

        // Also stops when the packet runs out, so a record count larger than the data yields fewer
        // builders, not an error.
        for (int k = 0; k < recordCount && packet.size > 0; k++) {
            MessageBuilder builder;
            builders.addElement(builder = MessageBuilder.of(session));
            int l = 0;
            while (l < fieldCount) {
                Object fieldName = fieldNames.elementAt(l++);
                Dispatcher.doNothing();
                readHeaderField(builder, (String) fieldName, packet, knownNames);
            }
            // The display name is set only after all fields are read, because it depends on both
            // the primary and the full name.
            builder.setName(buildDisplayName(builder));
        }

        releaseVector(knownNames);
        releaseVector(fieldNames);
        return builders;
    }

    /**
     * With no full name the primary value is used alone; otherwise the result is
     * "primary@fullName".
     */
    private static final String buildDisplayName(MessageBuilder builder) {
        String fullName;
        if ((fullName = builder.getFullName()) == null)
            return builder.getPrimary();
        String primary = builder.getPrimary();
        return buildNameString(acquireStringBuffer().append(primary).append('@').append(fullName));
    }

    /**
     * Every branch, the unmatched default included, reads exactly one value, which keeps the
     * packet aligned with the field list. Reordering string 911 changes which setter each name
     * reaches.
     */
    private static final void readHeaderField(MessageBuilder builder, String name, PacketBuffer packet, Vector knownNames) {
        int i = Lists.size(knownNames);
        while (--i >= 0 && !TileLoader.matchesVectorAt(name, knownNames, i));
        switch (i) {
            case 0:
                builder.setAuthor(packet.readCharString());
                return;

            case 1:
                builder.setSubject(packet.readCharString());
                return;

            case 2:
                builder.setAge(Lists.parseInt(packet.readStringWithDefault(null)));
                return;

            case 3:
                builder.setEmail(packet.readStringWithDefault(null));
                return;

            case 4:
                builder.setWidth(Lists.parseInt(packet.readStringWithDefault(null)));
                return;

            case 5:
                builder.setGender(packet.readCharString());
                return;

            case 6:
                builder.setBirthday(packet.readCharString());
                return;

            case 7:
                builder.setMonth(packet.readCharString());
                return;

            case 8:
                builder.setNickname(packet.readStringWithDefault(null));
                return;

            case 9:
                builder.setNote(packet.readCharString());
                return;

            case 10:
                // Cases 10 and 11 read and discard the value; only the field's identity sets the
                // status code, 2 or 1.
                packet.readCharString();
                builder.setStatusCode(2);
                return;

            case 11:
                packet.readCharString();
                builder.setStatusCode(1);
                return;

            case 12:
                builder.setSecondary(packet.readCharString());
                return;

            case 13:
                builder.setCountry(packet.readCharString());
                return;

            case 14:
                builder.setCompany(packet.readCharString());
                return;

            case 15:
                builder.setDepartment(packet.readCharString());
                return;

            case 16:
                builder.setPosition(packet.readStringWithDefault(null));
                return;

            case 17:
                builder.setWebsite(packet.readStringWithDefault(null));
                return;

            default:
                packet.readCharString();
                return;
        }
    }

    /**
     * result is set to remoteId before anything is read. A leading 0 means success: the counts,
     * type strings, groups and contacts follow, and the session switches to state and sequence
     * 100. Any other value is queued as a number and the session task completes. queueEnd runs in
     * both cases.
     */
    public static final void parseLogin(ClientSession session, PacketBuffer packet) {
        Dispatcher.doNothing();
        session.result = session.remoteId;
        session.clearGroups();
        int result;
        if ((result = packet.readInt()) == 0) {
            int count = packet.readInt();
            String groupTypes = packet.readCharString();
            String contactTypes = packet.readCharString();
            // The group block must be read before the contact block, because the contact block
            // attaches items to the groups found in the first.
            readGroupBlock(session, packet, count, groupTypes);
            readContactBlock(session, packet, contactTypes);
            session.state = 100;
            session.sequence = 100;
            session.applyMode(session.remoteId);
            session.refreshStatus();
            // For flagged sessions, a non-empty value in setting 1382, trimmed and lower-cased,
            // starts command worker 27 with that value and the session; a single stored account
            // also sets 1600 to 1.
            if (session.flagged) {
                String s3;
                if (!TileLoader.isEmpty(s3 = TileLoader.internString(Lists.trim(Registry.getString(1382)).toLowerCase())))
                    new CommandWorker(27, Lists.pair(s3, session));
                if (AccountStore.count() == 1)
                    Registry.setInt(1600, 1);
            }
        } else {
            TileLoader.queueNumber(result);
            session.completeTask();
        }
        TileLoader.queueEnd();
    }

    /**
     * fieldTypes lists the per-record extra fields from position 2 on: 'u' is an int and
     * anything else is a string. Records with bit 0 set are read but not added.
     */
    private static final void readGroupBlock(ClientSession session, PacketBuffer packet, int count, String fieldTypes) {
        // Positions 0 and 1 of fieldTypes correspond to the flags and the name read explicitly
        // below, which is why the extra-field loop starts at 2.
        Dispatcher.doNothing();
        Dispatcher.doNothing();

        Vector groups = session.groups;
        int typeCount = fieldTypes.length();

        for (int k = 0; k < count; k++) {
            int flags = packet.readInt();
            String name = packet.readStringWithDefault(null);
            if ((flags & 1) == 0)
                groups.addElement(new MenuGroup(session, k, flags, name));

            // Extra fields are consumed even for skipped records, keeping the packet aligned.
            for (int i = 2; i < typeCount; i++)
                if (fieldTypes.charAt(i) == 'u')
                    packet.readInt();
                else
                    packet.readCharString();
        }
    }

    /**
     * Records run until the packet is empty. Extra fields follow fieldTypes from position 12;
     * position 18 is always read as a vector, whatever its type letter says.
     */
    private static final void readContactBlock(ClientSession session, PacketBuffer packet, String fieldTypes) {
        // Twelve fixed fields come first: flags, group id, email, nick, state, presence, phones,
        // info, two unused strings, an unused int and note. This is why the extra fields in
        // fieldTypes start at position 12.
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        // Contact ids start at 20 and advance for every record, so hidden records still use up an
        // id.
        int i = 20;
        Vector groups = session.groups;
        int typeCount = fieldTypes.length();
        groups.size();

        String s5 = Registry.getString(1230);
        String suffix = Registry.getString(725914);
        while (packet.size > 0) {
            int flags = packet.readInt();
            int groupId = packet.readInt();

            String email;
            // The email argument is read before the nick, so the nick defaults to the lower-cased,
            // interned email.
            String nick = packet.readStringWithDefault(email = TileLoader.internString(packet.readCharString().toLowerCase()));

            int state = packet.readInt();
            int presence = packet.readInt();

            // Phone numbers are reduced to digits and separating commas before any flag decision
            // uses them.
            String phones = encodeDigits(packet.readCharString());
            String info = packet.readCharString();
            packet.readStringWithDefault(null);
            packet.readStringWithDefault(null);
            packet.readInt();

            String note = packet.readCharString();

            // The contact matching string 1230, or one already carrying bit 0x100000, is forced to
            // that email, gets the bit and loses bits 0x1c. With no phone numbers it also gets bit
            // 1 and is not added. For example, flags 0x1c with empty phones become 0x100001.
            if (TileLoader.sameString(email, s5) || (flags & 0x100000) != 0) {
                email = s5;
                flags = (flags | 0x100000) & ~0x1c;
                if (TileLoader.isEmpty(phones))
                    flags |= 1;
            }
            // Emails ending in suffix 725914 get bit 0x80, and their phone field is replaced by
            // the app name.
            if (email.endsWith(suffix)) {
                flags |= 0x80;
                phones = Registry.getAppName();
            }
            // Bit 0x10000 is dropped before the contact is stored; records with bit 1 set are read
            // but not added.
            int itemFlags = flags & ~0x10000;
            if (0 == (itemFlags & 1)) {
                ContactGroup group;
                // A group id with no matching group puts the contact in the session root.
                if ((group = findGroup(session, groupId)) == null)
                    group = session.getRoot();
                group.add(new ClientContact(session, i, itemFlags, groupId, email,
                        nick, state, presence, phones, info, note));
            }

            i++;
            for (int j = 12; j < typeCount; j++)
                if (j == 18)
                    session.applyLocations(email, packet.readVector());
                else if (fieldTypes.charAt(j) == 'u')
                    packet.readInt();
                else
                    packet.readCharString();
        }
    }

    /**
     * Keeps digits, and keeps a comma only once something is already in the buffer, so leading
     * commas are dropped. For example, ", +7 (916) 1,2" becomes "79161,2".
     */
    private static final String encodeDigits(String s) {
        Dispatcher.doNothing();
        PacketBuffer buffer = new PacketBuffer();
        if (s != null)
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == ',' && buffer.size > 0 || c >= '0' && c <= '9')
                    buffer.appendByte(c);
            }

        return buffer.takeString();
    }

    /**
     * Compares each group's parentId with the contact's group id, scanning from the end, so the
     * last matching group wins; null when none matches.
     */
    private static final MenuGroup findGroup(ClientSession session, int groupId) {
        Dispatcher.doNothing();
        Vector groups = session.groups;
        for (int j = groups.size(); --j >= 0; ) {
            MenuGroup group = (MenuGroup) groups.elementAt(j);
            if (group.parentId == groupId)
                return group;
        }

        return null;
    }

    /**
     * Items are added in vector order, each converted by itemAt.
     */
    public static final ScrollMenu addAll(ScrollMenu menu, Vector items) {
        int i = Lists.size(items);
        for (int j = 0; j < i; j++)
            menu.addItem(itemAt(items, j));
        return menu;
    }

    /**
     * Anything that is not one of the first three types is cast to ContactList, so any other type
     * throws ClassCastException.
     */
    private static final RichElement itemAt(Vector items, int i) {
        Object item = items.elementAt(i);
        if (item instanceof HistoryEntry)
            return ((HistoryEntry) item).toPacket();
        if (item instanceof ContactGroup)
            return ((ContactGroup) item).buildLabel(-1);
        if (item instanceof MessageBuilder)
            return ((MessageBuilder) item).build();
        else
            return ((ContactList) item).buildQuery();
    }

    /**
     * These writers receive i already past the type cell and return how many cells the field uses
     * after it: boolean, a value at i+1 and 2 cells; int, a value at i+2 and 3 cells.
     */
    private static final int writeBoolean(int i, Object value) {
        Registry.setBoolean(i + 1, ((Boolean) value).booleanValue());
        return 2;
    }

    private static final int writeInt(int i, Object value) {
        Object number = ((Object[]) value)[0];
        Dispatcher.doNothing();
        Registry.setInt(i + 2, ((Integer) number).intValue());
        return 3;
    }

    /**
     * Mode 2 stores a hash of the text built from three parameters, and the field takes 8 ints.
     * Otherwise the text is stored in the string slot its cell names, and the field takes 5 ints.
     */
    private static final int writeString(int i, Object value) {
        // Cell i+3 holds the mode; in mode 2 the next three cells are the parse parameters and the
        // following cell receives the parsed int.
        int j = i + 3;
        String s = (String) ((Object[]) value)[0];
        if (Registry.getInt(j++) == 2) {
            int k = Lists.parseIntInRange(s, Registry.getInt(j++), Registry.getInt(j++), Registry.getInt(j++));
            Registry.setInt(j++, k);
        } else {
            Registry.setStringAt(j++, s);
        }
        return j - i;
    }

    private static final int writeStringArray(int i, Object value) {
        // Only element 1 of the String[] value is stored, at i+1, and the field spans 3 cells.
        Registry.setStringAt(i + 1, ((String[]) value)[1]);
        return 3;
    }

    private static final int writeRaw(int i, Object value) {
        Registry.setStringAt(i, (String) value);
        return 1;
    }

    private static final int writeNested(int i, Object value) {
        // Cell i holds the index of another field, which is written with the same value; the outer
        // field itself takes one cell.
        storeField(Registry.getInt(i), value);
        return 1;
    }

    /**
     * i points at a field's type cell; the return value points at the next field's type cell.
     * Types with no writer only skip their cells, and unknown types skip only the type cell. For
     * example, a type-2 field at 100 writes its boolean to cell 102 and returns 103.
     */
    private static final int storeField(int i, Object value) {
        switch (Registry.getInt(i++)) {
            case 1:
                i += 2;
                break;

            case 2:
                i += writeBoolean(i, value);
                break;

            case 3:
                i += writeInt(i, value);
                break;

            case 4:
                i++;
                break;

            case 5:
                i += writeString(i, value);
                break;

            case 6:
                i++;
                break;

            case 7:
            case 8:
                i += 3;
                break;

            case 9:
                i += writeStringArray(i, value);
                break;

            case 10:
                i += writeRaw(i, value);
                break;

            case 11:
                i++;
                break;

            case 13:
                i += writeNested(i, value);
                break;

            case 15:
                i += 5;
                break;

            default:
                break;
        }
        return i;
    }

    /**
     * The field table starts at baseIndex + 9 with its count, followed by the fields. Type 12
     * skips getInt(i+1)+1 cells and takes no menu item; every other field takes the next menu item
     * in order and stores that element's data. For example, type 12 at 200 with 3 in cell 201
     * moves on to 204. It always returns 0.
     */
    public static final int processCommands() {
        ScrollMenu menu = Screens.current();
        int i = menu.baseIndex + 9;
        Vector items = menu.items;
        int count = Registry.getInt(i++);
        int itemIndex = 0;
        for (int l = 0; l < count; l++) {
            if (Registry.getInt(i) == 12) {
                i += Registry.getInt(i + 1) + 1;
                continue;
            }
            RichElement element = (RichElement) items.elementAt(itemIndex++);
            i = storeField(i, element.data);
        }

        return 0;
    }


    /**
     * The buffer comes from the pool and holds trimmed string 1275, plus a separating space when
     * that text is non-empty and does not already end in one.
     */
    public static final StringBuffer buildPrefix() {
        String s;
        StringBuffer prefix = acquireStringBuffer();
        prefix.append(s = Lists.trim(Registry.getString(1275)));
        int length;
        if ((length = s.length()) != 0 && s.charAt(length - 1) != ' ')
            prefix.append(' ');
        return prefix;
    }

    /**
     * The index and text reach screen 4526 through slot 4527 and slot 1344, and slot 1344 is
     * cleared as soon as show returns, so the value is only there while create and show run.
     */
    public static final void putSetting(int i, Object value) {
        Registry.setInt(4527, i);
        Registry.setSlot(1344, TileLoader.internString(value.toString()));
        Screens.show(Screens.create(4526));
        Registry.clearSlot(1344);
    }

    public static final void putString(int i, int textId) {
        putSetting(i, Registry.getString(textId));
    }

    /**
     * A non-zero noticeId is shown directly, and i and j are then ignored.
     */
    public static final void handleResult(int i, int j, int noticeId) {
        if (noticeId != 0) {
            AppCommands.showNotice(noticeId);
            return;
        }
        storeResult(i, j);
    }

    /**
     * i and j reach screen 4538 through slots 4539 and 4538, which are written before the screen
     * is created.
     */
    public static final void storeResult(int i, int j) {
        Registry.setInt(4539, i);
        Registry.setInt(4538, j);
        Screens.show(Screens.create(4538));
    }

    /**
     * The dialog described in full by the table (title, action and rows at screen 5580), for a
     * step that has no text of its own to show.
     */
    public static final void openDefault() {
        Screens.show(Screens.create(5580));
    }

    /**
     * Scans string slots 62 down to 48 and replaces the first slot whose value is the same
     * instance as current; the comparison uses reference identity, so text that is merely equal
     * does not match. With no match nothing changes.
     */
    public static final void normalizeEntry(String current, String replacement) {
        int j = 15;
        do {
            if (--j < 0)
                return;
        } while (Registry.getString(j + 48) != current);
        Registry.setString(j + 48, replacement);
    }

    public static final int getLimit() {
        // Setting 69 selects the limit of 10; otherwise it is 55.
        if (Registry.isTrue(69))
            return 10;
        return 55;
    }

    /**
     * Sums getSize over every record store whose name starts with string 333272; stores that fail
     * to open are skipped. The total in slot 1575 is the byte budget that saveRecord and
     * trimOldest keep up to date.
     */
    public static final void refreshStoreSize() {
        int total = 0;
        String names[];
        if ((names = TileLoader.internAll(RecordStore.listRecordStores())) != null) {
            int i = names.length;
            while (--i >= 0) {
                String name;
                if ((name = names[i]).startsWith(Registry.getString(333272))) {
                    RecordStore store = null;
                    try {
                        total += (store = MenuController.openRecordStore(name, false)).getSize();
                    } catch (Throwable throwable) {
                    } finally {
                        MenuController.closeQuietly(store);
                    }
                }
                Dispatcher.doNothing();
            }
        }
        Registry.setInt(1575, total);
    }

    /**
     * Each record holds the tile key as prefixed ASCII, the 8-byte save time and then len bytes of
     * data. A null tile or null data saves nothing. Tiles in the same 4x4 block share one store,
     * as named by buildRecordName.
     */
    public static final void saveRecord(Task tile, byte data[], int len) {
        if (tile != null && data != null) {
            String recordStoreName = buildRecordName(tile);
            Dispatcher.doNothing();
            PacketBuffer record = new PacketBuffer().appendPrefixedAscii(tile.getKey())
                    .appendLong(System.currentTimeMillis()).appendRange(data, 0, len);

            // up to three attempts, dropping the oldest store after each failure
            int attempts = 4;
            while (--attempts > 0) {
                RecordStore store = null;
                try {
                    // A store total that would reach 204800 bytes is treated like a failed write,
                    // so the oldest store is dropped before the next attempt. After three failed
                    // attempts the record is silently discarded.
                    if (record.size + Registry.getInt(1575) >= 204800)
                        throw new Throwable();
                    int size;
                    (store = MenuController.openRecordStore(recordStoreName, true)).addRecord(record.data, record.offset, size = record.size);
                    // The budget grows by the exact bytes added, keeping slot 1575 in step with
                    // the stores without rescanning them.
                    Registry.setInt(1575, Registry.getInt(1575) + size);
                    record.reset();
                    return;
                } catch (Throwable ex) {
                    trimOldest();
                } finally {
                    MenuController.closeQuietly(store);
                }
            }
        }
    }

    /**
     * Returns the image of the first record whose key matches, skipping the 8-byte timestamp that
     * saveRecord writes. A missing store, no match or any read failure gives null, and the store
     * is closed in every case.
     */
    public static final Image loadImage(Task tile) {
        String recordStoreName = buildRecordName(tile);
        RecordStore store = null;
        try {
            String key = tile.getKey();
            int numRecords = (store = MenuController.openRecordStore(recordStoreName, false)).getNumRecords();
            for (int i = 1; i <= numRecords; i++) {
                PacketBuffer record;
                if ((record = new PacketBuffer().wrap(store.getRecord(i))).readCharString().equals(key)) {
                    record.skip(8);
                    return record.readImage();
                }
                record.reset();
            }
            return null;
        } catch (Throwable throwable) {
            return null;
        } finally {
            MenuController.closeQuietly(store);
        }
    }

    /**
     * Picks the prefixed store with the smallest last-modified time; oldestTime 0 means nothing
     * has been seen yet, so the first readable store is always taken. Stores that fail to open are
     * ignored, and the result is null when there are none.
     */
    private static final String oldestStoreName() {
        String oldest = null;
        long oldestTime = 0L;
        String names[];
        if ((names = TileLoader.internAll(RecordStore.listRecordStores())) != null) {
            String prefix = Registry.getString(333272);
            int i = names.length;
            while (--i >= 0) {
                String name;
                if ((name = names[i]).startsWith(prefix)) {
                    RecordStore store = null;
                    try {
                        store = MenuController.openRecordStore(name, false);
                        long modified;
                        if (oldestTime > (modified = store.getLastModified()) || oldestTime == 0L) {
                            oldestTime = modified;
                            oldest = name;
                        }
                    } catch (Throwable throwable) {
                    } finally {
                        MenuController.closeQuietly(store);
                    }
                }
            }
            return oldest;
        }
        return oldest;
    }

    /**
     * Takes each record's size off the budget in slot 1575 and then deletes the store in the
     * finally block, so the store is deleted even when counting fails part way.
     */
    private static final void trimOldest() {
        String name;
        if ((name = oldestStoreName()) != null) {
            RecordStore store = null;
            try {
                int numRecords = (store = MenuController.openRecordStore(name, false)).getNumRecords();
                for (int i = 1; i <= numRecords; i++)
                    Registry.setInt(1575, Registry.getInt(1575) - store.getRecordSize(i));
            } catch (Throwable throwable) {
            } finally {
                MenuController.closeQuietly(store);
                try {
                    RecordStore.deleteRecordStore(name);
                } catch (Throwable throwable1) {
                }
            }
        }
    }

    private static final String buildRecordName(Task tile) {
        String s = Registry.getString(333272);
        // Tile coordinates are rounded down to a multiple of 4 using integer division. For
        // example, x 13 and y 6 give x12 and y4, so tiles 12..15 by 4..7 share one store;
        // negatives truncate toward zero, so -3..3 all map to 0.
        return buildNameString(acquireStringBuffer().append(s).append(tile.kind).append('z').append(tile.tileZoom).append('x')
                .append(tile.tileX / 4 << 2).append('y').append(tile.tileY / 4 << 2));
    }

    public static final void clearFlag() {
        Registry.setBoolean(1574, false);
    }

    /**
     * Skips null, the same instance and any job with the same name. When limit > 0 and the vector
     * has reached limit, the oldest entry, at the end, is removed before the new one goes in front.
     */
    public static final void addLimited(Vector vector, MapRecord job, int limit) {
        // containsItem compares names, so a different object with the same name is also refused.
        if (job != null && !vector.contains(job) && !containsItem(vector, job)) {
            if (limit > 0 && vector.size() >= limit)
                vector.removeElementAt(vector.size() - 1);
            vector.insertElementAt(job, 0);
        }
    }

    private static boolean containsItem(Vector vector, MapRecord job) {
        if (null != findByName(vector, job.getName()))
            return true;
        return false;
    }

    public static final boolean removeItem(Vector vector, MapRecord job) {
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        // Returns whether an equal element was removed; only the first occurrence is removed.
        return vector.removeElement(job);
    }

    /**
     * Scans from the end and returns the last element with that name; any exception, such as a
     * null name or an element that is not a MapRecord, returns null.
     */
    private static MapRecord findByName(Vector vector, String name) {
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        try {
            int i = vector.size();
            MapRecord job;
            do {
                if (--i < 0)
                    return null;
            } while (!name.equals((job = (MapRecord) vector.elementAt(i)).getName()));
            return job;
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Each line holds '|'-separated fields: 0 name, then fields 2 and 1 as the two longs in that
     * order, 3 a flag for the constructor, 4 enabled and 5 visible. A malformed line ends parsing,
     * and the jobs parsed so far are returned unsorted.
     */
    public static final Vector parseList(String s) {
        Dispatcher.doNothing();
        Vector jobs = acquireVector();
        try {
            Vector lines = Lists.splitLines(s, '\r', '\n');
            int count = lines.size();
            for (int i = 0; i < count; i++) {
                Vector fields = Lists.split((String) lines.elementAt(i), '|');
                MapRecord job = new MapRecord((String) fields.elementAt(0), Lists.parseLong(fields.elementAt(2)), Lists.parseLong(fields.elementAt(1)), Lists.parseBool(fields.elementAt(3)));
                job.state = 1;
                job.enabled = Lists.parseBool(fields.elementAt(4));
                job.visible = Lists.parseBool(fields.elementAt(5));
                jobs.addElement(job);
                releaseVector(fields);
            }

            releaseVector(lines);
            Lists.sortVector(jobs);
            return jobs;
        } catch (Throwable throwable) {
        }
        return jobs;
    }

    /**
     * Writes the record count as a little-endian int, then each record through writeTo, and
     * returns the bytes as base64 text.
     */
    private static final String buildList(Vector jobs, PacketBuffer buffer) {
        int i = jobs.size();
        buffer.appendIntLE(i);
        for (int j = 0; j < i; j++)
            ((MapRecord) jobs.elementAt(j)).writeTo(buffer);

        return buffer.toBase64String();
    }

    private static final void readList(Vector vector, PacketBuffer buffer) {
        // Needs more than the 4-byte count, so a stored empty list adds nothing; each MapRecord
        // constructor consumes its own bytes from the buffer.
        if (buffer.size > 4) {
            int count = buffer.readInt();
            for (int i = 0; i < count; i++)
                vector.addElement(new MapRecord(buffer));
        }
    }

    public static final void saveList(Vector vector, int slot) {
        try {
            // If encoding fails the slot keeps its previous value.
            Registry.setSlot(slot, buildList(vector, new PacketBuffer()));
        } catch (Throwable throwable) {
        }
    }

    public static final Vector loadList(int slot) {
        Vector vector = acquireVector();
        try {
            // A missing or malformed slot leaves the vector empty or partly filled, never null.
            readList(vector, AppCommands.decodeBase64(Registry.getString(slot)));
            Lists.sortVector(vector);
        } catch (Throwable throwable) {
        }
        return vector;
    }

    public static final void runAll(Vector vector) {
        int i = vector.size();
        // runAll and stopAll visit the records from last to first.
        while (--i >= 0)
            ((MapRecord) vector.elementAt(i)).onShow();
    }

    public static final void stopAll(Vector vector) {
        int i = vector.size();
        while (--i >= 0)
            ((MapRecord) vector.elementAt(i)).onHide();
    }

    public static final void sendAllPending(PacketBuffer packet, Object obj, Object obj1) {
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        // With ignoreStored true, only the entries parsed from this packet are sent, with type 10
        // used for the duplicate check, and they are queued between obj and obj1.
        TileLoader.queueObject(Lists.join(obj, buildEntryList(packet, 10, true), obj1));
    }

    public static final void sendEntries(PacketBuffer packet, int type) {
        Vector list;
        // Slot 1404 is replaced only by a non-empty list, so an empty packet keeps the stored
        // entries; Focus.changed is set either way.
        if ((list = buildEntryList(packet, type, false)) != null && list.size() > 0)
            storeEntries(list);
        Focus.changed = true;
    }


    /**
     * Merges entries already stored in slot 1404 with those parsed from the packet. Duplicates are
     * recognised by name together with the type. With ignoreStored true, stored entries are
     * ignored.
     */
    private static final Vector buildEntryList(PacketBuffer packet, int type, boolean ignoreStored) {
        Hashtable parsed = (Hashtable) Painter.parse(packet);
        Vector list = acquireVector();
        Vector stored;
        if ((stored = Registry.getVector(1404)) != null && !ignoreStored) {
            // the first calls keep every stored entry, later ones skip those added last time
            int start = callCount++ <= 4 ? 0 : entryCount;
            for (int l = start; l < stored.size(); l++)
                list.addElement(stored.elementAt(l));
        }

        // Every new item receives the layer from setting 39, while the duplicate check compares
        // against the type parameter.
        int layer = Registry.getInt(39);
        entryCount = 0;
        Enumeration enumeration = parsed.keys();
        while (enumeration.hasMoreElements()) {
            String key;
            if (!isDuplicate(key = (String) enumeration.nextElement(), list, type)) {
                // Keys with prefix 399537 carry their position in a nested member and four extra
                // text fields plus an int; a missing or non-numeric int field throws
                // NumberFormatException out of this method.
                if (key.startsWith(Registry.getString(399537))) {
                    Hashtable item;
                    Hashtable location = (Hashtable) Painter.member(item = (Hashtable) parsed.get(key), 727190);
                    list.addElement(new Images(key, (int) AccountStore.parseX(Painter.getField(location, 197050)),
                            AccountStore.parseY(Painter.getField(location, 197054)),
                            Painter.getField(item, 262853), Painter.getField(item, 262925),
                            Painter.getField(item, 262931), Painter.getField(item, 262937),
                            Integer.parseInt(Painter.getField(item, 333985)), layer));
                } else {
                    Hashtable item = (Hashtable) parsed.get(key);
                    Images images;
                    (images = new Images((int) AccountStore.parseX(Painter.getField(item, 197050)),
                            AccountStore.parseY(Painter.getField(item, 197054)),
                            Painter.getField(item, 399080), layer)).setName(Painter.getField(item, 328455));
                    // Count and mode are set only when their fields have text; otherwise the
                    // Images defaults remain.
                    images.setTitle(Painter.getField(item, 268454));
                    String countText;
                    if (Lists.hasText(countText = Painter.getField(item, 198222)))
                        images.count = Integer.parseInt(countText);
                    String modeText;
                    if (Lists.hasText(modeText = Painter.getField(item, 202922)))
                        images.mode = TileLoader.matchesKey(268461, modeText) ? 1 : 2;
                    list.addElement(images);
                }
                entryCount++;
            }
        }
        return list;
    }

    private static void storeEntries(Object value) {
        Dispatcher.doNothing();
        Registry.setSlot(1404, value);
    }

    /**
     * Each list element must be both a NamedItem and a MapItem; an entry counts as a duplicate
     * only when both the name and the layer match.
     */
    private static final boolean isDuplicate(String name, Vector list, int type) {
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        int j = Lists.size(list);
        do {
            if (--j < 0)
                return false;
        } while (!TileLoader.sameString(name, ((NamedItem) list.elementAt(j)).getName())
                || type != ((MapItem) list.elementAt(j)).getLayer());
        return true;
    }

    /**
     * The ids are joined from last to first, so [a, b, c] becomes "c,b,a". A second buffer built
     * from that same joined string is converted to hex and added as its own field, followed by the
     * start and end times as text.
     */
    private static String buildQuery(Vector ids, long startTime, long endTime) {

        StringBuffer joined = acquireStringBuffer();
        int j = ids.size();
        while (--j >= 0) {
            joined.append(ids.elementAt(j));
            if (j > 0)
                joined.append(',');
        }
        String s;
        return new PacketBuffer().appendVarInt(3741715)
                .appendUnsignedInt(15713).appendStringRaw(s = buildNameString(joined)).appendUnsignedInt(4022822)
                .appendStringRaw(new PacketBuffer().appendStringRaw(s).appendVarInt(661636).resetTo16().toHexString())
                .appendUnsignedInt(4023078).appendLongText(startTime).appendUnsignedInt(4023334).appendLongText(endTime).takeString();
    }

    /**
     * Replaces all entries. Lines are read from last to first, so the entries come out in reverse
     * line order; only lines with exactly 5 fields count, and field 3 is not used.
     */
    public static final void storeSubscriptions(String s) {
        Vector lines = Lists.splitLines(s, '\n', '\r');

        BufferPool.entries.removeAllElements();
        int i = lines.size();

        while (--i >= 0) {
            Vector fields;
            if ((fields = Lists.splitLine((String) lines.elementAt(i))).size() == 5) {
                BufferPool.entries.addElement(Lists.join(fields.elementAt(0),
                        new long[]{Lists.parseLong(fields.elementAt(1)), Lists.parseLong(fields.elementAt(2))}, fields.elementAt(4)));
            }
            releaseVector(fields);
        }
        releaseVector(lines);
    }

    public static final void checkTimeout() {
        // 1200 * 500 = 600000 ms, ten minutes since the last send; settings 1599 and 1428 must
        // both be true and dispatcher lock 0 must be free.
        if ((System.currentTimeMillis() - lastTime) > 1200L * 500L &&
                Registry.isTrue(1599) && Registry.isTrue(1428) && !Dispatcher.isLocked(0)) {
            sendStatus();
        }
    }

    public static final void sendStatus() {
        // The time is recorded before the fetch starts, so even a failing fetch waits the full
        // interval before the next automatic send.
        lastTime = System.currentTimeMillis();
        Dispatcher.startFetchAndMerge(buildQuery(ConfigParser.getPackageIds(), Focus.startTime, Focus.endTime));
    }

    /**
     * Both getters expect the entry layout built by storeSubscriptions and addEvent, with the long
     * pair at index 1.
     */
    public static final long getLeftValue(Object[] entry) {
        long[] pair = (long[]) entry[1];
        return pair[0];
    }

    public static final long getRightValue(Object[] entry) {
        long[] pair = (long[]) entry[1];
        return pair[1];
    }

    public static final void sendEvent(String name, long beg, long end, String msgid) {
        if (name != null) {
            // A null name sends nothing; the subject is trimmed string 0xDF, and the fetch result
            // goes to a store rather than a merge.
            Dispatcher.startFetchAndStore(buildEventQuery(name, beg, end, Lists.trim(Registry.getString(0xDF)), msgid));
        }
    }

    public static final void addEvent(String name, long beg, long end, String msgid) {
        if (name != null) {
            // Uses the same layout as storeSubscriptions entries, so getLeftValue returns beg and
            // getRightValue returns end.
            BufferPool.entries.addElement(Lists.join(name, new long[]{beg, end}, msgid));
        }
    }

    private static final String buildEventQuery(String name, long beg, long end, String subject, String msgid) {
        // The fields go out in a fixed order: name, start, end, subject and a hex field built from
        // the subject and start time.
        PacketBuffer query = new PacketBuffer().appendVarInt(3676236)
                .appendUnsignedInt(15713).appendStringRaw(name).appendUnsignedInt(4022822).appendLongText(beg)
                .appendUnsignedInt(4023078).appendLongText(end).appendUnsignedInt(4023334).appendStringRaw(subject)
                .appendUnsignedInt(4023590)
                .appendStringRaw(new PacketBuffer().appendStringRaw(subject).appendVarInt(398090)
                        .appendLongText(beg).resetTo16().toHexString());

        // The message id field is added only when present, and text 267 only when flag 266 is set
        // and the text is non-empty.
        if (msgid != null)
            query.appendUnsignedInt(4023846).appendEncodedString(msgid);
        String s1;
        if (Registry.isTrue(266) && Lists.hasText(s1 = Registry.getString(267)))
            query.appendUnsignedInt(4024102).appendEncodedString(s1);
        return query.takeString();
    }

    public static final boolean isRecent() {
        return System.currentTimeMillis() - lastActiveTime < 45000L;
    }

    /**
     * Both lists must exist before toggleEntry or addChoiceItems run, which is why they are
     * created lazily here.
     */
    public static final void resetState() {
        if (pendingList == null)
            pendingList = acquireVector();
        if (doneList == null)
            doneList = acquireVector();
        // Setting 5536 becomes 0 past the first page of the loader, and 1 on the first page.
        if (TileLoader.getCurrentPage() > 1)
            Registry.setInt(5536, 0);
        else
            Registry.setInt(5536, 1);
        ScrollMenu menu;
        // the lower of the two pages (the current one) comes first
        addChoiceItems(menu = Screens.create(5527), TileLoader.getResultB());
        addChoiceItems(menu, TileLoader.getResultA());
        ScrollMenu shown = menu;
        // sorted and ready are set on the menu around the show: sorted before it, ready only after
        // selection and scrolling are done.
        menu.sorted = true;
        Screens.show(shown);
        String s;
        if ((s = TileLoader.getCurrentKey()) != null) {
            menu.selectItem(s);
            RichElement element;
            if ((element = menu.findItem(s)) != null) {
                // With the item at y 300, height 40 and scrollOffset 100, the target is 240 when
                // setting 1603 is false and 340 when it is true.
                int target = menu.getItemY(menu.indexOfItem(s)) + element.getHeight() - (Registry.isTrue(1603) ? 0 : menu.scrollOffset);
                menu.setScrollOffset(target);
            }
        }
        menu.ready = true;
    }

    /**
     * Only the list selected by pickingRecipients is replaced, and the old vector goes back to the
     * pool, so callers holding it must not keep using it.
     */
    public static void flushPending() {
        if (pickingRecipients) {
            if (pendingList != null)
                releaseVector(pendingList);
            pendingList = acquireVector();
            return;
        }
        if (doneList != null)
            releaseVector(doneList);
        doneList = acquireVector();
    }

    /**
     * Null until resetState has created the lists.
     */
    public static Vector getActiveList() {
        if (pickingRecipients)
            return pendingList;
        return doneList;
    }

    public static boolean takeDirtyFlag() {
        // Reading clears the flag, so each change is reported once.
        boolean dirty = listChanged;
        listChanged = false;
        return dirty;
    }

    /**
     * Adds the key when absent and removes it when present, in whichever list pickingRecipients selects. Empty
     * keys are ignored.
     */
    private static final void toggleEntry(String key) {
        if (!Lists.hasText(key))
            return;
        // The list is null if resetState never ran.
        Vector list = pickingRecipients ? pendingList : doneList;
        if (-1 == list.indexOf(key)) {
            list.addElement(key);
            return;
        }
        list.removeElement(key);
    }

    /**
     * The first type-15 element decides: a non-zero code from it is returned at once. Otherwise
     * the code is derived from the focused row's position and key.
     */
    public static final int loadFocusedRow(ScrollMenu menu) {
        // Only the first type-15 element is examined, because the loop breaks after it; with none,
        // or a zero code, the focused row's index and text go to TileLoader.loadPage.
        Enumeration enumeration = menu.items.elements();
        while (enumeration.hasMoreElements()) {
            RichElement element;
            if ((element = (RichElement) enumeration.nextElement()).kind != 15)
                continue;
            int code;
            if ((code = TileLoader.switchUrl((String) ((Object[]) element.data)[0])) != 0)
                return code;
            break;
        }
        return TileLoader.loadPage(menu.items.indexOf(menu.getFocusedItem()), menu.getFocusedItem().text);
    }

    private static void addChoiceItems(ScrollMenu menu, Object list) {
        int size = ((Vector) list).size();
        for (int i = 0; i < size; i++) {
            Object item;
            // Title and key are read by the names in strings 268454 and 328455; the choice is
            // pre-selected when the key is already in the active list.
            String title = TileLoader.internString(Painter.lookup(item = Painter.member(list, i), Registry.getString(268454)));
            String key = TileLoader.internString(Painter.lookup(item, Registry.getString(328455)));
            RichElement element;
            (element = RichElement.createChoice(title, key, (pickingRecipients ? pendingList : doneList).indexOf(key) != -1)).text = key;
            menu.addItem(element);
        }
    }

    public static void addItemEntry(RichElement element) {
        toggleEntry(element.text);
    }

    /**
     * Slot 1533 decides whether finishSend submits (value 54), and slot 1534 picks which kind of
     * submit it makes.
     */
    public static final void setCounters(int i, int j) {
        Registry.setInt(1533, i);
        Registry.setInt(1534, j);
    }

    /**
     * wholeMessage is set when the entry exists, slot 1533 is not 54 and the entry has flag 1; the
     * lookup result is then ignored so a frame is always sent.
     */
    public static final void init() {
        // Clears the result slots 1409 to 1411 and 1267 and resets 1412 to the app name, so
        // finishSend starts from known values.
        Registry.setSlot(1412, Registry.getAppName());
        Registry.clearSlot(1409);
        Registry.clearSlot(1410);
        Registry.clearSlot(1411);
        Registry.clearSlot(1267);
        String s = Registry.getString(1346);
        int boardId = Registry.getInt(1530);
        Board board;
        BoardMessage entry = (board = Registry.getClientSession().findRecordById(boardId)).getLoadedItem(s);
        // Screen 4538 is shown with 48 and 825 before any frame is requested.
        storeResult(48, 825);
        int i1 = Registry.getInt(1533);
        // the whole-message mode (addresses, nick, tags) is for the message view; the compose
        // form's prefill takes the avatar and attachments of getKey (finishSend)
        wholeMessage = false;
        // A stored item with flag 1, outside mode 54, switches to whole-message mode and discards
        // the loaded entry, so a frame is always sent.
        if (null != board.getItem(s) && i1 != 54 && board.getItem(s).hasFlag(1)) {
            entry = null;
            wholeMessage = true;
        }
        // Flag 1537 forces a new frame even when an entry is loaded, and it is cleared so that
        // this happens only once.
        if (entry == null || Registry.isTrue(1537)) {
            Registry.setInt(1537, 0);
            sendFrame(s);
        }
    }

    /**
     * Without a saved request the method goes straight to finishSend. A verified response updates
     * the entry first; an unverified one returns 0 and leaves the state taken.
     */
    public static final int runPending() {
        Object[] state;
        if ((state = Task.takeState()) == null)
            return finishSend();
        Object[] verified;
        if ((verified = HttpRequests.verify(state)) != null) {
            int code;
            // A non-zero code from handleSelectedOs is returned before the entry is touched.
            if ((code = Task.handleSelectedOs(verified)) != 0)
                return code;
            String s = Registry.getString(1346);
            int boardId = Registry.getInt(1530);
            BoardMessage entry = Registry.getClientSession().findRecordById(boardId).getItem(s);
            Object obj = Painter.member(Task.takeAuth(), 2);
            // The same mode flag that chose the request in sendFrame chooses the reader: the whole
            // auth member 2, or only its first member.
            if (wholeMessage)
                entry.readWholeMessage(obj);
            else
                entry.readPrefillFields(Painter.member(obj, 0));
            return finishSend();
        }
        return 0;
    }

    /**
     * Acts only when slot 1533 is 54, and returns the slot's value in every case; each branch of
     * 1534 stores the entry key in its own slot before submitting.
     */
    private static final int finishSend() {
        int j;
        if ((j = Registry.getInt(1533)) == 54) {
            String s = Registry.getString(1346);
            int boardId = Registry.getInt(1530);
            BoardMessage entry;
            String sender = (entry = Registry.getClientSession().findRecordById(boardId).getItem(s)).sender;
            String mapX = entry.mapX;
            String title = entry.rowTitle;
            String imageName = entry.imageName;
            String s4 = Registry.getString(199479);
            String s7 = Registry.getString(199476);
            // Text 826 followed by the escaped image name, shared by cases 0 to 2.
            String s8 = TileLoader.internString(new StringBuffer().append(Registry.getString(826)).append(Lists.escape(imageName)).toString());
            switch (Registry.getInt(1534)) {
                case 0:
                    Registry.setSlot(1411, entry.key);
                    RequestTask.prepareSubmit(sender, null, TileLoader.internString(new StringBuffer().append(s4).append(title).toString()), s8);
                    break;
                case 1:
                    Registry.setSlot(1411, entry.key);
                    RequestTask.prepareSubmit(buildNameString(acquireStringBuffer().append(entry.mapX)), entry.mapY,
                            TileLoader.internString(new StringBuffer().append(s4).append(title).toString()), s8);
                    break;
                case 2:
                    Registry.setSlot(1410, entry.key);
                    Registry.setSlot(1412, entry.avatar);
                    RequestTask.submitWithItems(Registry.getAppName(), TileLoader.internString(new StringBuffer().append(s7).append(title).toString()), s8, entry.imageData);
                    break;
                case 3:
                    Registry.setSlot(1409, entry.key);
                    Registry.setSlot(1412, entry.avatar);
                    RequestTask.submitWithItems(mapX, title, imageName, entry.imageData);
                    break;
                default:
                    break;
            }
        }
        return j;
    }

    /**
     * Builds the request from two string-table variants chosen by wholeMessage, then a common tail
     * whose middle part depends on flag 1536, ending with s; Task.saveState keeps the request for
     * runPending.
     */
    private static final void sendFrame(String s) {
        StringBuffer stringbuffer = wholeMessage ? acquireStringBuffer().append(Registry.getString(2230900)).append(Registry.getString(1051618)).append(Registry.getString(789758)).append(Registry.getString(1379489)).append("&jsb=1&first=1&drafts=&jsv=3") : acquireStringBuffer().append(Registry.getString(2230900)).append(Registry.getString(1051550)).append(Registry.getString(789758)).append(Registry.getString(1903721)).append(Registry.getString(790082)).append(Registry.getString(658751)).append(Registry.getString(593225));
        stringbuffer.append(Registry.getString(1182461)).append(Registry.getString(986609)).append(Registry.isTrue(1536) ? Registry.getString(921257) : Registry.getString(1183415)).append(Registry.getString(264638)).append(s);
        Task.saveState(HttpRequests.build(stringbuffer));
    }

    /**
     * Calling this again drops everything pooled so far; the sizes are 20 byte arrays, 5
     * StringBuffers and 5 Vectors.
     */
    public static final void initPools() {
        BufferPool.bufferPool = new byte[20][];
        BufferPool.stringPool = new StringBuffer[5];
        BufferPool.vectorPool = new Vector[5];
    }

    public static final void releaseBuffer(byte[] buffer) {
        // Only arrays of 9 to 2048 bytes are pooled. Slots stay packed from index 0 because every
        // removal shifts later entries left; when all 20 are full, the entry at 0 is dropped and
        // the new array goes to 19.
        if (buffer != null && buffer.length <= 2048 && buffer.length > 8) {
            byte[][] pool = BufferPool.bufferPool;
            synchronized (pool) {
                int i;
                for (i = 0; i < 20 && pool[i] != null; i++);
                if (i == 20) {
                    System.arraycopy(pool, 1, pool, 0, 19);
                    i--;
                }
                pool[i] = buffer;
            }
        }
    }

    /**
     * Best fit: picks the smallest pooled array of at least size bytes and copies the first size
     * bytes of data into it. The old array is released in exchange. Returns null when size exceeds
     * 2048 or nothing fits, and data is left untouched in that case.
     */
    public static final byte[] acquireBuffer(byte[] data, int size) {
        if (size <= 2048) {
            byte[][] pool = BufferPool.bufferPool;
            synchronized (pool) {
                byte[] best = null;
                int bestLength = Integer.MAX_VALUE;
                int bestIndex = 0;
                for (int j = 0; j < 20; j++) {
                    byte[] candidate;
                    int length;
                    if ((candidate = pool[j]) != null && (length = candidate.length) >= size && length < bestLength) {
                        best = candidate;
                        bestLength = length;
                        bestIndex = j;
                    }
                }
                if (best != null) {
                    System.arraycopy(data, 0, best, 0, size);
                    // Removing the chosen entry shifts the later ones left so the pool stays
                    // packed, and the last slot is then cleared.
                    if (bestIndex != 19)
                        System.arraycopy(pool, bestIndex + 1, pool, bestIndex, 19 - bestIndex);
                    pool[19] = null;
                    // releaseBuffer takes the same lock again, which Java monitors allow; data
                    // goes back to the pool only if its size passes release's rules.
                    releaseBuffer(data);
                    return best;
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Sizes over 2048 bypass the pool. Otherwise the first pooled array that is large enough is
     * taken, so the result may be longer than size. It is cleared before being returned, and
     * removing it shifts the pool left. For example, with pooled lengths 16, 64 and 2048, size 40
     * takes the 64-byte array.
     */
    public static final byte[] newBuffer(int size) {
        if (size > 2048)
            return new byte[size];
        byte[][] pool = BufferPool.bufferPool;
        synchronized (pool) {
            for (int i = 0; i < 20; i++) {
                byte[] candidate;
                if ((candidate = pool[i]) != null && candidate.length >= size) {
                    Lists.clear(candidate);
                    System.arraycopy(pool, i + 1, pool, i, 19 - i);
                    pool[19] = null;
                    return candidate;
                }
            }
            return new byte[size];
        }
    }

    /**
     * The vector is emptied before it is pooled; when all 5 slots are taken it is simply dropped.
     * In both cases the caller must not use it afterwards.
     */
    public static final void releaseVector(Vector vector) {
        if (vector != null) {
            vector.removeAllElements();
            Lists.sortVector(vector);
            Vector[] pool = BufferPool.vectorPool;
            synchronized (pool) {
                for (int i = 0; i < 5; i++) {
                    if (pool[i] == null) {
                        pool[i] = vector;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Takes the first pooled vector and shifts the rest left; an empty pool yields a new Vector.
     */
    public static final Vector acquireVector() {
        Vector[] pool = BufferPool.vectorPool;
        synchronized (pool) {
            for (int i = 0; i < 5; i++) {
                Vector vector;
                if ((vector = pool[i]) != null) {
                    System.arraycopy(pool, i + 1, pool, i, 4 - i);
                    pool[4] = null;
                    return vector;
                }
            }
        }
        return new Vector();
    }

    /**
     * With returnToPool false, the buffer is cleared but not pooled. This is the path for a buffer
     * that was borrowed from the pool without being removed from it.
     */
    public static final String finishString(StringBuffer stringbuffer, boolean returnToPool) {
        if (returnToPool)
            return buildNameString(stringbuffer);
        String s = stringbuffer.toString().intern();
        stringbuffer.setLength(0);
        return s;
    }

    /**
     * Returns the interned text and clears the buffer, which then goes into the first free pool
     * slot even if it never came from the pool; the caller must not reuse it.
     */
    public static final String buildNameString(StringBuffer stringbuffer) {
        String s = stringbuffer.toString().intern();
        stringbuffer.setLength(0);
        StringBuffer[] pool = BufferPool.stringPool;
        synchronized (pool) {
            for (int j = 0; j < 5; j++) {
                if (pool[j] == null) {
                    pool[j] = stringbuffer;
                    break;
                }
            }
            return s;
        }
    }

    public static final StringBuffer stringBufferFor(int i) {
        String s = Registry.getString(i);
        return acquireStringBuffer().append(s);
    }

    /**
     * Pooled buffers are cleared when returned through buildNameString or finishString, so the
     * result normally starts empty.
     */
    public static final StringBuffer acquireStringBuffer() {
        StringBuffer[] pool = BufferPool.stringPool;
        synchronized (pool) {
            int i = 0;
            do {
                StringBuffer stringbuffer;
                if ((stringbuffer = pool[i]) != null) {
                    System.arraycopy(pool, i + 1, pool, i, 4 - i);
                    pool[4] = null;
                    return stringbuffer;
                }
            } while (++i != 5);
        }
        return new StringBuffer();
    }

    public static final String readUtf8(byte[] data, int i) {
        // The length is a big-endian unsigned 16-bit prefix at i; bytes 0x01 0x02 give 258, so
        // bytes i+2 to i+259 are decoded.
        return BufferPool.decodeUtf8(data, i + 2, i + 2 + ((data[i] & 0xff) << 8) + (data[i + 1] & 0xff));
    }

    /**
     * The first pooled buffer is borrowed without being taken out and is used while the pool lock
     * is held; finishString then clears it and leaves it in place. With no pooled buffer a new one
     * is used and offered to the pool afterwards.
     */
    public static final String decodeUtf8(byte[] data, int start, int end) {
        StringBuffer[] pool = BufferPool.stringPool;
        synchronized (pool) {
            int l = 0;
            do {
                StringBuffer stringbuffer;
                if ((stringbuffer = pool[l]) != null)
                    return decodeUtf8Into(data, stringbuffer, start, end, false);
            } while (++l != 5);
        }
        return decodeUtf8Into(data, new StringBuffer(), start, end, true);
    }

    /**
     * Decodes 1-, 2- and 3-byte UTF-8 sequences only. A lead byte below 0xE0 is treated as a
     * 2-byte sequence. Continuation bytes are read without range checks, so a truncated sequence
     * at end reads past it.
     */
    private static final String decodeUtf8Into(byte[] data, StringBuffer stringbuffer, int i, int end, boolean returnToPool) {
        for (; i < end; i++) {
            int lead;
            if (((lead = data[i] & 0xff) & 0x80) == 0) {
                stringbuffer.append((char) lead);
                continue;
            }
            int second = data[++i] & 0xff;
            char c;
            if (lead < 224) {
                // For example, 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9.
                c = (char) ((lead & 0x1f) << 6 | second & 0x3f);
            } else {
                int third = data[++i];
                c = (char) ((lead & 0xf) << 12 | (second & 0x3f) << 6 | third & 0x3f);
            }
            stringbuffer.append(c);
        }

        return finishString(stringbuffer, returnToPool);
    }

    private static final String appendLongChars(long value, StringBuffer stringbuffer, boolean returnToPool) {
        // Emits the lowest byte first as a char and stops at the first all-zero remainder, so
        // 0x4241 gives "AB" and 0 gives an empty string.
        for (; value != 0L; value >>>= 8)
            stringbuffer.append((char) (int) (value & 255L));

        return finishString(stringbuffer, returnToPool);
    }

    /**
     * Uses the same borrow-in-place pattern as decodeUtf8.
     */
    public static final String buildLongName(long value) {
        StringBuffer[] pool = BufferPool.stringPool;
        synchronized (pool) {
            int i = 0;
            do {
                StringBuffer stringbuffer;
                if ((stringbuffer = pool[i]) != null)
                    return appendLongChars(value, stringbuffer, false);
            } while (++i != 5);
        }
        return appendLongChars(value, new StringBuffer(), true);
    }

    public static final PacketBuffer newPacket() {
        return new PacketBuffer();
    }

    public static final PacketBuffer newPacketWith(int i) {
        return new PacketBuffer().appendVarInt(i);
    }

    public static final void resetHashes() {
        // Slot 429 starts as bytes and is replaced here by ints. The first 8 ints seed the chain
        // in initDigestState, and those from index 8 on are the round constants read by
        // compressBlocks, so this must run before any digest.
        Registry.setSlot(429, Lists.toIntArray(Registry.getBytes(429)));
    }

    private static final int[] getHashState() {
        return (int[]) Registry.getSlot(429);
    }

    private static final int readWordBE(byte[] data, int i) {
        // The top byte needs no mask, because the shift pushes its sign bits out of the int.
        return data[i] << 24 | (data[i + 1] & 0xff) << 16 | (data[i + 2] & 0xff) << 8 | data[i + 3] & 0xff;
    }

    private static final void expandWords(int[] words, int i) {
        // Fills message-schedule word i from words i-2, i-7, i-15 and i-16, so the 16 input words
        // must be loaded first.
        words[i] = BufferPool.sigma1(words[i - 2]) + words[i - 7] + BufferPool
                .sigma0(words[i - 15]) + words[i - 16];
    }

    private static final int choose(int x, int y, int z) {
        return x & y ^ ~x & z;
    }

    private static final int majority(int x, int y, int z) {
        return x & y ^ x & z ^ y & z;
    }

    private static final int rotr(int x, int i) {
        return x >>> i | x << 32 - i;
    }

    private static final int bigSigma0(int x) {
        return BufferPool.rotr(x, 2) ^ BufferPool.rotr(x, 13) ^ BufferPool
                .rotr(x, 22);
    }

    private static final int bigSigma1(int x) {
        return BufferPool.rotr(x, 6) ^ BufferPool.rotr(x, 11) ^ BufferPool
                .rotr(x, 25);
    }

    private static final int sigma0(int x) {
        return BufferPool.rotr(x, 7) ^ BufferPool.rotr(x, 18) ^ x >>> 3;
    }

    private static final int sigma1(int x) {
        return BufferPool.rotr(x, 17) ^ BufferPool.rotr(x, 19) ^ x >>> 10;
    }

    private static final void writeWordBE(int value, byte[] out, int offset) {
        out[offset] = (byte) (value >> 24);
        out[offset + 1] = (byte) (value >>> 16);
        out[offset + 2] = (byte) (value >>> 8);
        out[offset + 3] = (byte) value;
    }

    private static final Object[] newDigestState() {
        // words[0..7] are the chain, words[8] counts bytes already compressed and words[9] counts
        // bytes waiting in the buffer. The 128-byte buffer leaves room for two padding blocks.
        return Lists.pair(new int[10], newBuffer(128));
    }

    private static final byte[] digestOnce(byte[] data, int length) {
        return finishDigest(updateDigest(initDigestState(), data, length));
    }

    private static final Object[] initDigestState() {
        Object[] state;
        int[] words = (int[]) (state = BufferPool.newDigestState())[0];
        int[] initial = BufferPool.getHashState();
        int i = 8;
        while (--i >= 0)
            words[i] = initial[i];
        return state;
    }

    /**
     * Buffers input until 64 bytes are present, then compresses the filled buffer and every whole
     * block taken straight from the input. For example, with 10 bytes pending and length = 100, 54
     * bytes fill the buffer, 46 remain, no whole block follows, 46 bytes are kept as the new tail,
     * and the compressed count grows by 64.
     */
    private static final Object[] updateDigest(Object[] state, byte[] data, int length) {
        int[] words = (int[]) state[0];
        byte[] buffer = (byte[]) state[1];
        int pending = words[9];
        int fill;
        System.arraycopy(data, 0, buffer, pending, fill = Lists.min(length, 64 - pending));
        if (pending + length < 64) {
            words[9] = pending + length;
        } else {
            BufferPool.compressBlocks(state, buffer, 0, 1);
            int rest;
            int blocks;
            BufferPool.compressBlocks(state, data, fill, blocks = (rest = length - fill) >> 6);
            int tail;
            System.arraycopy(data, fill + (blocks << 6), buffer, 0, tail = rest & 0x3f);
            words[9] = tail;
            // Because + binds tighter than <<, this adds (blocks + 1) * 64: the filled buffer plus
            // the whole blocks taken from data.
            words[8] += blocks + 1 << 6;
        }
        return state;
    }

    private static final byte[] finishDigest(Object[] state) {
        int[] words;
        int pending;
        // More than 55 pending bytes leave no room for the 0x80 marker and the length field in one
        // block, so two are used. For example, 60 pending gives end 128, the marker at 60 and the
        // length at bytes 124..127.
        int blocks = 55 < ((pending = (words = (int[]) state[0])[9]) & 0x3f) ? 2 : 1;
        // Precedence makes this (compressed + pending) * 8, the message length in bits; only this
        // 32-bit value is written, and the four bytes before it stay zero.
        int bits = words[8] + pending << 3;
        byte[] buffer = (byte[]) state[1];
        int end;
        int k = end = blocks << 6;
        while (--k >= pending)
            buffer[k] = 0;

        buffer[pending] = -128;
        BufferPool.writeWordBE(bits, buffer, end - 4);
        BufferPool.compressBlocks(state, buffer, 0, blocks);
        byte[] result = new byte[32];
        int l = 8;
        while (--l >= 0)
            BufferPool.writeWordBE(words[l], result, l << 2);

        // The buffer goes back to the pool, so the state cannot be updated or finished again.
        releaseBuffer(buffer);
        return result;
    }

    /**
     * Runs 64 rounds per 64-byte block and adds the result back into the chain. The round
     * constants begin at index 8 of the hash table, after the 8 initial chain values.
     */
    private static final void compressBlocks(Object[] state, byte[] data, int offset, int count) {
        int[] chain = (int[]) state[0];
        int[] schedule = new int[64];
        int[] work = new int[8];
        int[] constants = BufferPool.getHashState();
        for (int block = 0; block < count; block++) {
            int t = 0;
            do {
                schedule[t] = BufferPool.readWordBE(data, offset + (block << 6) + (t << 2));
            } while (++t < 16);
            do {
                BufferPool.expandWords(schedule, t);
            } while (++t < 64);
            int j = 8;
            while (--j >= 0)
                work[j] = chain[j];
            int r = 0;
            do {
                int t1 = work[7] + BufferPool.bigSigma1(work[4]) + BufferPool
                        .choose(work[4], work[5], work[6]) + constants[r + 8] + schedule[r];
                int t2 = BufferPool.bigSigma0(work[0]) + BufferPool
                        .majority(work[0], work[1], work[2]);
                work[7] = work[6];
                work[6] = work[5];
                work[5] = work[4];
                work[4] = work[3] + t1;
                work[3] = work[2];
                work[2] = work[1];
                work[1] = work[0];
                work[0] = t1 + t2;
            } while (++r < 64);
            int m = 0;
            do {
                chain[m] += work[m];
            } while (++m < 8);
        }
    }

    private static final Object[] hmacState(byte[] key, int keyLength) {
        byte[] inner = BufferPool.newBuffer(64);
        byte[] outer = BufferPool.newBuffer(64);
        int length;
        // Keys longer than 64 bytes are first hashed to 32 bytes; positions past the key's length
        // get the bare pad bytes 54 and 92, which equal zero key bytes XORed with 0x36 and 0x5c.
        // For example, a 20-byte key fills bytes 20..63 that way.
        if (keyLength != 64) {
            if (keyLength > 64) {
                length = 32;
                key = BufferPool.digestOnce(key, keyLength);
            } else {
                length = keyLength;
            }
            int j = 64;
            while (--j >= length) {
                inner[j] = 54;
                outer[j] = 92;
            }
        } else {
            length = 64;
        }
        int j = length;
        while (--j >= 0) {
            inner[j] = (byte) (key[j] ^ 0x36);
            outer[j] = (byte) (key[j] ^ 0x5c);
        }
        // Each padded block is compressed into its own state at once, so the pad arrays can go
        // straight back to the pool.
        Object[] innerState = BufferPool.updateDigest(BufferPool.initDigestState(), inner, 64);
        releaseBuffer(inner);
        Object[] outerState = BufferPool.updateDigest(BufferPool.initDigestState(), outer, 64);
        releaseBuffer(outer);
        return Lists.pair(innerState, outerState);
    }

    /**
     * Only the inner state receives message data; the outer state waits for finishHmac.
     */
    private static final Object[] feedDigest(Object[] state, byte[] data, int length) {
        BufferPool.updateDigest((Object[]) state[0], data, length);
        return state;
    }

    private static final byte[] finishHmac(Object[] state) {
        // The outer state absorbs the 32-byte inner digest and is then finished, giving the
        // 32-byte HMAC.
        return BufferPool.finishDigest(BufferPool.updateDigest((Object[]) state[1],
                BufferPool.finishDigest((Object[]) state[0]), 32));
    }

    public static final byte[] hmac(byte[] key, int keySize, byte[] data, int len) {
        return BufferPool.finishHmac(BufferPool.feedDigest(BufferPool.hmacState(key, keySize), data, len));
    }

    /**
     * The initial digest words come from registry bytes 952. Padding brings the length to 56 bytes
     * mod 64, then the 8-byte little-endian bit count closes it: 10 bytes get 46 padding bytes,
     * while 60 bytes get 60 to reach 120. The result reuses the bits array from newBuffer(16), so
     * it may be a longer pooled array whose first 16 bytes hold the digest.
     */
    public static final byte[] md5(byte[] data, int length) {
        int[] block;
        int[] digest;
        int[] count;
        byte[] buf;
        BufferPool.md5Update(data, length, block = new int[16], digest = Lists.toIntArray(Registry.getBytes(952)), count = new int[2], buf = BufferPool.newBuffer(64));
        byte[] bits = BufferPool.md5Words(BufferPool.newBuffer(16), count, 8);
        byte[] padding;
        (padding = BufferPool.newBuffer(64))[0] = -128;
        int used;
        BufferPool.md5Update(padding, (used = count[0] >>> 3 & 0x3f) < 56 ? 56 - used : 120 - used, block, digest, count, buf);
        BufferPool.md5Update(bits, 8, block, digest, count, buf);
        releaseBuffer(padding);
        releaseBuffer(buf);
        return BufferPool.md5Words(bits, digest, 16);
    }

    /**
     * m already includes the running word, message word and constant; each helper applies its
     * round function, rotates left by shift and adds b.
     */
    private static final int md5F(int b, int c, int d, int shift, int m) {
        int tmp = (~b & d | b & c) + m;
        return (tmp << shift | tmp >>> 32 - shift) + b;
    }

    private static final int md5G(int b, int c, int d, int shift, int m) {
        int tmp = (~d & c | b & d) + m;
        return (tmp << shift | tmp >>> 32 - shift) + b;
    }

    private static final int md5H(int b, int c, int d, int shift, int m) {
        int tmp = (b ^ c ^ d) + m;
        return (tmp << shift | tmp >>> 32 - shift) + b;
    }

    private static final int md5I(int b, int c, int d, int shift, int m) {
        int tmp = ((~d | b) ^ c) + m;
        return (tmp << shift | tmp >>> 32 - shift) + b;
    }

    /**
     * count[0] and count[1] hold the running bit length as a 64-bit value, low word first. The
     * carry is detected by the unsigned wraparound of the low word. Whole 64-byte chunks go
     * through a scratch buffer, and any remainder stays in buf at offset index.
     */
    private static final void md5Update(byte[] data, int length, int[] block, int[] digest, int[] count,
                                        byte[] buf) {
        // index is the number of bytes already buffered in the current 64-byte block, taken from
        // the bit count.
        int index = count[0] >>> 3 & 0x3f;
        // If the low word wraps around, its new value is smaller than the amount added, which
        // signals a carry into count[1]; the next line adds the high bits of the length that the
        // shift pushed out.
        if ((count[0] += length << 3) < length << 3)
            count[1]++;
        count[1] += length >>> 29;
        int position;
        // When this data completes the buffered block, the block is processed, every further whole
        // 64-byte chunk is processed through a pooled scratch array, and the remainder starts the
        // new block at offset 0.
        if (length >= (position = 64 - index)) {
            System.arraycopy(data, 0, buf, index, position);
            BufferPool.md5Block(buf, block, digest);
            byte[] chunk = BufferPool.newBuffer(64);
            for (; position + 63 < length; position += 64) {
                System.arraycopy(data, position, chunk, 0, 64);
                BufferPool.md5Block(chunk, block, digest);
            }

            releaseBuffer(chunk);
            index = 0;
        } else {
            position = 0;
        }
        System.arraycopy(data, position, buf, index, length - position);
    }

    private static final void md5Block(byte buf[], int block[], int digest[]) {
        // Loads 16 little-endian words; the top byte needs no mask, because shifting by 24 removes
        // its sign extension.
        int j = 0;
        int k = -1;
        do {
            k++;
            int word = buf[k] & 0xff;
            k++;
            word |= (buf[k] & 0xff) << 8;
            k++;
            word |= (buf[k] & 0xff) << 16;
            k++;
            block[j] = word | buf[k] << 24;
        } while (++j < 16);

        int a = digest[0];
        int b = digest[1];
        int c = digest[2];
        int d = digest[3];
        a = md5F(b, c, d, 7, a + block[0] - 680876936);
        d = md5F(a, b, c, 12, d + block[1] - 389564586);
        c = md5F(d, a, b, 17, c + block[2] + 606105819);
        b = md5F(c, d, a, 22, b + block[3] - 1044525330);
        a = md5F(b, c, d, 7, a + block[4] - 176418897);
        d = md5F(a, b, c, 12, d + block[5] + 1200080426);
        c = md5F(d, a, b, 17, c + block[6] - 1473231341);
        b = md5F(c, d, a, 22, b + block[7] - 45705983);
        a = md5F(b, c, d, 7, a + block[8] + 1770035416);
        d = md5F(a, b, c, 12, d + block[9] - 1958414417);
        c = md5F(d, a, b, 17, c + block[10] - 42063);
        b = md5F(c, d, a, 22, b + block[11] - 1990404162);
        a = md5F(b, c, d, 7, a + block[12] + 1804603682);
        d = md5F(a, b, c, 12, d + block[13] - 40341101);
        c = md5F(d, a, b, 17, c + block[14] - 1502002290);
        b = md5F(c, d, a, 22, b + block[15] + 1236535329);
        a = md5G(b, c, d, 5, a + block[1] - 165796510);
        d = md5G(a, b, c, 9, d + block[6] - 1069501632);
        c = md5G(d, a, b, 14, c + block[11] + 643717713);
        b = md5G(c, d, a, 20, b + block[0] - 373897302);
        a = md5G(b, c, d, 5, a + block[5] - 701558691);
        d = md5G(a, b, c, 9, d + block[10] + 38016083);
        c = md5G(d, a, b, 14, c + block[15] - 660478335);
        b = md5G(c, d, a, 20, b + block[4] - 405537848);
        a = md5G(b, c, d, 5, a + block[9] + 568446438);
        d = md5G(a, b, c, 9, d + block[14] - 1019803690);
        c = md5G(d, a, b, 14, c + block[3] - 187363961);
        b = md5G(c, d, a, 20, b + block[8] + 1163531501);
        a = md5G(b, c, d, 5, a + block[13] - 1444681467);
        d = md5G(a, b, c, 9, d + block[2] - 51403784);
        c = md5G(d, a, b, 14, c + block[7] + 1735328473);
        b = md5G(c, d, a, 20, b + block[12] - 1926607734);
        a = md5H(b, c, d, 4, a + block[5] - 378558);
        d = md5H(a, b, c, 11, d + block[8] - 2022574463);
        c = md5H(d, a, b, 16, c + block[11] + 1839030562);
        b = md5H(c, d, a, 23, b + block[14] - 35309556);
        a = md5H(b, c, d, 4, a + block[1] - 1530992060);
        d = md5H(a, b, c, 11, d + block[4] + 1272893353);
        c = md5H(d, a, b, 16, c + block[7] - 155497632);
        b = md5H(c, d, a, 23, b + block[10] - 1094730640);
        a = md5H(b, c, d, 4, a + block[13] + 681279174);
        d = md5H(a, b, c, 11, d + block[0] - 358537222);
        c = md5H(d, a, b, 16, c + block[3] - 722521979);
        b = md5H(c, d, a, 23, b + block[6] + 76029189);
        a = md5H(b, c, d, 4, a + block[9] - 640364487);
        d = md5H(a, b, c, 11, d + block[12] - 421815835);
        c = md5H(d, a, b, 16, c + block[15] + 530742520);
        b = md5H(c, d, a, 23, b + block[2] - 995338651);
        a = md5I(b, c, d, 6, a + block[0] - 198630844);
        d = md5I(a, b, c, 10, d + block[7] + 1126891415);
        c = md5I(d, a, b, 15, c + block[14] - 1416354905);
        b = md5I(c, d, a, 21, b + block[5] - 57434055);
        a = md5I(b, c, d, 6, a + block[12] + 1700485571);
        d = md5I(a, b, c, 10, d + block[3] - 1894986606);
        c = md5I(d, a, b, 15, c + block[10] - 1051523);
        b = md5I(c, d, a, 21, b + block[1] - 2054922799);
        a = md5I(b, c, d, 6, a + block[8] + 1873313359);
        d = md5I(a, b, c, 10, d + block[15] - 30611744);
        c = md5I(d, a, b, 15, c + block[6] - 1560198380);
        b = md5I(c, d, a, 21, b + block[13] + 1309151649);
        a = md5I(b, c, d, 6, a + block[4] - 145523070);
        d = md5I(a, b, c, 10, d + block[11] - 1120210379);
        c = md5I(d, a, b, 15, c + block[2] + 718787259);
        b = md5I(c, d, a, 21, b + block[9] - 343485551);
        digest[0] += a;
        digest[1] += b;
        digest[2] += c;
        digest[3] += d;
    }

    /**
     * Writes length bytes little-endian from the int words. length must be a multiple of 4.
     */
    private static final byte[] md5Words(byte out[], int words[], int length) {
        // Used for both the 8-byte bit count and the 16-byte digest; out must hold at least length
        // bytes.
        int j = 0;
        int k = 0;
        do {
            int word;
            out[k++] = (byte) (word = words[j++]);
            out[k++] = (byte) (word >>> 8);
            out[k++] = (byte) (word >>> 16);
            out[k++] = (byte) (word >> 24);
        } while (k < length);
        return out;
    }
}
