package unnamed;

/**
 * Target of the map screen's network updates: the screen kind and account they are for, and
 * whether updates are on (mirrors flag 1428, see GpsTracker.toggleEnabled).
 */
final class MapUpdates {
    public static boolean enabled;
    private static int targetKind;
    private static ContactList targetAccount;

    private MapUpdates() {
    }

    /**
     * Forgets the previous target and switches updates off until the caller sets them again.
     */
    public static final void reset() {
        targetKind = 0;
        targetAccount = null;
        // Updates stay off until set again; setTarget does not change enabled.
        enabled = false;
    }

    /**
     * A null account means the current one.
     */
    public static final void setTarget(int kind, ContactList account) {
        // enabled is left as it is.
        targetKind = kind;
        targetAccount = account;
    }
}
