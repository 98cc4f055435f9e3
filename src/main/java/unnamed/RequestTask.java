/*
 * Runs one request over a connection as a polled state machine, and also keeps the static state of
 * a compose form that edits recipient, copy, subject and text fields. A task registers itself with
 * Task when it is built. Its polls then open the connection (state 1), move buffered bytes both
 * ways (state 2), do a last flush and close (state 3), and finally unregister (0, -1 or any other
 * value). A failure while opening or flushing sets state -1, keeps the throwable and closes the
 * handle; getState and receive then rethrow it. The static methods copy the current screen's rows
 * into Registry slots 1350, 1353, 1351, 1352, 1407 and 1408, rebuild the form with applyAll, and
 * set the changed flag that checkStatus reports.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

public final class RequestTask implements Pollable
{
    /**
     * Bytes read from the connection, held until receive moves them out.
     */
    private PacketBuffer inbound;
    /**
     * Bytes queued by send and written to the connection on each poll in state 2 or 3.
     */
    private PacketBuffer outbound;
    /**
     * Throwable from the latest failed open or flush. Once set, getState and receive rethrow it
     * and send refuses new data.
     */
    private Throwable failure;
    /**
     * Read by poll: 1 means open pending, 2 means transfer, 3 means final flush then close, and
     * any other value means finished.
     */
    public int state;
    /**
     * Handle from TileLoader.openConnection, passed to every read, write and close. receive also
     * uses it as its lock.
     */
    private Object[] connectionHandle;
    /**
     * Kept only until the connection opens, then set to null.
     */
    private String url;
    /**
     * True while the picker fills the recipients list (slot 1350); sendPending otherwise fills the
     * copies list (slot 1353).
     */
    private static boolean pickingRecipients;
    private static boolean pickingCopies;
    /**
     * Set by refreshState when any stored form value differs; cleared only by applyAll.
     */
    private static boolean changed;
    /**
     * Rows that applyAll adds as checked entries, each a String[] whose index 6 is the path, 0 the
     * title and 2 the suffix.
     */
    private static Object[] savedItems;
    /**
     * Last recipients and copies text seen by syncStatus, so only edits trigger a recount and
     * rebuild.
     */
    private static String lastRecipients;
    private static String lastCopies;
    
    /**
     * Looks the URL up by its Registry string id.
     */
    public RequestTask(final int urlId) {
        this(Registry.getString(urlId));
    }
    
    /**
     * Only buffers and registration happen here; the connection is opened by the first poll.
     */
    public RequestTask(final String url) {
        this.url = url;
        this.inbound = BufferPool.newPacket();
        this.outbound = BufferPool.newPacket();
        this.state = 1;
        Task.addListener(this);
    }
    
    /**
     * A stored failure is rethrown unchanged through rethrow, so callers see its original type
     * even when it is a checked exception.
     */
    public final int getState() {
        try {
            if (this.failure != null) {
                throw this.failure;
            }
            return this.state;
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    /**
     * Data is only queued here; it reaches the connection on a later poll in state 2 or 3.
     */
    public final void send(final PacketBuffer buffer) {
        if (this.failure != null) {
            throw new RuntimeException();
        }
        this.outbound.appendFromBuffer(buffer);
    }
    
    /**
     * Pending inbound bytes are handed out before any failure is reported, so data read before an
     * error is not lost. With no data and no failure the buffer is left untouched.
     */
    public final void receive(final PacketBuffer buffer) {
        try {
            synchronized (this.connectionHandle) {
                if (this.inbound.size > 0) {
                    this.inbound.moveTo(buffer);
                }
                else if (this.failure != null) {
                    throw this.failure;
                }
            }
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    public final void poll() {
        switch (this.state) {
            case 1: {
                // Opening moves the state to 2 only if it is still 1, so a value set by another
                // caller meanwhile is kept.
                this.openConnection();
                break;
            }
            case 2: {
                this.flushInbound();
                this.flushOutbound();
                break;
            }
            case 3: {
                this.flushInbound();
                this.flushOutbound();
                // State 3 does a final flush, then closes and drops to 0. State 0 then unregisters
                // the task on the next poll.
                TileLoader.closeStream(this.connectionHandle);
                this.state = 0;
                break;
            }
            default: {
                Task.removeListener(this);
                break;
            }
        }
    }
    
    /**
     * Builds the address by appending the URL to a fresh packet and taking it as a string, and
     * passes the flag from Registry setting 112.
     */
    private final void openConnection() {
        try {
            this.connectionHandle = TileLoader.openConnection(BufferPool.newPacketWith(594853).appendAsciiRaw(this.url).takeString(), Registry.isTrue(112));
            if (this.state == 1) {
                this.state = 2;
            }
            // The URL is dropped only on success; after a failure it stays set.
            this.url = null;
        }
        catch (Throwable t) {
            // State -1 falls to poll's default case, so the next poll unregisters the task.
            this.state = -1;
            this.failure = t;
            TileLoader.closeStream(this.connectionHandle);
        }
    }
    
    private final void flushInbound() {
        try {
            // The guard also stops flushOutbound after flushInbound has failed in the same poll,
            // because the failure has already set state -1.
            if (this.state >= 2) {
                this.inbound.readFromArray(this.connectionHandle);
            }
        }
        catch (Throwable t) {
            this.state = -1;
            this.failure = t;
            TileLoader.closeStream(this.connectionHandle);
        }
    }
    
    private final void flushOutbound() {
        try {
            if (this.state >= 2) {
                this.outbound.writeToArray(this.connectionHandle);
            }
        }
        catch (Throwable t) {
            this.state = -1;
            this.failure = t;
            TileLoader.closeStream(this.connectionHandle);
        }
    }
    
    /**
     * Joins the failure's text, a newline and string 940. With no failure, StringBuffer.append
     * writes "null".
     */
    public final String getErrorText() {
        return BufferPool.buildNameString(BufferPool.acquireStringBuffer().append(this.failure).append('\n').append(Registry.getString(940)));
    }
    
    /**
     * Subclasses of IOException, ConnectionNotFoundException among them, also count as I/O errors.
     */
    public final boolean isIoError() {
        return this.failure != null && this.failure instanceof IOException;
    }
    
    /**
     * Picks the explanation text by type, in this order: IllegalArgumentException 935,
     * ConnectionNotFoundException 936, other IOException 937, SecurityException 938, anything else
     * 461. ConnectionNotFoundException is a subclass of IOException, so it must be tested first or
     * 936 could never be chosen. With no failure it returns string 939.
     */
    public final String describeFailure() {
        final Throwable failure;
        if ((failure = this.failure) == null) {
            return Registry.getString(939);
        }
        return BufferPool.buildNameString(BufferPool.acquireStringBuffer().append(failure).append(Registry.getString(934)).append(Registry.getString(failure instanceof IllegalArgumentException ? 935 : (failure instanceof ConnectionNotFoundException ? 936 : (failure instanceof IOException ? 937 : (failure instanceof SecurityException ? 938 : 461))))));
    }
    
    /**
     * Saved items are stored after prepareSubmit, because prepareSubmit clears them.
     */
    public static final int submitWithItems(final String recipients, final String subject, final String text, final Object[] savedItems) {
        prepareSubmit(recipients, null, subject, text);
        RequestTask.savedItems = savedItems;
        return 54;
    }
    
    /**
     * Resets the counts in 1549 and 1550, stores recipients, copies and the trimmed subject, then
     * builds the body in 1352 from two header lines, the trimmed text and, unless int 1530 is
     * 500001, string 869. Each header line is string 93 or 95 plus a newline when setting 92 or 94
     * is on, and the app name otherwise.
     */
    public static final int prepareSubmit(final String recipients, final String copies, final String subject, final String text) {
        RequestTask.savedItems = null;
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        Registry.setInt(1550, 0);
        Registry.setInt(1549, 0);
        BufferPool.flushPending();
        Registry.setString(1350, recipients);
        Registry.setString(1353, copies);
        Registry.setString(1351, Lists.trim(subject));
        final String appName = Registry.getAppName();
        final String firstLine = Registry.isTrue(92) ? BufferPool.buildNameString(BufferPool.acquireStringBuffer().append(Registry.getString(93)).append('\n')) : appName;
        final String secondLine = Registry.isTrue(94) ? BufferPool.buildNameString(BufferPool.acquireStringBuffer().append(Registry.getString(95)).append('\n')) : appName;
        final StringBuffer body = BufferPool.acquireStringBuffer().append(firstLine).append(secondLine).append(Lists.trim(text));
        if (Registry.getInt(1530) != 500001) {
            body.append(Registry.getString(869));
        }
        Registry.setBuffer(1352, body);
        return 54;
    }
    
    /**
     * Rebuilds screen 4854 with one checked row per saved item, shows it and tells TileLoader it
     * is ready. It also clears the changed flag and setting 1604.
     */
    public static final void applyAll() {
        RequestTask.changed = false;
        Registry.setBoolean(1604, false);
        final ScrollMenu menu = Screens.create(4854);
        if (RequestTask.savedItems != null) {
            for (int i = 0; i < RequestTask.savedItems.length; ++i) {
                final String[] entry = (String[])RequestTask.savedItems[i];
                addEntry(menu, entry[6], entry[0], entry[2]);
            }
        }
        Screens.show(menu);
        TileLoader.markReady();
    }
    
    /**
     * Acts only when the focused row's rowValue is 193, and returns 193 then and 0 otherwise. The
     * recipients flag is mirrored into BufferPool, and the form is saved through refreshState
     * before returning.
     */
    public static final int checkRole() {
        final RichElement focused = Screens.getFocused();
        if (193 == focused.rowValue) {
            final Vector items = Screens.current().items;
            // Only the first and third items of the menu set the two picking flags. Any other
            // focused item clears both flags.
            if (focused == items.elementAt(0)) {
                RequestTask.pickingRecipients = true;
            }
            else {
                RequestTask.pickingRecipients = false;
            }
            if (focused == items.elementAt(2)) {
                RequestTask.pickingCopies = true;
            }
            else {
                RequestTask.pickingCopies = false;
            }
            BufferPool.pickingRecipients = RequestTask.pickingRecipients;
            refreshState();
            return 193;
        }
        return 0;
    }
    
    /**
     * Returns 12 when nothing has changed since the last applyAll, and 0 otherwise. refreshState
     * only ever sets the flag, so once set it stays set until the form is rebuilt.
     */
    public static final int checkStatus() {
        refreshState();
        if (!RequestTask.changed) {
            return 12;
        }
        return 0;
    }
    
    /**
     * For example, a stored list "a" and picked entries b and c give "a,b,c"; an empty stored list
     * gives "b,c". Afterwards both flags are cleared and the form is rebuilt.
     */
    private static final void sendPending() {
        final Vector picked = BufferPool.getActiveList();
        // The pending entries are appended to whichever list is being picked, 1350 or 1353.
        final String list = Lists.trim(Registry.getString(RequestTask.pickingRecipients ? 1350 : 1353));
        final StringBuffer buffer = BufferPool.acquireStringBuffer().append(list);
        if (buffer.length() > 0 && picked.size() > 0) {
            buffer.append(',');
        }
        final Enumeration elements = picked.elements();
        while (elements.hasMoreElements()) {
            buffer.append(elements.nextElement());
            if (elements.hasMoreElements()) {
                buffer.append(',');
            }
        }
        Registry.setString(RequestTask.pickingRecipients ? 1350 : 1353, BufferPool.buildNameString(buffer));
        RequestTask.pickingRecipients = false;
        RequestTask.pickingCopies = false;
        applyAll();
    }
    
    /**
     * The count is the number of commas plus one, so "a,b,c" stores 3. A list with no commas
     * stores 0.
     */
    private static final void storeCount(final int countSlot, final int listSlot, final String list) {
        final int commas = Lists.countOf(list, ",");
        Registry.setInt(countSlot, (commas == 0) ? commas : (commas + 1));
        Registry.setString(listSlot, list);
    }
    
    /**
     * Rows 1 and 3 of the current screen are taken as the recipients and copies fields, each
     * holding its text at data[0]. When slot 1416 holds a non-blank request, that request moves to
     * RemoteSync.pendingUrl and 1416 is reset to the app name. The method then returns 82 and runs
     * validateList, whose result is discarded.
     */
    public static final int syncStatus() {
        int result = 0;
        final boolean dirty = BufferPool.takeDirtyFlag();
        boolean textChanged = false;
        // The dirty flag is taken, and so consumed, even when nothing is being picked.
        if ((RequestTask.pickingRecipients || RequestTask.pickingCopies) && dirty) {
            sendPending();
        }
        final Vector items = Screens.current().items;
        final String recipients = (String)((Object[])((RichElement)items.elementAt(1)).data)[0];
        final String copies = (String)((Object[])((RichElement)items.elementAt(3)).data)[0];
        if (!TileLoader.sameString(recipients, RequestTask.lastRecipients)) {
            RequestTask.lastRecipients = recipients;
            storeCount(1549, 1350, recipients);
            textChanged = true;
        }
        if (!TileLoader.sameString(copies, RequestTask.lastCopies)) {
            RequestTask.lastCopies = copies;
            storeCount(1550, 1353, copies);
            textChanged = true;
        }
        if (textChanged) {
            BufferPool.flushPending();
            // the rebuilt form keeps the typed subject and text (refreshState) and the focused row
            int focus = Screens.current().cursorIndex;
            refreshState();
            applyAll();
            Screens.current().cursorIndex = focus;
        }
        final String request = Registry.getString(1416);
        if (Lists.isNotBlank(request)) {
            Registry.setString(1416, Registry.getAppName());
            RemoteSync.pendingUrl = request;
            result = 82;
            validateList();
        }
        else {
            result = 0;
        }
        return result;
    }
    
    /**
     * Splits slot 1350 on ';', ',' and spaces and keeps the non-empty tokens, so "a; b,,c" gives
     * a, b and c. It returns error 868 when no token remains, and 0 otherwise.
     */
    public static final int validateList() {
        refreshState();
        final Vector names = BufferPool.acquireVector();
        final StringBuffer name = BufferPool.acquireStringBuffer();
        final String list = Lists.trim(Registry.getString(1350));
        // The loop runs one step past the end and treats that position as ';', so the last name is
        // flushed too.
        for (int length = list.length(), i = 0; i <= length; ++i) {
            final char c;
            if ((c = ((i == length) ? ';' : list.charAt(i))) != ';' && c != ',' && c != ' ') {
                name.append(c);
            }
            else {
                final String token;
                if (!TileLoader.isEmpty(token = TileLoader.takeString(name))) {
                    names.addElement(token);
                }
            }
        }
        if (Lists.size(names) == 0) {
            return AppCommands.error(868);
        }
        return 0;
    }
    
    /**
     * A row whose text equals the item's data[1] path is checked if it exists among the active
     * rows; otherwise a new checked row for that path is added.
     */
    public static void ensureSelected(final ScrollMenu menu, final Object item) {
        final String path = (String)((Object[])((RichElement)item).data)[1];
        if (!markMatching(collectActive(menu), path)) {
            addEntry(menu, path, null, Registry.getAppName());
        }
    }
    
    /**
     * Keeps the elements whose data is Boolean true, which are the checked rows.
     */
    private static Vector selectEnabled(final Vector items) {
        final Vector enabled = new Vector<RichElement>(items.size());
        final Enumeration<RichElement> elements = items.elements();
        while (elements.hasMoreElements()) {
            final RichElement element;
            final Object data;
            if ((data = (element = elements.nextElement()).data) instanceof Boolean && (boolean)data) {
                enabled.addElement(element);
            }
        }
        return enabled;
    }
    
    /**
     * Walks backwards, so the result holds the kind-2 rows with data in reverse menu order. The
     * forwarded list built in refreshState is therefore reversed too.
     */
    private static Vector collectActive(final ScrollMenu menu) {
        final Vector active = BufferPool.acquireVector();
        final Vector items = menu.items;
        int i = items.size();
        while (--i >= 0) {
            final RichElement element;
            if ((element = (RichElement)items.elementAt(i)).data != null && 2 == element.kind) {
                active.addElement(element);
            }
        }
        return active;
    }
    
    /**
     * Only the first row whose text matches is checked.
     */
    private static boolean markMatching(final Vector items, final String path) {
        final Enumeration<RichElement> elements = items.elements();
        while (elements.hasMoreElements()) {
            final RichElement element;
            if (TileLoader.sameString((element = elements.nextElement()).text, path)) {
                element.setData(new Boolean(true));
                return true;
            }
        }
        return false;
    }
    
    /**
     * The row label is the title, a space, and then the suffix, or the app name when the suffix is
     * null. The path is stored as the row text so that markMatching and refreshState can find it.
     */
    private static void addEntry(final ScrollMenu menu, final String path, final String explicitTitle, final Object suffix) {
        int lastIndex = (explicitTitle != null) ? 0 : path.lastIndexOf(47);
        if (lastIndex == -1) {
            lastIndex = 0;
        }
        // Without an explicit title, the part of the path from its last '/' is shown.
        final String title = (explicitTitle != null) ? explicitTitle : TileLoader.tailIntern(path, lastIndex);
        final RichElement rich = RichElement.createCheck(BufferPool.buildNameString(BufferPool.acquireStringBuffer().append(title).append(' ').append((suffix != null) ? suffix.toString() : Registry.getAppName())), true);
        rich.text = path;
        menu.addItem(rich);
    }
    
    /**
     * Reads the kind-15 rows in screen order into recipients, copies, subject and text. A row with
     * null data[0] still takes its position and leaves that field null, and a fifth such row would
     * overflow the array. Checked rows whose text starts with "/" are quoted and joined with
     * spaces into 1407; the others are joined with commas into 1408.
     */
    private static void refreshState() {
        final String[] fields = new String[4];
        int n = 0;
        final ScrollMenu menu = Screens.current();
        final Enumeration<RichElement> elements = menu.items.elements();
        while (elements.hasMoreElements()) {
            final RichElement element;
            if ((element = elements.nextElement()).kind == 15) {
                final Object[] data = (Object[])element.data;
                if (null != data[0]) {
                    fields[n] = TileLoader.internString((String)data[0]);
                }
                ++n;
            }
        }
        final StringBuffer paths = BufferPool.acquireStringBuffer();
        final StringBuffer forwarded = BufferPool.acquireStringBuffer();
        final Enumeration<RichElement> enabled = selectEnabled(collectActive(menu)).elements();
        while (enabled.hasMoreElements()) {
            final String value;
            if ((value = enabled.nextElement().text).startsWith("/")) {
                paths.append(Encoder.quote(value)).append(' ');
            }
            else {
                if (forwarded.length() != 0) {
                    forwarded.append(',');
                }
                forwarded.append(value);
            }
        }
        // Any difference sets the changed flag. The flag is never cleared here, and the new values
        // are stored whether or not anything differs.
        if (!isUnchanged(1350, fields[0]) || !isUnchanged(1353, fields[1]) || !isUnchanged(1351, fields[2]) || !isUnchanged(1352, fields[3]) || !isUnchanged(1408, TileLoader.internString(forwarded.toString())) || !isUnchanged(1407, TileLoader.internString(paths.toString()))) {
            RequestTask.changed = true;
        }
        Registry.setString(1350, fields[0]);
        Registry.setString(1353, fields[1]);
        Registry.setString(1351, fields[2]);
        Registry.setString(1352, fields[3]);
        Registry.setString(1408, BufferPool.buildNameString(forwarded));
        Registry.setString(1407, BufferPool.buildNameString(paths));
    }
    
    /**
     * Two blank values count as equal, so a change between null and empty does not set the changed
     * flag.
     */
    private static final boolean isUnchanged(final int slot, final String value) {
        final String stored = Registry.getString(slot);
        return (!Lists.isNotBlank(value) && !Lists.isNotBlank(stored)) || TileLoader.sameString(stored, value);
    }
    
    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        // Because T is inferred as RuntimeException at call sites, checked throwables pass without
        // being declared. The RuntimeException return type lets callers write "throw rethrow(t)"
        // so the compiler sees the path end.
        throw (T)t;
    }
}
