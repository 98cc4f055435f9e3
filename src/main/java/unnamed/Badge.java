package unnamed;

import java.util.Vector;

/**
 * The peer badge: the account reported with a position lookup, and the place the lookup returned,
 * shown on the map as a record.
 */
public final class Badge {

    private static MapRecord shown;

    /**
     * The given account when it is logged in, otherwise the first logged-in ClientSession of the
     * account list (slot 1237); null when there is none.
     */
    public static final ClientSession findPeer(ClientSession client) {
        // An account that is not ready is passed over in favour of the list, never returned.
        if (client != null && client.isReady()) {
            return client;
        }
        Vector lists = Registry.getVector(1237);
        for (int i = 0, n = Lists.size(lists); i < n; i++) {
            ContactList list = ContactList.listAt(lists, i);
            if (list instanceof ClientSession && list.isReady()) {
                return (ClientSession) list;
            }
        }
        return null;
    }

    /**
     * Replaces the badge with the looked-up place (x and y texts, title, layer, text). Missing
     * coordinates, as after a failed lookup, only remove the old badge.
     */
    public static final void show(String x, String y, String title, String layer, String text) {
        // The previous badge is hidden and deactivated first, so even a call without coordinates
        // leaves no stale badge.
        if (shown != null) {
            shown.visible = false;
            shown.active = 0;
            shown = null;
            Cache.changed = true;
        }
        if (x == null || y == null) {
            MapState.viewChanged = true;
            return;
        }
        long now = System.currentTimeMillis();
        // Created and updated times are both now. A layer text sets the priority, and without one
        // setting 39 is used.
        MapRecord job = new MapRecord(Lists.hasText(title) ? title : text, now, now,
                Lists.hasText(layer) ? MapRecord.toPriority(Lists.parseInt(layer)) : Registry.getInt(39));
        job.longitude = AccountStore.parseX(x);
        job.latitude = AccountStore.parseY(y);
        job.active = 1;
        job.iconType = 2;
        // The record is kept so that the next call can hide it.
        shown = job;
        MapState.showRecord(job);
    }
}
