package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Base of the contact groups (MenuGroup, Folder, Section): a titled, collapsible list of entries
 * owned by one ContactList. The statics keep the map's track list (MapRecord records).
 */
public abstract class ContactGroup implements KeyProvider {

    /**
     * Owning list; null for the placeholder groups built with no session.
     */
    public final ContactList owner;

    /**
     * Entries of the group; contacts is the same vector.
     */
    public final Vector items;
    /**
     * Same vector as items, not a copy: a change made through either name shows in both.
     */
    public final Vector contacts;

    public boolean collapsed;

    /**
     * Title shown in the list; name and alias hold the same text for lookups and requests.
     */
    public String title;
    public String name;
    public String alias;

    /**
     * One track list shared by every group. It stays null until addJob, setJobs or listEntries
     * creates it.
     */
    private static Vector jobs;
    /**
     * Set by setVisible(false). Tracks added while it is set start hidden (addJob).
     */
    private static boolean hidden;
    /**
     * Set by fail(), and cleared by search, parse and updateNetworkState.
     */
    private static boolean networkDown;

    public ContactGroup(ContactList owner) {
        this.owner = owner;
        items = BufferPool.acquireVector();
        contacts = items;
    }

    /**
     * Group kind; the subclasses return their level or count.
     */
    public abstract int getKind();

    public final void rename(String s) {
        title = s;
        name = s;
        alias = s;
        Cache.changed = true;
    }

    public final void appendItem(Object item) {
        items.addElement(item);
        Cache.changed = true;
    }

    /**
     * Adds the item unless the group already holds it.
     */
    public final void add(Object item) {
        // Vector.contains compares with equals(), so an equal item is not added a second time.
        if (!items.contains(item)) {
            appendItem(item);
        }
    }

    public final void removeItem(HistoryEntry entry) {
        // Cache.changed is marked only when an element was actually removed.
        if (items.removeElement(entry)) {
            Cache.changed = true;
        }
    }

    public final boolean containsItem(HistoryEntry entry) {
        return items.contains(entry);
    }

    public final HistoryEntry getItem(int index) {
        return (HistoryEntry) items.elementAt(index);
    }

    public final boolean isExpanded() {
        return !collapsed;
    }

    /**
     * Flips the collapsed state; 0 tells the caller nothing else is to be opened.
     */
    public final int toggleCollapsed() {
        collapsed = !collapsed;
        Cache.changed = true;
        return 0;
    }

    /**
     * Header row: the title with the entry count, count -1 meaning the group's own size.
     */
    public final RichElement buildLabel(int count) {
        // For a title of "Friends", count -1 and 3 entries, the text is "Friends (3)".
        StringBuffer sb = BufferPool.acquireStringBuffer().append(title).append(' ').append('(')
                .append(count < 0 ? items.size() : count).append(')');
        return RichElement.createText(title).addCode(getKind())
                .addText(BufferPool.buildNameString(sb)).setData(this);
    }

    /**
     * Writes the entry count, each entry's attach() form and the collapsed flag; a short write
     * stores no entries.
     */
    public void writeState(PacketBuffer buf, boolean full) {
        // A short write still writes a count of 0 and the flag, so the reader sees the same layout
        // either way.
        int n = full ? items.size() : 0;
        buf.appendIntLE(n);
        for (int i = 0; i < n; i++) {
            getItem(i).attach(buf);
        }
        buf.appendBoolean(collapsed);
    }

    /**
     * Groups sort by kind, then by lower-cased title.
     */
    public final int getKey(Object match) {
        ContactGroup other = (ContactGroup) match;
        int k;
        // Kind decides first. Titles are compared only within one kind, case-insensitively, and a
        // null title compares as the empty string.
        if (0 != (k = getKind() - other.getKind())) {
            return k;
        }
        String a = title != null ? title.toLowerCase() : "";
        String b = other.title != null ? other.title.toLowerCase() : "";
        return a.compareTo(b);
    }

    public final String toString() {
        return title;
    }

    /**
     * Track list: the given vector holds the MapRecord records from now on.
     */
    // The track list is also the record list of slot 1400 (MenuController.showRecordList)
    public static final void setJobs(Vector v) {
        Registry.setSlot(1400, jobs = v);
    }

    public static final Vector getJobs() {
        return jobs;
    }

    public static final void addJob(MapRecord job, boolean visible) {
        if (jobs == null) {
            setJobs(BufferPool.acquireVector());
        }
        // While all tracks are hidden, a new track stays hidden whatever visible says.
        job.visible = visible && !hidden;
        // A track already listed is not added again, but its visible flag has still been updated
        // above.
        if (!jobs.contains(job)) {
            jobs.addElement(job);
        }
        Cache.changed = true;
    }

    public static final Enumeration listEntries() {
        if (jobs == null) {
            jobs = BufferPool.acquireVector();
        }
        return jobs.elements();
    }

    /**
     * Shows or hides every track at once; the badge is drawn inverted while they are hidden.
     */
    public static final void setVisible(boolean visible) {
        // hidden also governs tracks added later through addJob.
        hidden = !visible;
        for (int i = Lists.size(jobs); --i >= 0; ) {
            ((MapRecord) jobs.elementAt(i)).visible = visible;
        }
        Cache.changed = true;
    }

    public static final boolean isInverted() {
        return hidden || networkDown;
    }

    /**
     * Drops tracks that are neither active nor shown, and clears the failure mark.
     */
    public static final void updateNetworkState() {
        networkDown = false;
        // Walks from the end so that removeElementAt does not shift entries still to be visited.
        for (int i = Lists.size(jobs); --i >= 0; ) {
            MapRecord job = (MapRecord) jobs.elementAt(i);
            // A track is kept while it is either active or still shown.
            if (job.active == 0 && !job.visible) {
                jobs.removeElementAt(i);
            }
        }
        Cache.changed = true;
    }

    /**
     * Starts the lookup on worker 9, which reads the reply into parse() or calls fail().
     */
    public static final void search(Object request) {
        // Clears the failure mark so the badge is not drawn inverted while the new lookup runs.
        networkDown = false;
        new CommandWorker(9, request);
    }

    /**
     * The places search reply: a list of places (title, x and y as map objects carry them), each
     * added as a shown record, which the track list then offers.
     */
    public static final void parse(PacketBuffer buf) {
        Vector found = (Vector) Painter.parse(buf);
        networkDown = false;
        // Walks the places from the end, so they are added in the reverse of the reply's order.
        for (int i = Lists.size(found); --i >= 0; ) {
            Object place = found.elementAt(i);
            MapRecord job = new MapRecord(Painter.getField(place, 268454));
            job.longitude = AccountStore.parseX(Painter.getField(place, 197050));
            job.latitude = AccountStore.parseY(Painter.getField(place, 197054));
            // Found places are shown unless all tracks are hidden at the time.
            addJob(job, true);
        }
        Cache.changed = true;
    }

    public static final void fail() {
        // The mark inverts the badge (isInverted) until the next search, parse or
        // updateNetworkState.
        networkDown = true;
        Cache.changed = true;
    }
}
