package unnamed;

/**
 * Text and coordinate conversions, the account editor's input slots, the background jobs of the
 * XMPP accounts (address resolution, worker 34; token fetch, worker 30), a few binary-protocol
 * reply handlers, and the rows of a paged search result (icon and title).
 */
final class Encoder {
    /**
     * Used only by the search-result rows; the static methods never touch these fields.
     */
    private final int icon;
    private final String title;

    public Encoder(int icon, String title) {
        this.icon = icon;
        this.title = title;
    }

    public final int getIcon() {
        return icon;
    }

    public final String getTitle() {
        return title;
    }

    // --- XMPP account jobs

    /**
     * Starts worker 34 (resolveHost) for an account that keeps its address in path; the returned array
     * holds the session until the account drops it.
     */
    public static final Object[] resolve(ChatSession session) {
        // Worker 34 reads args[0] from this same array, so setting that element to null before the
        // job runs makes the job do nothing.
        Object[] args = Lists.toArgs(session);
        new CommandWorker(34, args);
        return args;
    }

    /**
     * Worker 34: the address is the domain of the account name, served on the account's port
     * (5222 when none is stored). Failures are handed to the session.
     */
    public static final void resolveHost(Object[] args) {
        ChatSession session;
        if ((session = (ChatSession) args[0]) == null) {
            return;
        }
        try {
            String domain = TileLoader.afterAt(session.name);
            // A stored port of 0 or less falls back to 5222.
            session.setHostPort(domain, session.port > 0 ? session.port : 5222);
            // path is set only after setHostPort returns, so a failure leaves it as it was.
            session.path = domain;
        } catch (Throwable t) {
            session.setError(t);
        }
    }

    /**
     * Starts worker 30 (process), which fetches the login token into loginToken.
     */
    public static final void start(ChatSession session) {
        // Cleared first, so the pending fetch can be told apart from an old token. The worker sets
        // it to the token text or to the Throwable.
        session.loginToken = null;
        new CommandWorker(30, Lists.toArgs(session));
    }

    /**
     * Worker 30: reads the account's token page (its path) and keeps the last non-empty line as
     * the token, or the failure.
     */
    public static final void process(Object[] args) {
        ChatSession session;
        if ((session = (ChatSession) args[0]) == null) {
            return;
        }
        HttpClient http = null;
        try {
            // Any status other than 200 is thrown, so it ends up in loginToken just like an I/O
            // error.
            if ((http = HttpClient.openFollowingRedirects(session.path, session, 0)).getResponseCode() != 200) {
                throw new RuntimeException();
            }
            String text = new PacketBuffer(http).readRemainingAscii().trim();
            // For a body of "a\nb\n tok \n", trimming gives "a\nb\n tok", the last line is " tok",
            // and the token is "tok". Trimming the whole text first is what makes the last line
            // non-empty.
            int end = text.lastIndexOf('\n');
            String token = TileLoader.internString(end >= 0 ? text.substring(end + 1).trim() : text);
            // An empty body is a failure too, so the token is never empty.
            if (token.length() == 0) {
                throw new RuntimeException();
            }
            session.loginToken = token;
        } catch (Throwable t) {
            session.loginToken = t;
        } finally {
            // http is null when the open itself threw; the empty catch absorbs that as well as any
            // close error.
            try {
                http.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Worker 13: a background job has finished, so lists and the status caption are drawn again.
     */
    public static final void markDone() {
        Cache.dirty = true;
        Cache.refreshStatus = true;
    }

    /**
     * Worker 22: URL-encodes every text element of the array in place.
     */
    public static final void encodeAll(Object[] args) {
        // Elements that are not text, including null, are left as they are.
        for (int i = args.length; --i >= 0; ) {
            if (args[i] instanceof String) {
                args[i] = urlEncode(args[i]);
            }
        }
    }

    // --- text

    public static final String urlEncode(Object value) {
        // A null value becomes the text "null" through String.valueOf.
        return MenuController.encodeStringFlag(String.valueOf(value), true);
    }

    /**
     * Wraps a path in double quotes, escaping quotes and backslashes inside it.
     */
    public static final String quote(String text) {
        StringBuffer sb = BufferPool.acquireStringBuffer().append('"');
        // For example, a"b\c becomes "a\"b\\c".
        for (int i = 0, length = text.length(); i < length; i++) {
            char c;
            if ((c = text.charAt(i)) == '"' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return BufferPool.buildNameString(sb.append('"'));
    }

    /**
     * SMS body: transliterated when latin is set, else unchanged.
     */
    public static final String encode(String text, boolean latin) {
        return latin ? MenuController.transliterate(text) : text;
    }

    // --- account editor (slots 1289 login, 1290 title, 1294 details)

    public static final void clearInput() {
        Registry.clearSlot(1289);
        Registry.clearSlot(1290);
        Registry.clearSlot(1294);
    }

    public static final String readInput() {
        String text;
        // Gives null when the slot holds no text; otherwise the text is trimmed.
        return (text = Registry.getString(1289)) == null ? null : TileLoader.internString(text.trim());
    }

    /**
     * Zeroes one counter setting.
     */
    public static final void clearSlot(int slot) {
        Registry.setInt(slot, 0);
    }

    /**
     * Clears the contact menu flags 1508..1519 before updateMenu sets them for an entry.
     */
    public static final void prepare(HistoryEntry entry) {
        if (entry != null) {
            // int cells: each is zeroed, as clearRange would only empty object slots
            for (int slot = 1508; slot <= 1519; slot++) {
                clearSlot(slot);
            }
        }
    }

    // --- binary-protocol replies (MenuController.processEntry handlers 3, 6 and 20)

    /**
     * A non-zero result code is shown; either way the request is finished.
     */
    public static final boolean onCode(short code) {
        if (code != 0) {
            AppCommands.showError(code);
        }
        return true;
    }

    /**
     * Code 0 means the server applied the change, so the session's lists are drawn again.
     */
    public static final boolean onReply(ProtocolSession session, short code) {
        if (code != 0) {
            // The non-zero code is queued for the session, and the lists are not redrawn then.
            TileLoader.queueItemInt(session, code);
        } else {
            Cache.dataDirty = true;
        }
        return true;
    }

    /**
     * A part of the server-side list (0x1306): a version byte, the item count, then per item its
     * name, group id, item id, type and tagged data (305 the shown name, 102 waiting for
     * authorization). Groups (type 1) come before their contacts (type 0);
     * items of types 2, 3 and 14 put the contact on a privacy list, type 4 is the privacy item
     * (its id is the one Images.buildPrivacyUpdate updates).
     * The request stays open while bit 0 of extra says more parts follow.
     */
    public static final boolean onPacket(ProtocolSession session, PacketBuffer buffer, int extra) {
        // The version byte is read and not checked.
        buffer.readByte();
        for (int count = buffer.readShortBE(); --count >= 0;) {
            String name = buffer.readStringFromNext();
            int group = buffer.readShortBE();
            int id = buffer.readShortBE();
            int type = buffer.readShortBE();
            String title = name;
            boolean waiting = false;
            for (int length = buffer.readShortBE(); length > 0;) {
                int tag = buffer.readShortBE();
                // The size is peeked, not read, so tag 305's text is read with its length still in
                // place. Other tags skip that 2-byte length plus size bytes. Each tag uses 4 +
                // size bytes of the block, for example 10 bytes for 6 bytes of data.
                int size = buffer.peekShortBE(0);
                length -= size + 4;
                if (tag == 305) {
                    title = buffer.readStringFromNext();
                    continue;
                }
                waiting |= tag == 102;
                buffer.skip(size + 2);
            }
            Folder folder;
            // Group 0 is never made a folder.
            if (type == 1 && group != 0) {
                if ((folder = session.findGroupByLevel(group)) == null) {
                    session.addGroup(new Folder(session, group, name));
                } else {
                    folder.rename(name);
                }
            } else if (type == 0 && (folder = session.findGroupByLevel(group)) != null) {
                // Any earlier contact of the same name is removed first, so a repeated part
                // replaces it rather than adding a duplicate.
                session.removeContact(session.getContact(name));
                folder.appendItem(new MailRuContact(session, id, group, name, title, waiting));
            } else if (type == 2) {
                session.rememberFlag(name, id);
            } else if (type == 3) {
                session.rememberMode(name, id);
            } else if (type == 14) {
                session.rememberLevel(name, id);
            } else if (type == 4) {
                session.activeCount = id;
            }
        }
        // More parts follow: the request stays open, and the remembered privacy values wait for
        // the last part.
        if ((extra & 1) != 0) {
            return false;
        }
        session.applyRememberedValues();
        Cache.dataDirty = true;
        return true;
    }

    // --- coordinates: map x is MenuController.toRadians(longitude), map y the Mercator northing

    /**
     * First number of a coordinate query such as "55.75, 37.62".
     */
    public static final String latitudeText(String query) {
        return numberAt(query, 0);
    }

    /**
     * Second number of a coordinate query.
     */
    public static final String longitudeText(String query) {
        return numberAt(query, 1);
    }

    private static String numberAt(String text, int index) {
        int length = text.length();
        int position = 0;
        while (true) {
            // For "55.75, 37.62", index 0 gives "55.75", index 1 gives "37.62" and index 2 gives
            // null. A lone '-' or '.' also counts as a number.
            while (position < length && !isNumberChar(text.charAt(position))) {
                position++;
            }
            int start = position;
            while (position < length && isNumberChar(text.charAt(position))) {
                position++;
            }
            if (start == position) {
                return null;
            }
            if (--index < 0) {
                return TileLoader.substringRange(text, start, position);
            }
        }
    }

    private static boolean isNumberChar(char c) {
        return (c >= '0' && c <= '9') || c == '.' || c == '-' || c == '+';
    }

    public static final long parseLatitude(String text) {
        // Double.parseDouble throws NumberFormatException when the text is not a number.
        return MenuController.meridianDistance(Double.parseDouble(text.trim()));
    }

    public static final long parseLongitude(String text) {
        return MenuController.toRadians(Double.parseDouble(text.trim()));
    }

    /**
     * Latitude in degrees of a map northing, found by halving the interval that
     * MenuController.meridianDistance maps onto (it is increasing and clamped to +-89.5).
     */
    public static final double toDegrees(long y) {
        double low = -89.5D;
        double high = 89.5D;
        // 40 halvings shrink the 179 degree interval to about 179 / 2^40, roughly 1.6e-10 degrees.
        for (int step = 0; step < 40; ++step) {
            double middle = (low + high) / 2.0D;
            // A northing strictly below y moves low up, so the result approaches the smallest
            // latitude whose northing reaches y. A y outside the clamped range ends near -89.5 or
            // 89.5.
            if (MenuController.meridianDistance(middle) < y) {
                low = middle;
            } else {
                high = middle;
            }
        }
        return (low + high) / 2.0D;
    }
}
