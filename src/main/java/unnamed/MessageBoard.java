package unnamed;

import java.util.Hashtable;

/**
 * A mail folder: its messages by id and its count of unread messages.
 */
final class MessageBoard {
    public final Hashtable messages = new Hashtable();
    public int unread;

    /**
     * The message with this id, loaded or not, or null.
     */
    public final MessageEntry get(String id) {
        return id != null ? (MessageEntry) messages.get(id) : null;
    }

    /**
     * The message with this id when its body has been loaded, else null (the caller then fetches
     * it).
     */
    public final MessageEntry find(String id) {
        MessageEntry entry;
        return (entry = get(id)) != null && entry.body != null ? entry : null;
    }

    /**
     * Counts one message more (true) or one less (false) as unopened.
     */
    public final void setOpen(boolean open) {
        if (open) {
            unread++;
        } else if (unread > 0) {
            unread--;
        }
    }
}
