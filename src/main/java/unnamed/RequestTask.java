package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

public final class RequestTask implements Pollable
{
    private PacketBuffer inbound;
    private PacketBuffer outbound;
    private Throwable failure;
    public int state;
    private Object[] pendingItems;
    private String url;
    private static boolean roleFirst;
    private static boolean roleSecond;
    private static boolean changed;
    private static Object[] savedItems;
    private static String lastFirst;
    private static String lastSecond;
    
    public RequestTask(final int n) {
        this(Registry.getString(n));
    }
    
    public RequestTask(final String url) {
        this.url = url;
        this.inbound = BufferPool.newPacket();
        this.outbound = BufferPool.newPacket();
        this.state = 1;
        Task.addListener(this);
    }
    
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
    
    public final void send(final PacketBuffer buffer) {
        if (this.failure != null) {
            throw new RuntimeException();
        }
        this.outbound.appendFromBuffer(buffer);
    }
    
    public final void receive(final PacketBuffer buffer) {
        try {
            // This locks on the connection items, so it throws if no connection was ever opened.
            synchronized (this.pendingItems) {
                // Buffered data is delivered before a failure is reported, so the bytes that
                // arrived before an error are still read.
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
                TileLoader.closeStream(this.pendingItems);
                this.state = 0;
                break;
            }
            default: {
                Task.removeListener(this);
                break;
            }
        }
    }
    
    private final void openConnection() {
        try {
            this.pendingItems = TileLoader.openConnection(BufferPool.newPacketWith(594853).appendAsciiRaw(this.url).takeString(), Registry.isTrue(112));
            // Moving to 2 only from 1 keeps a state that was changed while the connection was
            // opening.
            if (this.state == 1) {
                this.state = 2;
            }
            // The URL is cleared once the connection is open.
            this.url = null;
        }
        catch (Throwable t) {
            // Any failure sets state -1 and keeps the cause, which getState, send and receive then
            // rethrow.
            this.state = -1;
            this.failure = t;
            TileLoader.closeStream(this.pendingItems);
        }
    }
    
    private final void flushInbound() {
        try {
            if (this.state >= 2) {
                this.inbound.readFromArray(this.pendingItems);
            }
        }
        catch (Throwable t) {
            this.state = -1;
            this.failure = t;
            TileLoader.closeStream(this.pendingItems);
        }
    }
    
    private final void flushOutbound() {
        try {
            if (this.state >= 2) {
                this.outbound.writeToArray(this.pendingItems);
            }
        }
        catch (Throwable t) {
            this.state = -1;
            this.failure = t;
            TileLoader.closeStream(this.pendingItems);
        }
    }
    
    public final String getErrorText() {
        return BufferPool.buildNameString(BufferPool.acquireStringBuffer().append(this.failure).append('\n').append(Registry.getString(940)));
    }
    
    public final boolean isIoError() {
        return this.failure != null && this.failure instanceof IOException;
    }
    
    public final String describeFailure() {
        final Throwable failure;
        if ((failure = this.failure) == null) {
            return Registry.getString(939);
        }
        // The failure is classified by type. Anything not recognised falls back to string 461.
        return BufferPool.buildNameString(BufferPool.acquireStringBuffer().append(failure).append(Registry.getString(934)).append(Registry.getString(failure instanceof IllegalArgumentException ? 935 : (failure instanceof ConnectionNotFoundException ? 936 : (failure instanceof IOException ? 937 : (failure instanceof SecurityException ? 938 : 461))))));
    }
    
    public static final int submitWithItems(final String s, final String s2, final String s3, final Object[] savedItems) {
        prepareSubmit(s, null, s2, s3);
        // This must come after prepareSubmit, because prepareSubmit clears savedItems.
        RequestTask.savedItems = savedItems;
        return 54;
    }
    
    public static final int prepareSubmit(final String s, final String s2, final String s3, final String s4) {
        RequestTask.savedItems = null;
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        Registry.setInt(1550, 0);
        Registry.setInt(1549, 0);
        BufferPool.flushPending();
        Registry.setString(1350, s);
        Registry.setString(1353, s2);
        Registry.setString(1351, Lists.trim(s3));
        final String appName = Registry.getAppName();
        final String s5 = Registry.isTrue(92) ? BufferPool.buildNameString(BufferPool.acquireStringBuffer().append(Registry.getString(93)).append('\n')) : appName;
        final String s6 = Registry.isTrue(94) ? BufferPool.buildNameString(BufferPool.acquireStringBuffer().append(Registry.getString(95)).append('\n')) : appName;
        final StringBuffer append = BufferPool.acquireStringBuffer().append(s5).append(s6).append(Lists.trim(s4));
        // The extra text 869 is appended unless setting 1530 holds 500001.
        if (Registry.getInt(1530) != 500001) {
            append.append(Registry.getString(869));
        }
        Registry.setBuffer(1352, append);
        return 54;
    }
    
    public static final void applyAll() {
        RequestTask.changed = false;
        Registry.setBoolean(1604, false);
        final ScrollMenu menu = Screens.create(4854);
        if (RequestTask.savedItems != null) {
            for (int i = 0; i < RequestTask.savedItems.length; ++i) {
                final String[] array = (String[])RequestTask.savedItems[i];
                // Each saved entry is an array with index 6 as the path, index 0 as the title and
                // index 2 as the suffix.
                addEntry(menu, array[6], array[0], array[2]);
            }
        }
        Screens.show(menu);
        TileLoader.markReady();
    }
    
    public static final int checkRole() {
        final RichElement richElement = Screens.getFocused();
        if (193 == richElement.maxWidth) {
            final Vector items = Screens.current().items;
            // Only the first and third items of the menu set the two role flags. Any other focused
            // item clears both flags.
            if (richElement == items.elementAt(0)) {
                RequestTask.roleFirst = true;
            }
            else {
                RequestTask.roleFirst = false;
            }
            if (richElement == items.elementAt(2)) {
                RequestTask.roleSecond = true;
            }
            else {
                RequestTask.roleSecond = false;
            }
            BufferPool.flagC = RequestTask.roleFirst;
            refreshState();
            return 193;
        }
        return 0;
    }
    
    public static final int checkStatus() {
        refreshState();
        if (!RequestTask.changed) {
            return 12;
        }
        return 0;
    }
    
    private static final void sendPending() {
        final Vector vector = BufferPool.getActiveList();
        // The pending entries are appended to whichever list the first role selects, 1350 or 1353.
        final String normalize = Lists.trim(Registry.getString(RequestTask.roleFirst ? 1350 : 1353));
        final StringBuffer append = BufferPool.acquireStringBuffer().append(normalize);
        // A separator is added only when both the existing text and the pending entries are
        // non-empty.
        if (append.length() > 0 && vector.size() > 0) {
            append.append(',');
        }
        final Enumeration elements = vector.elements();
        while (elements.hasMoreElements()) {
            append.append(elements.nextElement());
            if (elements.hasMoreElements()) {
                append.append(',');
            }
        }
        Registry.setString(RequestTask.roleFirst ? 1350 : 1353, BufferPool.buildNameString(append));
        RequestTask.roleFirst = false;
        RequestTask.roleSecond = false;
        applyAll();
    }
    
    private static final void storeCount(final int n, final int n2, final String s) {
        final int countOf = Lists.countOf(s, ",");
        // "a,b" has 1 comma and so gives 2 items. Text with no comma gives a count of 0, even when
        // it holds one item.
        Registry.setInt(n, (countOf == 0) ? countOf : (countOf + 1));
        Registry.setString(n2, s);
    }
    
    public static final int syncStatus() {
        int n = 0;
        final boolean takeDirtyFlag = BufferPool.takeDirtyFlag();
        boolean b = false;
        // The dirty flag is taken, and so consumed, even when no role is active.
        if ((RequestTask.roleFirst || RequestTask.roleSecond) && takeDirtyFlag) {
            sendPending();
        }
        final Vector items = Screens.current().items;
        // The second and fourth menu items hold the texts being compared. Their data must be
        // Object arrays with a String at index 0.
        final String s = (String)((Object[])((RichElement)items.elementAt(1)).data)[0];
        final String s2 = (String)((Object[])((RichElement)items.elementAt(3)).data)[0];
        if (!TileLoader.sameString(s, RequestTask.lastFirst)) {
            RequestTask.lastFirst = s;
            storeCount(1549, 1350, s);
            b = true;
        }
        if (!TileLoader.sameString(s2, RequestTask.lastSecond)) {
            RequestTask.lastSecond = s2;
            storeCount(1550, 1353, s2);
            b = true;
        }
        if (b) {
            BufferPool.flushPending();
            // the rebuilt form keeps the typed subject and text (refreshState) and the focused row
            int focus = Screens.current().cursorIndex;
            refreshState();
            applyAll();
            Screens.current().cursorIndex = focus;
        }
        final String string = Registry.getString(1416);
        if (Lists.isNotBlank(string)) {
            Registry.setString(1416, Registry.getAppName());
            RemoteSync.pendingMessage = string;
            n = 82;
            validateList();
        }
        else {
            n = 0;
        }
        return n;
    }
    
    public static final int validateList() {
        refreshState();
        final Vector acquireVector = BufferPool.acquireVector();
        final StringBuffer acquireStringBuffer = BufferPool.acquireStringBuffer();
        final String normalize = Lists.trim(Registry.getString(1350));
        // An index equal to the length acts as a trailing ';', which flushes the last token.
        // Spaces, commas and semicolons all split tokens.
        for (int length = normalize.length(), i = 0; i <= length; ++i) {
            final char char1;
            if ((char1 = ((i == length) ? ';' : normalize.charAt(i))) != ';' && char1 != ',' && char1 != ' ') {
                acquireStringBuffer.append(char1);
            }
            else {
                final String trimmedText;
                if (!TileLoader.isEmpty(trimmedText = TileLoader.takeString(acquireStringBuffer))) {
                    acquireVector.addElement(trimmedText);
                }
            }
        }
        // An empty list returns error 868.
        if (Lists.size(acquireVector) == 0) {
            return AppCommands.error(868);
        }
        return 0;
    }
    
    public static void ensureSelected(final ScrollMenu scrollMenu, final Object o) {
        final String s = (String)((Object[])((RichElement)o).data)[1];
        if (!markMatching(collectActive(scrollMenu), s)) {
            addEntry(scrollMenu, s, null, Registry.getAppName());
        }
    }
    
    private static Vector selectEnabled(final Vector vector) {
        final Vector vector2 = new Vector<RichElement>(vector.size());
        final Enumeration<RichElement> elements = vector.elements();
        while (elements.hasMoreElements()) {
            final RichElement richElement;
            final Object data;
            // Only elements whose data is Boolean true are kept.
            if ((data = (richElement = elements.nextElement()).data) instanceof Boolean && (boolean)data) {
                vector2.addElement(richElement);
            }
        }
        return vector2;
    }
    
    private static Vector collectActive(final ScrollMenu scrollMenu) {
        final Vector acquireVector = BufferPool.acquireVector();
        final Vector items = scrollMenu.items;
        int i = items.size();
        // Elements are collected in reverse menu order.
        while (--i >= 0) {
            final RichElement richElement;
            if ((richElement = (RichElement)items.elementAt(i)).data != null && 2 == richElement.kind) {
                acquireVector.addElement(richElement);
            }
        }
        return acquireVector;
    }
    
    private static boolean markMatching(final Vector vector, final String s) {
        final Enumeration<RichElement> elements = vector.elements();
        while (elements.hasMoreElements()) {
            final RichElement richElement;
            if (TileLoader.sameString((richElement = elements.nextElement()).text, s)) {
                richElement.setData(new Boolean(true));
                return true;
            }
        }
        return false;
    }
    
    private static void addEntry(final ScrollMenu scrollMenu, final String b, final String s, final Object o) {
        // An explicit title ignores the path, so the index stays 0.
        int lastIndex = (s != null) ? 0 : b.lastIndexOf(47);
        if (lastIndex == -1) {
            lastIndex = 0;
        }
        // Without an explicit title, the part of the path from its last '/' is shown.
        final String title = (s != null) ? s : TileLoader.tailIntern(b, lastIndex);
        final RichElement rich = RichElement.createCheck(BufferPool.buildNameString(BufferPool.acquireStringBuffer().append(title).append(' ').append((o != null) ? o.toString() : Registry.getAppName())), true);
        rich.text = b;
        scrollMenu.addItem(rich);
    }
    
    private static void refreshState() {
        final String[] array = new String[4];
        int n = 0;
        final ScrollMenu menu = Screens.current();
        final Enumeration<RichElement> elements = menu.items.elements();
        while (elements.hasMoreElements()) {
            final RichElement richElement;
            if ((richElement = elements.nextElement()).kind == 15) {
                final Object[] array2 = (Object[])richElement.data;
                // Up to four elements of kind 15 map in order to keys 1350, 1353, 1351 and 1352. A
                // fifth would overflow the array. A null slot still advances n, so later fields
                // keep their positions.
                if (null != array2[0]) {
                    array[n] = TileLoader.internString((String)array2[0]);
                }
                ++n;
            }
        }
        final StringBuffer acquireStringBuffer = BufferPool.acquireStringBuffer();
        final StringBuffer acquireStringBuffer2 = BufferPool.acquireStringBuffer();
        final Enumeration<RichElement> elements2 = selectEnabled(collectActive(menu)).elements();
        while (elements2.hasMoreElements()) {
            final String b;
            // Values starting with "/" go quoted and space-separated into 1407. Other values go
            // comma-joined into 1408.
            if ((b = elements2.nextElement().text).startsWith("/")) {
                acquireStringBuffer.append(Encoder.quote(b)).append(' ');
            }
            else {
                if (acquireStringBuffer2.length() != 0) {
                    acquireStringBuffer2.append(',');
                }
                acquireStringBuffer2.append(b);
            }
        }
        // The change is detected before the registry is overwritten. The flag is set here and only
        // cleared in applyAll.
        if (!isUnchanged(1350, array[0]) || !isUnchanged(1353, array[1]) || !isUnchanged(1351, array[2]) || !isUnchanged(1352, array[3]) || !isUnchanged(1408, TileLoader.internString(acquireStringBuffer2.toString())) || !isUnchanged(1407, TileLoader.internString(acquireStringBuffer.toString()))) {
            RequestTask.changed = true;
        }
        Registry.setString(1350, array[0]);
        Registry.setString(1353, array[1]);
        Registry.setString(1351, array[2]);
        Registry.setString(1352, array[3]);
        Registry.setString(1408, BufferPool.buildNameString(acquireStringBuffer2));
        Registry.setString(1407, BufferPool.buildNameString(acquireStringBuffer));
    }
    
    private static final boolean isUnchanged(final int n, final String s) {
        final String string = Registry.getString(n);
        // Two blank values count as equal, whether each one is null or empty.
        return (!Lists.isNotBlank(s) && !Lists.isNotBlank(string)) || TileLoader.sameString(string, s);
    }
    
    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }
}
