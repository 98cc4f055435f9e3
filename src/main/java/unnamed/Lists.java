package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Static helpers shared by most classes: null-safe vector access, small array and tuple
 * builders, number parsing and formatting, text trimming and splitting, the one-byte codepage
 * and the random source.
 */
final class Lists {
    // Map area of the last cached map request (MenuController.buildCache).
    public static int left;
    public static int top;
    public static int right;
    public static int bottom;
    public static int level;

    private static Random random;
    // Chars of the one-byte codepage (Windows-1251) for bytes 0x80..0xBF; 0xC0..0xFF are the
    // Cyrillic letters from 0x410 in order.
    private static char[] upperChars;

    private Lists() {
    }

    /**
     * Called once from Registry.init: seeds the random source and builds the codepage table.
     */
    public static final void initMath() {
        // Calling this again reseeds the random source and rebuilds the table.
        random = new Random(System.currentTimeMillis());
        String table = "\u0402\u0403\u201A\u0453\u201E\u2026\u2020\u2021\u20AC\u2030\u0409\u2039\u040A\u040C\u040B\u040F"
                + "\u0452\u2018\u2019\u201C\u201D\u2022\u2013\u2014\u0098\u2122\u0459\u203A\u045A\u045C\u045B\u045F"
                + "\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE\u0407"
                + "\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6\u00B7\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457";
        upperChars = table.toCharArray();
    }

    /**
     * Clears the remembered map area.
     */
    public static final void reset() {
        left = 0;
        top = 0;
        right = 0;
        bottom = 0;
        level = 0;
    }

    // ---- numbers ----

    public static final int abs(int n) {
        return n < 0 ? -n : n;
    }

    public static final long abs(long n) {
        return n < 0L ? -n : n;
    }

    public static final int absInt(int n) {
        return n < 0 ? -n : n;
    }

    public static final int min(int a, int b) {
        return a < b ? a : b;
    }

    public static final int max(int a, int b) {
        return a > b ? a : b;
    }

    public static final int toUnsigned(int n) {
        return n & 0xFF;
    }

    /**
     * Reverses the byte order of an int, for example 0x11223344 gives 0x44332211.
     */
    public static final int swapBytes(int n) {
        // The masks drop the bits that the signed shift copies in, so negative values swap
        // correctly too.
        return (n >>> 24) | ((n >> 8) & 0xFF00) | ((n << 8) & 0xFF0000) | (n << 24);
    }

    public static final int nextRandom() {
        // Built on first use when initMath has not run yet; toChar and toByte do the same for the
        // table.
        if (random == null) {
            initMath();
        }
        return random.nextInt();
    }

    /**
     * A fresh client nonce: 16 random hex digits.
     */
    public static final String nonce() {
        StringBuffer sb = BufferPool.acquireStringBuffer();
        for (int i = 0; i < 4; i++) {
            // OR-ing in 0x10000 and cutting off the first digit keeps four digits with leading
            // zeros: 0x00AB gives "100ab", then "00ab".
            sb.append(Integer.toHexString(0x10000 | (nextRandom() & 0xFFFF)).substring(1));
        }
        return BufferPool.buildNameString(sb);
    }

    /**
     * Seconds since the epoch.
     */
    public static final int currentTime() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /**
     * True when the elapsed time has reached the configured network timeout.
     */
    public static final boolean isTimeout(long elapsed) {
        return elapsed >= Dispatcher.getTimeout();
    }

    /**
     * A positive interval from the server, capped at limit; a missing one gives limit.
     */
    public static final int pickInterval(int interval, int limit) {
        // Examples with limit 300: 0 and 500 give 300, and 60 stays 60.
        return interval <= 0 || interval > limit ? limit : interval;
    }

    /**
     * Index of the plural form for n: 0 for 1, 21, 31..; 1 for 2-4, 22-24..; 2 for the rest,
     * including 11-14.
     */
    public static final int pluralIndex(int n) {
        int d;
        n = n < 0 ? -n : n;
        // The teens are checked first: 111 gives 2, while 101 gives 0 and 104 gives 1.
        if ((d = n % 100) >= 11 && d <= 14) {
            return 2;
        }
        if ((d = n % 10) == 1) {
            return 0;
        }
        return d >= 2 && d <= 4 ? 1 : 2;
    }

    /**
     * The numeric value of an id, or 0 when the id is empty or not all digits.
     */
    public static final int numericValue(Object id) {
        String s;
        int length;
        // At most ten digits keeps Long.parseLong from overflowing.
        if (id == null || (length = (s = id.toString()).length()) == 0 || length > 10) {
            return 0;
        }
        for (int i = 0; i < length; i++) {
            char c;
            if ((c = s.charAt(i)) < '0' || c > '9') {
                return 0;
            }
        }
        return (int) Long.parseLong(s);
    }

    // ---- parsing ----

    /**
     * The decimal value of the text, or 0 when it is missing or not a number.
     */
    public static final int parseInt(Object value) {
        try {
            // null also lands in the catch and gives 0. Blanks around the digits are allowed.
            return Integer.parseInt(value.toString().trim());
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * The decimal value when it lies in low..high, else fallback.
     */
    public static final int parseIntInRange(String value, int low, int high, int fallback) {
        int n;
        try {
            n = Integer.parseInt(value.trim());
        } catch (Throwable t) {
            return fallback;
        }
        // Both bounds are inclusive. null or unparsable text also gives fallback.
        return n < low || n > high ? fallback : n;
    }

    public static final long parseLong(Object value) {
        try {
            return Long.parseLong(value.toString().trim());
        } catch (Throwable t) {
            return 0L;
        }
    }

    public static final long parseLong(String value) {
        return parseLong((Object) value);
    }

    /**
     * "1" and "true" (any case) are true; anything else, including null, is false.
     */
    public static final boolean parseBool(Object value) {
        String s;
        if (value == null) {
            return false;
        }
        // Only exact matches after trimming count: " TRUE " is true, while "yes" and "2" are
        // false.
        return (s = value.toString().trim()).equals(String.valueOf(1)) || s.toLowerCase().equals(String.valueOf(true));
    }

    /**
     * Whether a presence state is anything but offline (0); the top bit is the invisible flag.
     */
    public static final boolean isActive(int state) {
        // For example, 0x80000000 (invisible but offline) is not active.
        return (state & 0x7FFFFFFF) != 0;
    }

    public static final boolean isUin(String s) {
        int length;
        if (s == null || (length = s.length()) < 5 || length > 10) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            char c;
            if ((c = s.charAt(i)) < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    // ---- text tests ----

    public static final boolean hasText(String s) {
        return s != null && s.length() > 0;
    }

    public static final boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    public static final boolean isPresent(String s) {
        return s != null && s.length() > 0;
    }

    public static final boolean isNotBlank(String s) {
        return s != null && s.trim().length() > 0;
    }

    public static final boolean isBlank(String s) {
        return !isNotBlank(s);
    }

    public static final int length(Object value) {
        return value == null ? 0 : value.toString().length();
    }

    /**
     * Printable ASCII only.
     */
    public static final boolean isAllowedChar(char c) {
        // DEL (127) and every non-ASCII char are refused.
        return c >= ' ' && c < 127;
    }

    /**
     * Paths start at the file-system root with '/'.
     */
    public static final boolean isAbsolute(String path) {
        return path != null && path.length() > 0 && path.charAt(0) == '/';
    }

    public static final boolean regionMatches(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
        // Compares from the end, and length 0 always matches. Callers keep both ranges inside
        // their arrays.
        while (--length >= 0) {
            if (a[aOffset + length] != b[bOffset + length]) {
                return false;
            }
        }
        return true;
    }

    // ---- text cleanup ----

    public static final String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static final String orDefault(String s, String fallback) {
        return hasText(s) ? s : fallback;
    }

    public static final String chooseName(String first, String second) {
        return hasText(first) ? first : second;
    }

    public static final String trim(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Ids are compared without case or surrounding blanks.
     */
    public static final String normalizeId(String s) {
        return trim(s).toLowerCase();
    }

    public static final String toSearchKey(String s) {
        return s == null ? null : s.toLowerCase();
    }

    /**
     * The shown part of a stored label: text before the first NUL.
     */
    public static final String toLabel(String s) {
        int nul;
        if (s == null || (nul = s.indexOf(0)) < 0) {
            return s;
        }
        return TileLoader.headIntern(s, nul);
    }

    /**
     * A caption followed by ": ".
     */
    public static final String label(String s) {
        return BufferPool.buildNameString(formatLabel(BufferPool.acquireStringBuffer().append(nullToEmpty(s))));
    }

    public static final StringBuffer formatLabel(StringBuffer sb) {
        return sb.append(':').append(' ');
    }

    /**
     * Password text shows one '*' per character.
     */
    public static final String maskText(String s) {
        StringBuffer sb = BufferPool.acquireStringBuffer();
        for (int i = s.length(); --i >= 0; ) {
            sb.append('*');
        }
        return BufferPool.buildNameString(sb);
    }

    public static final String removeChar(String s, char c) {
        if (s == null || s.indexOf(c) < 0) {
            return s;
        }
        StringBuffer sb = BufferPool.acquireStringBuffer();
        for (int i = 0, n = s.length(); i < n; i++) {
            char ch;
            if ((ch = s.charAt(i)) != c) {
                sb.append(ch);
            }
        }
        return BufferPool.buildNameString(sb);
    }

    /**
     * Line ends become '\n' and other control characters are dropped.
     */
    public static final String sanitize(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = BufferPool.acquireStringBuffer();
        for (int i = 0, n = s.length(); i < n; i++) {
            char c = s.charAt(i);
            // Example: "a\r\nb\rc" gives "a\nb\nc". The '\r' of a pair is dropped, and a lone '\r'
            // becomes '\n'.
            if (c == '\r') {
                if (i + 1 < n && s.charAt(i + 1) == '\n') {
                    continue;
                }
                c = '\n';
            }
            // Tabs are kept; other chars below ' ' are dropped.
            if (c >= ' ' || c == '\n' || c == '\t') {
                sb.append(c);
            }
        }
        return BufferPool.buildNameString(sb);
    }

    /**
     * Control characters become spaces, so the text stays on one line.
     */
    public static final String escape(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer sb = BufferPool.acquireStringBuffer();
        for (int i = 0, n = s.length(); i < n; i++) {
            char c = s.charAt(i);
            sb.append(c < ' ' ? ' ' : c);
        }
        return BufferPool.buildNameString(sb);
    }

    /**
     * Decodes XML character references: the five named ones and &#NNN; / &#xHH;.
     */
    public static final String decodeText(String s) {
        int amp;
        if (s == null || (amp = s.indexOf('&')) < 0) {
            return s;
        }
        StringBuffer sb = BufferPool.acquireStringBuffer().append(TileLoader.headIntern(s, amp));
        int n = s.length();
        for (int i = amp; i < n; i++) {
            char c = s.charAt(i);
            int semi;
            // A reference is only tried when its ';' is at most 8 chars after the '&'. Otherwise
            // the '&' is copied and scanning goes on.
            if (c != '&' || (semi = s.indexOf(';', i)) < 0 || semi - i > 8) {
                sb.append(c);
                continue;
            }
            String name = s.substring(i + 1, semi);
            int code = -1;
            if (name.length() > 1 && name.charAt(0) == '#') {
                try {
                    code = name.charAt(1) == 'x' || name.charAt(1) == 'X'
                            ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
                } catch (Throwable t) {
                    code = -1;
                }
            } else if (name.equals("lt")) {
                code = '<';
            } else if (name.equals("gt")) {
                code = '>';
            } else if (name.equals("amp")) {
                code = '&';
            } else if (name.equals("quot")) {
                code = '"';
            } else if (name.equals("apos")) {
                code = '\'';
            }
            // Unknown names such as "nbsp", bad numbers and codes above 0xFFFF keep the '&' as
            // text, and the rest of the reference is then copied char by char.
            if (code < 0 || code > 0xFFFF) {
                sb.append(c);
                continue;
            }
            sb.append((char) code);
            // The output is not scanned again: "&amp;lt;" becomes "&lt;".
            i = semi;
        }
        return BufferPool.buildNameString(sb);
    }

    /**
     * UTF-8 bytes of the text.
     */
    public static final byte[] encodeText(String s) {
        byte[] data = toBytes(s);
        // Drops the two length bytes that toBytes puts first.
        byte[] result = new byte[data.length - 2];
        System.arraycopy(data, 2, result, 0, result.length);
        BufferPool.releaseBuffer(data);
        return result;
    }

    /**
     * UTF-8 bytes after a two-byte big-endian length, the layout BufferPool.readUtf8 reads. The
     * array comes from the pool and is exactly as long as needed.
     */
    public static final byte[] toBytes(String s) {
        int length = 0;
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            // Bytes per char: one below 0x80, two below 0x800, else three.
            length += c < 0x80 ? 1 : c < 0x800 ? 2 : 3;
        }
        byte[] data = new byte[length + 2];
        // Example: "é" (0xE9) gives 00 02 C3 A9.
        data[0] = (byte) (length >> 8);
        data[1] = (byte) length;
        int p = 2;
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if (c < 0x80) {
                data[p++] = (byte) c;
            } else if (c < 0x800) {
                data[p++] = (byte) (0xC0 | (c >> 6));
                data[p++] = (byte) (0x80 | (c & 0x3F));
            } else {
                data[p++] = (byte) (0xE0 | (c >> 12));
                data[p++] = (byte) (0x80 | ((c >> 6) & 0x3F));
                data[p++] = (byte) (0x80 | (c & 0x3F));
            }
        }
        return data;
    }

    /**
     * The text in the given character set, one char per byte, for a one-byte text field. An
     * unknown set falls back to the built-in codepage.
     */
    public static final String encode(String charset, String text) {
        byte[] data;
        try {
            // Throws for a set the platform does not support, which leads to the codepage
            // fallback.
            data = text.getBytes(charset);
        } catch (Throwable t) {
            data = new byte[text.length()];
            for (int i = 0; i < data.length; i++) {
                data[i] = toByte(text.charAt(i));
            }
        }
        StringBuffer sb = BufferPool.acquireStringBuffer();
        for (int i = 0; i < data.length; i++) {
            // Each byte becomes a char from 0 to 255, so the String carries the bytes unchanged.
            sb.append((char) (data[i] & 0xFF));
        }
        return BufferPool.buildNameString(sb);
    }

    public static final char toChar(byte b) {
        return toChar((int) b);
    }

    /**
     * One codepage byte to its char.
     */
    public static final char toChar(int b) {
        // Masking makes negative byte values work: (byte) 0xC0 and 0xC0 both give U+0410.
        if ((b &= 0xFF) < 0x80) {
            return (char) b;
        }
        if (b >= 0xC0) {
            // Example: 0xC0 gives U+0410 and 0xFF gives U+044F.
            return (char) (0x410 + b - 0xC0);
        }
        if (upperChars == null) {
            initMath();
        }
        return upperChars[b - 0x80];
    }

    /**
     * One char to its codepage byte; chars outside the codepage become '?'.
     */
    public static final byte toByte(char c) {
        if (c < 0x80) {
            return (byte) c;
        }
        if (c >= 0x410 && c <= 0x44F) {
            return (byte) (c - 0x410 + 0xC0);
        }
        if (upperChars == null) {
            initMath();
        }
        // Linear search over the 64 table chars for 0x80..0xBF.
        for (int i = upperChars.length; --i >= 0; ) {
            if (upperChars[i] == c) {
                return (byte) (0x80 + i);
            }
        }
        return (byte) '?';
    }

    // ---- formatting ----

    public static final String twoDigits(int n) {
        // 7 gives "07". Negative numbers and numbers of 10 or more are left as they are.
        return n < 10 && n >= 0 ? BufferPool.buildNameString(BufferPool.acquireStringBuffer().append('0').append(n)) : String.valueOf(n);
    }

    public static final String format(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * A byte count in kilobytes with one decimal, for example 1536 gives 1.5.
     */
    public static final String formatSize(int bytes) {
        // Truncated, not rounded: 1023 gives "0.9".
        return BufferPool.buildNameString(BufferPool.acquireStringBuffer().append(bytes / 1024).append('.').append(bytes % 1024 * 10 / 1024));
    }

    /**
     * A UIN in groups of three digits from the left, for example 123456789 gives 123-456-789.
     */
    public static final String formatUin(String uin) {
        if (uin == null) {
            return "";
        }
        StringBuffer sb = BufferPool.acquireStringBuffer();
        for (int i = 0, n = uin.length(); i < n; i++) {
            // No dash goes before a lone last digit: 1234 stays "1234", and 12345 gives "123-45".
            if (i > 0 && i % 3 == 0 && n - i > 1) {
                sb.append('-');
            }
            sb.append(uin.charAt(i));
        }
        return BufferPool.buildNameString(sb);
    }

    /**
     * Entry month of the NUL-separated name list in table string id.
     */
    public static final String monthName(int id, int month) {
        // split of a null or empty string gives an empty vector, so a missing table entry returns
        // null.
        Vector names = split(Registry.getString(id), '\0');
        String name = get(names, month);
        BufferPool.releaseVector(names);
        return name;
    }

    /**
     * Entry index of the NUL-separated list in slot id, or null when it is missing.
     */
    public static final String part(int id, int index) {
        Vector parts = split(Registry.getString(id), '\0');
        String value = get(parts, index);
        BufferPool.releaseVector(parts);
        return value;
    }

    /**
     * The map position text: first, second and zoom level, comma-separated.
     */
    public static final String format(int zoom, String first, String second) {
        return BufferPool.buildNameString(BufferPool.acquireStringBuffer().append(first).append(',').append(second).append(',').append(zoom));
    }

    /**
     * The login qualified with the domain, unless it already carries one.
     */
    public static final String qualify(String domain, String login) {
        // A login that already holds '@', or a missing domain, leaves the login unchanged. A null
        // login stays null.
        if (login == null || !hasText(domain) || login.indexOf('@') >= 0) {
            return login;
        }
        return BufferPool.buildNameString(BufferPool.acquireStringBuffer().append(login).append('@').append(domain));
    }

    /**
     * Appends ", " when more follows.
     */
    public static final StringBuffer appendSeparator(StringBuffer sb, boolean more) {
        return more ? sb.append(',').append(' ') : sb;
    }

    public static final StringBuffer appendDelimiter(StringBuffer sb) {
        return sb.append('\n');
    }

    /**
     * Appends a URL parameter: the packed name id, then the URL-encoded value. A missing value is
     * skipped.
     */
    public static final StringBuffer appendParam(StringBuffer url, int nameId, String value) {
        if (value == null) {
            return url;
        }
        url.append(Registry.getString(nameId));
        for (int i = 0, n = value.length(); i < n; i++) {
            char c = value.charAt(i);
            // Letters, digits and - _ . @ are copied as they are; a space becomes '+'.
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.' || c == '@') {
                url.append(c);
            } else if (c == ' ') {
                url.append('+');
            } else {
                // Any other char is written as its UTF-8 bytes in upper-case %XX form, skipping
                // the two length bytes. For example, '/' gives "%2F" and "é" gives "%C3%A9".
                byte[] data = toBytes(String.valueOf(c));
                for (int j = 2; j < data.length; j++) {
                    url.append('%').append(Integer.toHexString(0x100 | (data[j] & 0xFF)).substring(1).toUpperCase());
                }
                BufferPool.releaseBuffer(data);
            }
        }
        return url;
    }

    public static final StringBuffer appendNumberParam(StringBuffer url, int nameId, int value) {
        return url.append(Registry.getString(nameId)).append(value);
    }

    /**
     * Joins the strings with ','.
     */
    public static final String join(String[] values) {
        StringBuffer sb = BufferPool.acquireStringBuffer();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(values[i]);
        }
        return BufferPool.buildNameString(sb);
    }

    /**
     * Property values of a report attribute, ','-separated.
     */
    public static final String makeAttr(Object values) {
        if (values instanceof String[]) {
            return join((String[]) values);
        }
        if (values instanceof Vector) {
            Vector v = (Vector) values;
            String[] array = new String[v.size()];
            v.copyInto(array);
            return join(array);
        }
        return values == null ? "" : values.toString();
    }

    public static final String toText(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * Cuts the text so it fits width pixels in the font, ending it with ".." when cut.
     */
    public static final String fitText(String text, int font, int width) {
        Painter holder = Registry.getFontHolder(font);
        if (text == null || holder.textWidth(text) <= width) {
            return text;
        }
        // Width of the ".." suffix.
        int dots = holder.textWidth(String.valueOf('.')) * 2;
        int n = text.length();
        // Shortens one char at a time from the end. When no prefix fits, n reaches 0 and only ".."
        // is returned.
        while (--n > 0 && holder.textWidth(text.substring(0, n)) + dots > width) {
        }
        return BufferPool.buildNameString(BufferPool.acquireStringBuffer().append(text.substring(0, n)).append('.').append('.'));
    }

    /**
     * Breaks the text into lines no wider than width, at spaces where possible and always at '\n'.
     */
    public static final Vector wrapText(String text, Font font, int width) {
        Vector lines = BufferPool.acquireVector();
        int n = text.length();
        int start = 0;
        while (start < n) {
            int end = start;
            int lastSpace = -1;
            // Grows the line while the chars up to end still fit and no '\n' is reached.
            while (end < n && text.charAt(end) != '\n' && font.substringWidth(text, start, end - start + 1) <= width) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            // An overflowing line breaks at its last space. A space at the line's first position
            // is not used, since that would give an empty line.
            if (end < n && text.charAt(end) != '\n' && lastSpace > start) {
                end = lastSpace;
            } else if (end == start && end < n && text.charAt(end) != '\n') {
                // A single char wider than width still takes a line of its own, so the loop always
                // moves on.
                end++;
            }
            lines.addElement(text.substring(start, end));
            // The '\n' or space the line broke at is consumed, so "\n\n" yields an empty line
            // between.
            start = end < n && (text.charAt(end) == '\n' || text.charAt(end) == ' ') ? end + 1 : end;
        }
        return lines;
    }

    // ---- splitting ----

    /**
     * Splits at every separator and keeps empty fields, so field positions are stable. A null
     * or empty text gives an empty vector (AppCommands.parseList, MenuController.showNumbers).
     */
    public static final Vector split(String text, char separator) {
        Vector parts = BufferPool.acquireVector();
        if (text == null || text.length() == 0) {
            return parts;
        }
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) >= 0) {
            // Example: "a||b" gives "a", "", "b", and "a|" gives "a", "".
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        parts.addElement(text.substring(start));
        return parts;
    }

    public static final Vector split(String text, String separator) {
        Vector parts = BufferPool.acquireVector();
        // Unlike the char version, an empty text gives one empty field here.
        if (text == null) {
            return parts;
        }
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, end));
            start = end + separator.length();
        }
        parts.addElement(text.substring(start));
        return parts;
    }

    /**
     * The '|'-separated fields of one stored line.
     */
    public static final Vector splitLine(String line) {
        return split(line, '|');
    }

    /**
     * Lines ended by either character; empty lines are dropped.
     */
    public static final Vector splitLines(String text, char first, char second) {
        Vector lines = BufferPool.acquireVector();
        if (text == null) {
            return lines;
        }
        int start = 0;
        for (int i = 0, n = text.length(); i <= n; i++) {
            char c;
            if (i == n || (c = text.charAt(i)) == first || c == second) {
                // Example with '\r' and '\n': "a\r\n\r\nb" gives "a", "b".
                if (i > start) {
                    lines.addElement(text.substring(start, i));
                }
                start = i + 1;
            }
        }
        return lines;
    }

    /**
     * How often part occurs in text.
     */
    public static final int countOf(String text, String part) {
        int count = 0;
        if (text == null) {
            return 0;
        }
        // Counts non-overlapping matches: "aa" occurs twice in "aaaa", not three times.
        for (int i = 0; (i = text.indexOf(part, i)) >= 0; i += part.length()) {
            count++;
        }
        return count;
    }

    /**
     * The trimmed, non-empty values of the three address fields (slots 1300..1302). With clear
     * set the fields are emptied afterwards.
     */
    public static final String[] selectedValues(boolean clear) {
        Vector values = BufferPool.acquireVector();
        for (int i = 1300; i <= 1302; i++) {
            String value;
            // Blank fields are skipped, so the result positions need not match slots 1300..1302.
            if (isNotBlank(value = Registry.getString(i))) {
                values.addElement(value.trim());
            }
        }
        String[] result = new String[values.size()];
        values.copyInto(result);
        BufferPool.releaseVector(values);
        if (clear) {
            // The fields are cleared only after reading, so the returned values are the ones from
            // before clearing.
            Registry.clearRange(1300, 1302);
        }
        return result;
    }

    // ---- vectors ----

    public static final int size(Vector v) {
        return v == null ? 0 : v.size();
    }

    /**
     * Element index, or null when the vector is missing or too short.
     */
    public static final Object elementAt(Vector v, int index) {
        return v == null || index < 0 || index >= v.size() ? null : v.elementAt(index);
    }

    public static final String get(Vector v, int index) {
        return (String) elementAt(v, index);
    }

    public static final String stringAt(Vector v, int index) {
        return (String) elementAt(v, index);
    }

    /**
     * The first element of a non-empty vector, else null.
     */
    public static final Object unwrap(Vector v) {
        return elementAt(v, 0);
    }

    /**
     * Removes and returns the last element, or null.
     */
    public static final Object pop(Vector v) {
        // Locking the vector keeps the size check and the removal together against other threads;
        // Vector's own methods use the same lock.
        synchronized (v) {
            int n;
            if ((n = v.size()) == 0) {
                return null;
            }
            Object last = v.elementAt(--n);
            v.removeElementAt(n);
            return last;
        }
    }

    /**
     * Removes and returns the first element, or null.
     */
    public static final Object popFirst(Vector v) {
        synchronized (v) {
            if (v.size() == 0) {
                return null;
            }
            Object first = v.elementAt(0);
            v.removeElementAt(0);
            return first;
        }
    }

    public static final void swap(Vector v, int i, int j) {
        Object o = v.elementAt(i);
        v.setElementAt(v.elementAt(j), i);
        v.setElementAt(o, j);
    }

    public static final boolean removeElement(Vector v, Object item) {
        return v != null && v.removeElement(item);
    }

    /**
     * Removes the first string equal to key.
     */
    public static final boolean removeFrom(Vector v, String key) {
        // A missing vector has size 0 and answers false.
        for (int i = 0, n = size(v); i < n; i++) {
            if (key.equals(v.elementAt(i))) {
                v.removeElementAt(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Appends every element of source to target.
     */
    public static final void copyInto(Vector source, Vector target) {
        for (int i = 0, n = size(source); i < n; i++) {
            target.addElement(source.elementAt(i));
        }
    }

    /**
     * Insertion sort by KeyProvider.getKey, ascending.
     */
    public static final void sortVector(Vector v) {
        for (int i = 1, n = v.size(); i < n; i++) {
            // Every element must be a KeyProvider, and a positive getKey means the earlier element
            // sorts after. Only strictly greater keys move, so equal keys keep their order.
            for (int j = i; j > 0 && ((KeyProvider) v.elementAt(j - 1)).getKey(v.elementAt(j)) > 0; j--) {
                swap(v, j - 1, j);
            }
        }
    }

    // ---- arrays ----

    public static final void clear(byte[] data) {
        for (int i = data.length; --i >= 0; ) {
            data[i] = 0;
        }
    }

    /**
     * Big-endian 4-byte words.
     */
    public static final int[] toIntArray(byte[] data) {
        // Trailing bytes beyond the last full word are ignored. Example: 01 02 03 04 gives
        // 0x01020304.
        int[] words = new int[data.length >> 2];
        for (int i = 0, p = 0; i < words.length; i++, p += 4) {
            words[i] = data[p] << 24 | (data[p + 1] & 0xFF) << 16 | (data[p + 2] & 0xFF) << 8 | data[p + 3] & 0xFF;
        }
        return words;
    }

    public static final int[] arrayOf(int a, int b, int c, int d) {
        return new int[]{a, b, c, d};
    }

    public static final int[] boundsArray(int minX, int maxY, int maxX, int minY) {
        return new int[]{minX, maxY, maxX, minY};
    }

    public static final int[] intArray(int a, int b, int c, int d, int e) {
        return new int[]{a, b, c, d, e};
    }

    /**
     * An icon item of a rich row: width, height and icon id.
     */
    public static final int[] iconItem(int width, int height, int icon) {
        return new int[]{width, height, icon};
    }

    /**
     * A bar item of a rich row: width and height.
     */
    public static final int[] pair(int width, int height) {
        return new int[]{width, height};
    }

    /**
     * Metrics of a text run: width, y offset, start, length, font and colour.
     */
    public static final int[] textMetrics(int width, int offset, int start, int length, int font, int color) {
        return new int[]{width, offset, start, length, font, color};
    }

    public static final Object[] textItem(String text, int[] metrics) {
        return new Object[]{text, metrics};
    }

    /**
     * Draw command for the map queue: the command code first, then its arguments.
     */
    public static final int[] makeCommand(int cmd, int a, int b) {
        return new int[]{cmd, a, b};
    }

    public static final int[] makeCommand(int cmd, int a, int b, int c) {
        return new int[]{cmd, a, b, c};
    }

    public static final int[] makeCommand(int cmd, int a, int b, int c, int d) {
        return new int[]{cmd, a, b, c, d};
    }

    public static final int[] makeCommand(int cmd, int a, int b, int c, int d, int e) {
        return new int[]{cmd, a, b, c, d, e};
    }

    public static final String[] strings(Object a, Object b, Object c, Object d, Object e, Object f, Object g) {
        return new String[]{(String) a, (String) b, (String) c, (String) d, (String) e, (String) f, (String) g};
    }

    public static final String[] packFields(String a, String b, String c, String d, String e, String f, String g, String h) {
        return new String[]{a, b, c, d, e, f, g, h};
    }

    /**
     * A link row's data: the text, key and URL that RichElement kind 4 reads back.
     */
    public static final String[] linkData(String text, String key, String url) {
        return new String[]{text, key, url};
    }

    /**
     * A file row's data, read back by GpsTracker.openLinkImpl in this order.
     */
    public static final Object[] linkData(ScrollMenu screen, RichElement element, String dir, String base, String name, String extra) {
        return new Object[]{screen, element, dir, base, name, extra};
    }

    /**
     * A form row's data: the shown label first, then the fields relabel and hasLabel read.
     */
    public static final Object[] rowData(String label, Object width, Object height, Object link, Object identifier) {
        return new Object[]{label, width, height, link, identifier};
    }

    public static final Object[] optionData(Integer selected, String[] items) {
        return new Object[]{selected, items};
    }

    // Argument tuples: a packet or value first, then the reply handler code and its context.

    public static final Object[] pair(Object a, Object b) {
        return new Object[]{a, b};
    }

    public static final Object[] array(Object a, Object b) {
        return new Object[]{a, b};
    }

    public static final Object[] array(Object a, Object b, Object c) {
        return new Object[]{a, b, c};
    }

    public static final Object[] array(Object a, Object b, Object c, Object d) {
        return new Object[]{a, b, c, d};
    }

    public static final Object[] arrayOf(Object a, Object b) {
        return new Object[]{a, b};
    }

    public static final Object[] arrayOf(Object a, Object b, Object c) {
        return new Object[]{a, b, c};
    }

    public static final Object[] arrayOf(Object a, Object b, Object c, Object d) {
        return new Object[]{a, b, c, d};
    }

    public static final Object[] arrayOf(Object a, Object b, Object c, Object d, Object e) {
        return new Object[]{a, b, c, d, e};
    }

    public static final Object[] join(Object a, Object b, Object c) {
        return new Object[]{a, b, c};
    }

    public static final Object[] join(Object a, Object b, Object c, Object d, Object e, Object f, Object g) {
        return new Object[]{a, b, c, d, e, f, g};
    }

    public static final Object[] join(Object a, Object b, Object c, Object d, Object e, Object f, Object g, Object h) {
        return new Object[]{a, b, c, d, e, f, g, h};
    }

    public static final Object[] pack(Object a, Object b) {
        return new Object[]{a, b};
    }

    public static final Object[] pack(Object a, Object b, Object c) {
        return new Object[]{a, b, c};
    }

    public static final Object[] pack(Object a, Object b, Object c, Object d) {
        return new Object[]{a, b, c, d};
    }

    public static final Object[] pack(Object a, Object b, Object c, Object d, Object e) {
        return new Object[]{a, b, c, d, e};
    }

    public static final Object[] tuple(Object a, Object b) {
        return new Object[]{a, b};
    }

    public static final Object[] tuple(Object a, Object b, Object c) {
        return new Object[]{a, b, c};
    }

    public static final Object[] tuple(Object a, Object b, Object c, Object d) {
        return new Object[]{a, b, c, d};
    }

    public static final Object[] tuple(Object a, Object b, Object c, Object d, Object e) {
        return new Object[]{a, b, c, d, e};
    }

    public static final Object[] tuple(Object a, Object b, Object c, Object d, Object e, Object f) {
        return new Object[]{a, b, c, d, e, f};
    }

    public static final Object[] wrap(Object a, Object b, Object c, Object d) {
        return new Object[]{a, b, c, d};
    }

    public static final Object[] tagged(Object packet, Object tag) {
        return new Object[]{packet, tag};
    }

    public static final Object[] attach(Object packet, Object tag) {
        return new Object[]{packet, tag};
    }

    public static final Object[] taggedWithKey(Object packet, Object tag, Object key) {
        return new Object[]{packet, tag, key};
    }

    public static final Object[] packLink(Object kind, Object link) {
        return new Object[]{kind, link};
    }

    public static final Object[] packMessage(Object kind, Object text, Object session, Object id) {
        return new Object[]{kind, text, session, id};
    }

    /**
     * Worker 33 arguments: the session whose server is looked up.
     */
    public static final Object[] toArgs(ChatSession session) {
        return new Object[]{session};
    }

    public static final Object[] collectArgs(ScrollMenu screen, RichElement element) {
        return new Object[]{screen, element};
    }
}
