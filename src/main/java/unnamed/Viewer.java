package unnamed;

/**
 * Opens map records and map objects chosen from lists (MenuController.doAction and handleRecord).
 */
final class Viewer {

    // The record last chosen from a list and shown, which MapOverlay.drawSelectedIcon draws each frame
    static MapRecord selected;

    /**
     * The object takes the map focus, so the overlay draws it as the selected one.
     */
    public static final void open(MapItem item) {
        Focus.set(item);
        // Set after the focus change, not before, so whatever reads the flag already sees the new
        // focus.
        Cache.dirty = true;
    }

    /**
     * Adds the record to the jobs drawn on the map (shown or hidden as visible says) and moves the
     * map to it when it is shown, as the selected object.
     */
    public static final void show(MapRecord record, boolean visible) {
        ContactGroup.addJob(record, visible);
        if (visible) {
            MapState.setPosition(record.longitude, record.latitude);
            // Only a shown record becomes selected; a hidden one leaves the earlier selection in
            // place.
            selected = record;
        }
        // Set in both cases, since the job list changed even when the record stays hidden.
        Cache.dirty = true;
    }
}
