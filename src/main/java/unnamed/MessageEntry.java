package unnamed;

import java.util.Vector;

/**
 * One mail message of a MessageBoard: the header and body shown by GpsTracker.showMessage, the
 * attachment parts, and the compose data BufferPool.finishSend reads for a reply or forward.
 */
final class MessageEntry {
    // Flag 4 marks an unread message (showMessage clears it); flag 1 is set once the compose
    // data has been loaded.
    private int flags;

    public String id;
    public String from;
    public String to;
    public String cc;
    public String bcc;
    public String date;
    public String body;
    // Attachment records: each a String[] whose entry 2 is the shown name.
    public Object[] attachments;
    // Download parts of the message: id, name, and the two keys of the download URL.
    public String[] parts;

    // Compose data.
    public String address;
    public String userName;
    public String server;
    public String account;
    public String prefix;
    public String suffix;
    public String caption;
    public String ref;
    public Object[] options;

    public final String getFrom() {
        return from;
    }

    public final String getDate() {
        return date;
    }

    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public final void setFlag(int flag, boolean value) {
        if (value) {
            flags |= flag;
        } else {
            flags &= ~flag;
        }
    }

    public final boolean isRead() {
        return !hasFlag(4);
    }

    /**
     * The sender's login: the user name qualified with the server.
     */
    public final String getLogin() {
        return Lists.qualify(server, userName);
    }

    /**
     * Takes the header fields from a parsed reply row, in the order id, from, to, cc, bcc, date,
     * body. Missing trailing fields keep their values.
     */
    public final void update(Object item) {
        Vector row = (Vector) item;
        String[] values = {id, from, to, cc, bcc, date, body};
        for (int i = 0; i < values.length && i < row.size(); i++) {
            Object value;
            if ((value = row.elementAt(i)) != null) {
                values[i] = value.toString();
            }
        }
        id = values[0];
        from = values[1];
        to = values[2];
        cc = values[3];
        bcc = values[4];
        date = values[5];
        body = values[6];
    }

    /**
     * Takes the compose data from a parsed reply row, in the order address, user name, server,
     * account, prefix, suffix, caption, reference, then the remaining entries as options, and
     * marks the data loaded.
     */
    public final void apply(Object item) {
        Vector row = (Vector) item;
        String[] values = {address, userName, server, account, prefix, suffix, caption, ref};
        int count = row.size();
        for (int i = 0; i < values.length && i < count; i++) {
            Object value;
            if ((value = row.elementAt(i)) != null) {
                values[i] = value.toString();
            }
        }
        address = values[0];
        userName = values[1];
        server = values[2];
        account = values[3];
        prefix = values[4];
        suffix = values[5];
        caption = values[6];
        ref = values[7];
        if (count > values.length) {
            options = new Object[count - values.length];
            for (int i = 0; i < options.length; i++) {
                options[i] = row.elementAt(values.length + i);
            }
        }
        setFlag(1, true);
    }
}
