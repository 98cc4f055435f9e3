package unnamed;

// A contact offered by the account choosers (slot 1335, or the selection in 1364): its address
// (name), the item it stands for (id, selected when the contact is chosen) and its position in the
// list it was taken from.
abstract class Contact extends HistoryEntry {
    public final String name;
    public final Object id;
    private final int position;

    /**
     * The position is fixed at creation, so index() keeps returning it even if the source list
     * changes later.
     */
    Contact(ContactList session, String name, Object id, int position) {
        super(session);
        this.name = name;
        this.id = id;
        this.position = position;
    }

    public final int index() {
        return position;
    }
}
