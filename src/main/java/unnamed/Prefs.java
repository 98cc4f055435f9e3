package unnamed;

// Preferences behind the place screens: the page shown, the sound switch (setting 89 mutes the
// alerts), the mode switch (slot 1456, 0 = on) and the label of the place being edited.
final class Prefs {
    // text id of the page the next prefs screen shows
    private static int page;
    // place whose label the label form edits, null for a new place
    private static Entry edited;

    public static final void select(int textId) {
        page = textId;
    }

    // A current place is needed by every action of these screens.
    public static final boolean isAvailable() {
        return AppCommands.current != null;
    }

    public static final void enableSound() {
        Registry.setInt(89, 0);
    }

    public static final void disableSound() {
        Registry.setInt(89, 1);
    }

    public static final void switchOn() {
        Registry.setInt(1456, 0);
    }

    public static final void switchOff() {
        Registry.setInt(1456, 1);
    }

    public static final void edit(Entry entry) {
        edited = entry;
        // Slot 1246 gets the current label so the label form opens with it; entry must not be null
        // here.
        Registry.setString(1246, entry.name());
    }

    // Renames the edited place, or keeps the label as the one of a new place (slot 1245).
    public static final void setLabel(String label) {
        if (edited != null) {
            edited.rename(label);
            // Cleared so that a later setLabel without edit() stores a new-place label instead of
            // renaming this place again.
            edited = null;
        } else Registry.setString(1245, label);
        Tracker.changed = true;
    }
}
