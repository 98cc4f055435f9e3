package unnamed;

// A selected entry with boolean options: option i is kept as flag bit i of the entry, so setting
// it marks the entry (HistoryEntry.markAs) and its sort order follows.
abstract class Options extends HistoryEntry {
    Options(ContactList session) {
        super(session);
    }

    /**
     * The shift uses only the low five bits of i, so i = 32 sets the same bit as i = 0. Valid
     * options are 0 to 31.
     */
    public final void setOption(int i) {
        markAs(1 << i);
    }
}
