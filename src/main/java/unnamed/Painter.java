package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One class with three roles.
 * (a) The painter the UI draws through: it wraps a Graphics (palette colours, icons, frames), a
 *     Font (the font holders in Registry slots 1269 and up) or an Image.
 * (b) Static reader of parsed replies: a reply body is JSON text, read into a tree of Vectors
 *     (arrays, read by position), Hashtables (objects, read by key text; callers pass the packed
 *     id of the key), Strings, Integers and Booleans. Element 0 of a reply is its status, 0 = ok.
 * (c) Static store of the last position fix, from the JSR-179 provider or the NMEA reader, and
 *     the position manager that runs the source setting 123 chooses (1 the phone's GPS, 2 the
 *     Bluetooth receiver whose address setting 124 keeps, 0 none).
 */
public final class Painter {

    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    // (a) wrapped objects; only one is set per holder
    Graphics graphics;
    public Font font;
    public Image image;

    // (c) current fix (time 0 = no fix) and the last fix ever received
    public static double lat;
    public static double lon;
    public static long time;
    public static double lastLatitude;
    public static double lastLongitude;
    public static long lastFixTime;
    // the running position source, and whether the map was centred on its first fix
    private static PositionSource source;
    private static boolean centred;

    public Painter(Graphics g) {
        graphics = g;
    }

    public Painter(Font f) {
        font = f;
    }

    public Painter(Image img) {
        image = img;
    }

    // ===== (a) painter =====

    // Palette colour idx of the current theme; setting 72 holds the theme's offset in the table
    // of int slots from 4986 (as the map reads its colours)
    public static final int toColor(int idx) {
        // Example: a theme offset of 10 and idx 3 read int slot 4999.
        return Registry.getInt(4986 + Registry.getInt(72) + idx);
    }

    // Width of an icon strip entry; 16 when the icon is not available
    public static final int iconWidth(int id) {
        Image icon = Images.icon(id);
        return icon != null ? icon.getWidth() : 16;
    }

    public final Painter clip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
        return this;
    }

    // True when the rectangle overlaps the current clip
    public final boolean isVisible(int x, int y, int w, int h) {
        int cx = graphics.getClipX();
        int cy = graphics.getClipY();
        // The edges are exclusive: a rectangle that ends exactly where the clip starts is not
        // visible.
        return x < cx + graphics.getClipWidth() && x + w > cx
                && y < cy + graphics.getClipHeight() && y + h > cy;
    }

    public final Painter setColor(int idx) {
        graphics.setColor(toColor(idx));
        return this;
    }

    public final Painter setFont(Painter holder) {
        graphics.setFont(holder.font);
        return this;
    }

    public final Painter fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
        return this;
    }

    // A zero width or height draws a line
    public final Painter drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
        return this;
    }

    public final Painter drawString(String s, int x, int y, int anchor) {
        graphics.drawString(s, x, y, anchor);
        return this;
    }

    public final Painter drawText(String s, int offset, int length, int x, int y) {
        graphics.drawSubstring(s, offset, length, x, y, TOP_LEFT);
        return this;
    }

    public final Painter drawIcon(int id, int x, int y) {
        Image icon = Images.icon(id);
        if (icon != null) {
            graphics.drawImage(icon, x, y, TOP_LEFT);
        }
        return this;
    }

    public final Painter drawImage(Painter holder, int x, int y) {
        graphics.drawImage(holder.image, x, y, TOP_LEFT);
        return this;
    }

    // Row panel in RGB colours: filled unless noBg, then outlined
    public final Painter drawPanel(int x, int y, int w, int h, int fill, int stroke, boolean noBg) {
        if (!noBg) {
            graphics.setColor(fill);
            graphics.fillRect(x, y, w, h);
        }
        graphics.setColor(stroke);
        // drawRect covers w + 1 by h + 1 pixels, so passing w - 1 and h - 1 keeps the outline
        // inside w by h.
        graphics.drawRect(x, y, w - 1, h - 1);
        return this;
    }

    // Vertical gradient between two RGB colours; flat fills with the first one
    public final Painter fillGradient(int x, int y, int w, int h, int top, int bottom, boolean flat) {
        // Heights of 1 or less take this path. Otherwise blend would divide by h - 1 = 0.
        if (flat || h <= 1) {
            graphics.setColor(top);
            graphics.fillRect(x, y, w, h);
            return this;
        }
        for (int i = 0; i < h; i++) {
            // Row i is mixed at i / (h - 1), so the first row is exactly top and the last exactly
            // bottom. Example: h = 5 gives rows at 0, 1/4, 1/2, 3/4 and 1.
            graphics.setColor(blend(top, bottom, i, h - 1));
            graphics.drawLine(x, y + i, x + w - 1, y + i);
        }
        return this;
    }

    private static int blend(int from, int to, int step, int steps) {
        // Each channel is mixed linearly and integer division truncates. The top byte of the
        // result is always 0. Example: from 0x000000 to 0xFF0000 at step 1 of 2 gives red 0 + 255
        // * 1 / 2 = 127.
        int r = ((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * step / steps;
        int g = ((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * step / steps;
        int b = (from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * step / steps;
        return (r << 16) | (g << 8) | b;
    }

    // Menu frame: background 1, or the background picture the user picked (235, loaded into 1359
    // by MenuController.loadBackground), inside a border of the given width (13 when active, 30
    // when not); an inset frame gets a second line inside the border
    public final Painter drawFrame(int x, int y, int w, int h, int border, boolean active, boolean inset) {
        // The whole area first takes the border colour. The inside is covered next, leaving only
        // the border showing.
        setColor(active ? 13 : 30).fillRect(x, y, w, h);
        Image picture = Registry.isTrue(235) ? Registry.getImage(1359) : null;
        if (picture != null) {
            // The clip is saved because clipRect can only narrow it. Restoring it keeps later
            // drawing from being confined to the frame's inside.
            int clipX = graphics.getClipX(), clipY = graphics.getClipY();
            int clipW = graphics.getClipWidth(), clipH = graphics.getClipHeight();
            graphics.clipRect(x + border, y + border, w - (border << 1), h - (border << 1));
            // The picture is anchored at the origin, not at the frame, and only the part inside
            // the border shows.
            graphics.drawImage(picture, 0, 0, TOP_LEFT);
            graphics.setClip(clipX, clipY, clipW, clipH);
        } else {
            setColor(1).fillRect(x + border, y + border, w - (border << 1), h - (border << 1));
        }
        if (inset) {
            // With drawRect's extra pixel, the - 3 leaves a one-pixel gap between this line and
            // the border on every side.
            setColor(13).drawRect(x + border + 1, y + border + 1, w - (border << 1) - 3, h - (border << 1) - 3);
        }
        return this;
    }

    public final Painter drawPlainFrame(int x, int y, int w, int h) {
        return setColor(1).fillRect(x, y, w, h);
    }

    // ===== (a) font holder =====

    public final int textWidth(String s) {
        // A null string measures 0. These methods need a holder made from a Font, because only
        // that constructor sets font.
        return s == null ? 0 : font.stringWidth(s);
    }

    public final int textWidth(String s, int offset, int length) {
        return font.substringWidth(s, offset, length);
    }

    // ===== (b) reply tree =====

    public static final Object parse(PacketBuffer body) {
        // pos is a one-element array so the helpers can advance a shared position.
        byte[] bytes = body.toByteArray();
        String text = BufferPool.decodeUtf8(bytes, 0, bytes.length);
        int[] pos = new int[1];
        Object tree = readValue(text, pos);
        skipSpace(text, pos);
        // Any text left after the value, other than white space, rejects the whole reply.
        if (pos[0] != text.length()) {
            throw new RuntimeException();
        }
        return tree;
    }

    // Worker 31: args[0] is a reply body, args[1] receives its tree (null when it does not parse)
    public static final void handle(Object[] args) {
        // Any failure, including reading past the end of the text, leaves the tree null. The tree
        // is written and notifyAll is called under the array's lock, so a thread waiting on args
        // is woken once args[1] is set.
        Object tree = null;
        try {
            tree = parse((PacketBuffer) args[0]);
        } catch (Throwable t) {
        }
        synchronized (args) {
            args[1] = tree;
            args.notifyAll();
        }
    }

    private static void skipSpace(String s, int[] pos) {
        int i = pos[0];
        // Every char at or below a space, control chars included, counts as white space.
        while (i < s.length() && s.charAt(i) <= ' ') {
            i++;
        }
        pos[0] = i;
    }

    private static Object readValue(String s, int[] pos) {
        skipSpace(s, pos);
        // Running out of text makes charAt throw, and parse passes that on as a failed parse.
        char c = s.charAt(pos[0]);
        if (c == '{') {
            Hashtable table = new Hashtable();
            pos[0]++;
            skipSpace(s, pos);
            if (s.charAt(pos[0]) == '}') {
                pos[0]++;
                return table;
            }
            while (true) {
                skipSpace(s, pos);
                String key = readString(s, pos);
                skipSpace(s, pos);
                expect(s, pos, ':');
                Object value = readValue(s, pos);
                // A Hashtable cannot hold null, so a null member is left out
                if (value != null) {
                    table.put(key, value);
                }
                skipSpace(s, pos);
                // Any char other than '}' after a member is taken as the separator.
                if (s.charAt(pos[0]++) == '}') {
                    return table;
                }
            }
        }
        if (c == '[') {
            Vector list = new Vector();
            pos[0]++;
            skipSpace(s, pos);
            if (s.charAt(pos[0]) == ']') {
                pos[0]++;
                return list;
            }
            while (true) {
                // Unlike object members, null array elements are kept, so positions stay as sent.
                list.addElement(readValue(s, pos));
                skipSpace(s, pos);
                if (s.charAt(pos[0]++) == ']') {
                    return list;
                }
            }
        }
        if (c == '"') {
            return readString(s, pos);
        }
        if (s.startsWith("true", pos[0])) {
            pos[0] += 4;
            return AppCommands.boxBoolean(true);
        }
        if (s.startsWith("false", pos[0])) {
            pos[0] += 5;
            return AppCommands.boxBoolean(false);
        }
        if (s.startsWith("null", pos[0])) {
            pos[0] += 4;
            return null;
        }
        return readNumber(s, pos);
    }

    private static void expect(String s, int[] pos, char c) {
        if (s.charAt(pos[0]++) != c) {
            throw new RuntimeException();
        }
    }

    // Whole numbers that fit an int become Integers; others stay as their text
    private static Object readNumber(String s, int[] pos) {
        int start = pos[0];
        int i = start;
        boolean whole = true;
        while (i < s.length()) {
            char c = s.charAt(i);
            // A '.', 'e' or 'E' anywhere in the run makes the number non-whole, so it stays text.
            if (c == '.' || c == 'e' || c == 'E') {
                whole = false;
            } else if (!(c == '-' || c == '+' || (c >= '0' && c <= '9'))) {
                break;
            }
            i++;
        }
        if (i == start) {
            throw new RuntimeException();
        }
        pos[0] = i;
        String text = s.substring(start, i);
        if (whole) {
            try {
                long v = Long.parseLong(text);
                // Example: 2147483648 parses as a long but is out of int range, so it stays text.
                if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) {
                    return AppCommands.boxInteger((int) v);
                }
            } catch (Throwable t) {
                // too long for a long: kept as text
            }
        }
        return text;
    }

    private static String readString(String s, int[] pos) {
        expect(s, pos, '"');
        StringBuffer sb = BufferPool.acquireStringBuffer();
        while (true) {
            char c = s.charAt(pos[0]++);
            if (c == '"') {
                return BufferPool.buildNameString(sb);
            }
            if (c == '\\') {
                c = s.charAt(pos[0]++);
                switch (c) {
                    case 'n':
                        c = '\n';
                        break;
                    case 'r':
                        c = '\r';
                        break;
                    case 't':
                        c = '\t';
                        break;
                    case 'b':
                        c = '\b';
                        break;
                    case 'f':
                        c = '\f';
                        break;
                    case 'u':
                        c = (char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16);
                        pos[0] += 4;
                        break;
                    default:
                        // '"', '\\' and '/' stand for themselves
                        break;
                }
            }
            sb.append(c);
        }
    }

    // Member of a node: by position in an array, by key text (packed id) in an object
    public static final Object member(Object node, int key) {
        if (node instanceof Vector) {
            Vector list = (Vector) node;
            // A position out of range gives null, not an exception.
            return key >= 0 && key < list.size() ? list.elementAt(key) : null;
        }
        if (node instanceof Hashtable) {
            return ((Hashtable) node).get(Registry.getString(key));
        }
        return null;
    }

    private static String text(Object value) {
        if (value == null || value instanceof String) {
            return (String) value;
        }
        // Integers, Booleans and nested arrays or objects are returned as their toString text.
        return TileLoader.internString(value.toString());
    }

    /**
     * Anything else gives 0, including null, unparsable text and numbers kept as text.
     */
    public static final int toInt(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).intValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? 1 : 0;
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (Throwable t) {
            }
        }
        return 0;
    }

    public static final int getIntField(Object node, int key) {
        return toInt(member(node, key));
    }

    public static final String getField(Object node, int key) {
        return text(member(node, key));
    }

    // Member of an object by its key text
    public static final String lookup(Object node, String key) {
        return node instanceof Hashtable ? text(((Hashtable) node).get(key)) : null;
    }

    // A reply is an array whose element 0 is an Integer status
    public static final boolean isValid(Object reply) {
        return reply instanceof Vector && ((Vector) reply).size() > 0
                && ((Vector) reply).elementAt(0) instanceof Integer;
    }

    // A valid reply that carries data after its status and message
    public static final boolean isComplete(Object reply) {
        return isValid(reply) && ((Vector) reply).size() > 2;
    }

    public static final boolean isErrorResult(Object reply) {
        // A malformed reply counts as an error, so callers need not check isValid first.
        return !isValid(reply) || toInt(((Vector) reply).elementAt(0)) != 0;
    }

    // ===== (c) position fix =====

    public static final void addFix(LocationHolder fix) {
        if (fix.location == null) {
            // The provider reported a position it could not qualify
            time = 0;
            InputState.repaintNeeded = true;
        } else {
            setLocation(fix);
        }
    }

    public static final void setLocation(LocationHolder fix) {
        GeoPoint point = fix.location;
        // The current fix and the last-ever fix are set together. reset clears only time.
        lastLatitude = lat = point.latitude;
        lastLongitude = lon = point.longitude;
        lastFixTime = time = System.currentTimeMillis();
        // The own-position marker (no heading: 361 draws the circle only); the first fix of a
        // source centres the map
        long x = MenuController.toRadians(lon);
        long y = MenuController.meridianDistance(lat);
        Dispatcher.storeOwnPosition(x, y, 361);
        Dispatcher.markOwnPosition();
        // Only the first fix after startSource centres and scales the map. Later fixes only move
        // the marker.
        if (!centred) {
            centred = true;
            MapState.setPosition(x, y);
            MapState.setScale(500);
        }
        MapState.viewChanged = true;
        InputState.repaintNeeded = true;
    }

    // The source has stopped: the current fix is gone, the last one is kept
    public static final void reset() {
        time = 0;
        Dispatcher.clearOwnPosition();
        InputState.repaintNeeded = true;
    }

    // Starts the source setting 123 chooses, after stopping the running one; a source that cannot
    // start (no GPS device) leaves none
    public static final void startSource() {
        // Stopping first clears the fix and the own-position marker, so the old source's position
        // does not stay shown.
        stopSource();
        // Cleared so the new source's first fix centres the map again.
        centred = false;
        try {
            int kind = Registry.getInt(123);
            // Kind 0 or any other value leaves no source.
            if (kind == 1) {
                source = new GpsTracker();
            } else if (kind == 2) {
                source = new NmeaReader(Registry.getString(124));
            }
        } catch (Throwable t) {
            source = null;
        }
    }

    // Map menu rows: the phone's GPS as the source
    public static final int chooseGps() {
        Registry.setInt(123, 1);
        startSource();
        return 4;
    }

    // Map menu rows: lists the Bluetooth devices in reach; choosing one runs chooseReceiver
    public static final int scanReceivers() {
        Vector devices;
        try {
            devices = new BluetoothScanner().scanDevices();
        } catch (Throwable t) {
            return AppCommands.showError(312);
        }
        ScrollMenu list = Screens.create(3060);
        for (int i = 0; i < devices.size(); i++) {
            String device = (String) devices.elementAt(i);
            // The text before the NUL char is shown. The text after it becomes the item's data,
            // which chooseReceiver receives.
            int split = device.indexOf('\0');
            list.addTextItemWithData(-1, TileLoader.headIntern(device, split), 0, TileLoader.tailIntern(device, split + 1));
        }
        Screens.replaceScreen(list);
        return 0;
    }

    // The receiver at this address as the source
    public static final int chooseReceiver(Object address) {
        // Both settings are stored before startSource, which reads them.
        Registry.setString(124, (String) address);
        Registry.setInt(123, 2);
        startSource();
        return 4;
    }

    public static final void stopSource() {
        if (source != null) {
            source.execute();
            source = null;
        }
        reset();
    }

    // True while the current fix is less than 12 s old
    public static final boolean hasRecentFix() {
        // No fix yet, or a stopped source (time 0), is never recent.
        return time != 0 && System.currentTimeMillis() - time < 12000L;
    }

    // Metres between two positions given in degrees
    public static final long distance(double lat1, double lon1, double lat2, double lon2) {
        return (long) new GeoPoint(lat1, lon1).distanceTo(new GeoPoint(lat2, lon2));
    }

    public static final String latitudeText() {
        return degreesText(lat);
    }

    public static final String longitudeText() {
        return degreesText(lon);
    }

    // Degrees with six decimals
    private static String degreesText(double degrees) {
        // Rounds half away from zero at the sixth decimal. Example: -12.3456789 gives micro
        // -12345679, printed as "-12.345679".
        long micro = (long) (degrees * 1000000.0 + (degrees < 0 ? -0.5 : 0.5));
        StringBuffer sb = BufferPool.acquireStringBuffer();
        // The sign is written separately so values between -1 and 0 keep it: -0.5 prints as
        // "-0.500000".
        if (micro < 0) {
            sb.append('-');
            micro = -micro;
        }
        // Adding 1000000 and dropping the leading 1 pads the fraction to six digits, so 5 becomes
        // "000005".
        sb.append(micro / 1000000L).append('.').append(Long.toString(1000000L + micro % 1000000L).substring(1));
        return BufferPool.buildNameString(sb);
    }

    // A session whose name is not a number signs in through a connected ClientSession account:
    // its tunnel (frame 0x1024, enciphered with that account's password digest) asks the server
    // for the session's login data; the reply reaches ProtocolSession.receive
    // (ClientSession.sendMessageOk) and state 5 goes on with them
    public static final void requestTunnelLogin(ProtocolSession session) {
        Vector list = AccountStore.connectedSessions();
        // Only the first connected session carries the request. With none connected, nothing is
        // sent.
        if (Lists.size(list) > 0) {
            ((ClientSession) list.elementAt(0)).sendFrame(session, session.getListType(), 0, session.name, false,
                    session.password.getBytes());
        }
        // The list is released whether or not a frame was sent.
        BufferPool.releaseVector(list);
    }
}
