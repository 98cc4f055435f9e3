package unnamed;

/**
 * Mail compose tools. The compose form itself is filled by RequestTask.prepareSubmit.
 */
final class MessageSender {

    /**
     * Shows the attachment list of the compose form (screen 4854) with the rows already picked,
     * while tools mode (flag 1604, set by Dispatcher.showTools) stays on.
     */
    public static final void openTools() {
        Screens.show(Screens.create(4854));
        TileLoader.markReady();
    }
}
