package unnamed;

/**
 * Second phase of the mail sync (MenuController.runSync): once the server accepted the changes,
 * the account's folders are loaded again, and runSync polls here until that is done.
 */
final class FolderReload {
    private static ClientSession pending;

    /**
     * Marks the folders of the current account for reloading; ClientSession.loadFrom clears the
     * flag when the new folder data has been read.
     */
    public static final void start() {
        ClientSession client;
        (client = Registry.getClientSession()).dirty = true;
        // A second start replaces the earlier client, and only the latest one is watched.
        pending = client;
    }

    /**
     * 0 while the reload is still outstanding, then 43 (show the folder) once; with nothing
     * started it also answers 43, so a poll never waits forever.
     */
    public static final int poll() {
        ClientSession client = pending;
        if (client != null && client.dirty) {
            return 0;
        }
        // Once the client is dropped, later polls answer 43 at once until start runs again.
        pending = null;
        return 43;
    }
}
