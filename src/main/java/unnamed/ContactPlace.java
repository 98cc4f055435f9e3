package unnamed;

/**
 * A contact's place on the map (MapItem kind 3, a single marker that MapOverlay.drawContactPlaces merges
 * with others in its cell into a cluster): the location record of the contact that a ClientSession
 * location notice (0x1077) sets, read the way the account's own record is (SyncRecord).
 */
final class ContactPlace implements MapItem {
    private final ClientContact contact;
    private final SyncRecord place = new SyncRecord();
    /**
     * set() puts its key to -1 whenever the place changes, so the mapped coordinates are worked
     * out again.
     */
    private final KeyedPairCache mapped = new KeyedPairCache();
    private boolean shown;

    ContactPlace(ClientContact contact) {
        this.contact = contact;
    }

    // The fields in the order SyncRecord.toStringArray writes them; a record that does not read
    // as a place leaves none
    final void set(String[] values) {
        try {
            place.assign(values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7]);
        } catch (Throwable t) {
            // Any failure, including fewer than eight values, resets the record instead of keeping
            // the old place.
            place.reset();
        }
        mapped.key = -1;
        // the cells are laid out again with the new place
        MapOverlay.placeGrid = null;
    }

    public final int getMapKind() {
        return 3;
    }

    public final boolean isActive() {
        // Only a valid place is offered, and a place already on screen is not offered again.
        return !shown && place.isValid();
    }

    public final void onShow() {
        shown = true;
    }

    public final void onHide() {
        shown = false;
    }

    public final int getMapX() {
        // x is taken from the record's end time and y from its start time, each cast to int.
        return (int) place.getEndTime();
    }

    public final int getMapY() {
        return (int) place.getStartTime();
    }

    public final String getLabel() {
        StringBuffer sb = BufferPool.acquireStringBuffer().append(contact.getName());
        String label;
        if (Lists.isNotEmpty(label = place.label)) {
            // The label follows the contact name after ". "; with no label, only the name is
            // shown.
            sb.append('.').append(' ').append(label);
        }
        return BufferPool.buildNameString(sb);
    }

    public final int getLayer() {
        return place.getRetryCount();
    }

    public final boolean isEnabled() {
        return place.isValid() && !place.pending;
    }

    public final int mapXAt(int i) {
        return mapped.firstFor(i, this);
    }

    public final int mapYAt(int i) {
        return mapped.secondFor(i, this);
    }
}
