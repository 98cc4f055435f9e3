package unnamed;

// A place of the places list: its label and map position. AppCommands.current holds the one the
// place screens act on.
final class Entry {
    private String label;
    final long first;
    final long second;

    /**
     * The position parts are final, so only the label can change after construction, through
     * rename.
     */
    Entry(String label, long first, long second) {
        this.label = label;
        this.first = first;
        this.second = second;
    }

    public final String name() {
        return label;
    }

    // Used by Prefs.setLabel when the place is being edited.
    final void rename(String label) {
        this.label = label;
    }
}
