package unnamed;

import java.util.Vector;

/**
 * Saved position of the contact list page, one per page key (a mode with its list or search key),
 * so a rebuilt page comes back with the same focus and scroll offset.
 */
final class PageState {
    // the list the contact page is limited to; null shows all lists
    public static ContactList target;
    // the list picked last in the account chooser
    public static ContactList account;

    private static Vector saved;
    private static PageState current;

    // focused label and scroll offset of the page
    public String pos;
    public int sub;
    // the key this state was saved under
    public Object state;
    private int mode;

    private PageState(int mode, Object state) {
        this.mode = mode;
        this.state = state;
    }

    /**
     * Makes the state saved under mode and key the current one, creating it when new. A list key
     * (or none) also becomes the page target.
     */
    public static final void apply(int mode, Object key) {
        // A key of any other type, such as a search key, leaves the current target as it is.
        if (key == null || key instanceof ContactList) {
            target = (ContactList) key;
        }
        current = find(mode, key);
    }

    private static final PageState find(int mode, Object key) {
        if (saved == null) {
            saved = new Vector();
        }
        PageState r;
        // Scans newest first. Keys match by identity or equals, so a null key matches only a null
        // key.
        for (int i = saved.size(); --i >= 0; ) {
            r = (PageState) saved.elementAt(i);
            if (r.mode == mode && (r.state == key || (r.state != null && r.state.equals(key)))) {
                return r;
            }
        }
        // Nothing ever removes entries, so one state stays for each distinct mode and key pair.
        saved.addElement(r = new PageState(mode, key));
        return r;
    }

    /**
     * The current state, by default the one of the contact page (mode 4) for the target.
     */
    public static final PageState currentTarget() {
        if (current == null) {
            current = find(4, target);
        }
        return current;
    }

    /**
     * Asks for the contact page to be rebuilt and repainted.
     */
    public static final void refresh() {
        Cache.changed = true;
        Cache.dirty = true;
    }

    /**
     * A change to the entry with this record name only matters when the page shows its list.
     */
    public static final void refresh(ContactList session, String name) {
        // A null target means every list is shown, so a change in any list counts.
        if (name != null && (target == null || target == session)) {
            refresh();
        }
    }

    /**
     * Called once the page was rebuilt: the rebuild request is done.
     */
    public static final void reset() {
        // Only changed is cleared. dirty stays as refresh set it.
        Cache.changed = false;
    }
}
