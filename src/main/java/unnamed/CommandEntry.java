package unnamed;

/**
 * An entry that runs its own action when chosen in the menu instead of the default one.
 */
public abstract class CommandEntry extends HistoryEntry {

    /**
     * The source list goes straight to HistoryEntry; a subclass adds only perform().
     */
    public CommandEntry(ContactList source) {
        super(source);
    }

    /**
     * Runs the action with the given menu code and returns the next action code.
     */
    public abstract int perform(int action);
}
