package unnamed;

import java.util.Enumeration;

/**
 * The message list of a mail folder (screen 1680): the interpreter step after the folder list's
 * select (Task.handleBoard) fetches the folder's pages through PageNavigator (worker 37) behind a
 * wait dialog, then lists the folder's messages (BoardMessage.buildView); a chosen message opens in
 * GpsTracker.showMessage.
 */
final class BoardView {

    // Engine 350: fetch the pages of folder 1530
    public static final void open() {
        // Clears the navigator before the fetch, so a code left by an earlier run is not taken for
        // this one.
        PageNavigator.startInactive();
        BufferPool.storeResult(350, 822);
    }

    // The dialog's poll: 351 once the pages are in; an error code is shown
    public static final int poll() {
        // 0 means the pages are still coming and the dialog keeps polling. 43 means they arrived
        // and leads to 351. Any other code is shown as a notice, and 4 is returned.
        int code = PageNavigator.takeErrorCode();
        if (code == 0) {
            return 0;
        }
        if (code != 43) {
            AppCommands.showNotice(code);
            return 4;
        }
        return 351;
    }

    // Engine 351: the folder's messages in server order, the focus on the message navigateTo
    // left in 1345 when the list scrolled into another page
    public static final void show() {
        Board board = Registry.getClientSession().findRecordById(Registry.getInt(1530));
        ScrollMenu screen = Screens.create(1680);
        screen.addItem(board.buildHeader());
        String focus = Registry.getString(1345);
        for (Enumeration items = board.itemsInOrder(); items.hasMoreElements(); ) {
            BoardMessage message = (BoardMessage) items.nextElement();
            // With no focus kept in 1345 nothing matches, and the cursor stays where the screen
            // put it.
            if (message.key.equals(focus)) {
                // This is read before the row is added, so it is the index of that row. The header
                // sits at 0, so the first message is 1.
                screen.cursorIndex = screen.items.size();
            }
            screen.addItem(message.buildView(board, false));
        }
        Screens.show(screen);
    }

    // Select 352: a message row fetches the message's text (BufferPool.init, 48), which then
    // opens it (299, GpsTracker.showMessage)
    public static final int select(Object data) {
        if (!(data instanceof BoardMessage)) {
            return 0;
        }
        Registry.setString(1346, ((BoardMessage) data).key);
        // The opened message finds its folder through 1531, not through 1530.
        Registry.setInt(1531, Registry.getInt(1530));
        BufferPool.setCounters(299, 0);
        return 48;
    }

    // Engine 354, the list's # key: the options 4643 (MenuController.refreshStatus) of the focused
    // message, as select names it, or of none on the header row
    public static final void options() {
        RichElement row = Screens.current().getFocusedItem();
        // On the header row, or with nothing focused, 1346 is set to null and the options act on
        // no message.
        Registry.setString(1346, row != null && row.data instanceof BoardMessage ? ((BoardMessage) row.data).key : null);
        Registry.setInt(1531, Registry.getInt(1530));
        MenuController.refreshStatus();
    }

    // Engine 390, the message options' mark rows (and GpsTracker.showMessage opening an unread
    // message): the messages in 1355 get mark 1548 (2 read, 1 unread, 6 and 7 the other marks),
    // posted as the move is (MenuController.startSend) with the mark in place of the target
    public static final int mark() {
        PacketBuffer body = BufferPool.newPacket().appendVarInt(723738);
        Board board = Registry.getClientSession().findRecordById(Registry.getInt(1530));
        int mode = Registry.getInt(1548);
        for (Enumeration items = Registry.getVector(1355).elements(); items.hasMoreElements(); ) {
            String key = (String) items.nextElement();
            // Every key is posted, including one that is not in the loaded folder.
            body.appendVarInt(264638).appendObject(key);
            BoardMessage message;
            // Only marks 1 and 2 change local state. Marks 6 and 7 are only posted.
            if ((mode == 1 || mode == 2) && (message = board.getItem(key)) != null) {
                // a message whose read state changes moves the folder's and the account's unread counts
                if (message.isEditable() == (mode == 1)) {
                    board.adjustCount(mode == 1);
                    Registry.getClientSession().setUpdateFlag(mode == 1);
                }
                message.setFlag(4, mode == 1);
            }
        }
        // One request carries all the keys, with the mark appended as decimal text. An empty 1355
        // still posts a body with no keys.
        HttpRequests.submit(Net.build(BufferPool.newPacket().appendVarInt(2230900).appendVarInt(1051566).appendVarInt(65755).appendVarInt(462384).appendVarInt(724260).appendVarInt(658751).appendVarInt(1182461).appendVarInt(1029).appendIntText(mode).takeString(), body));
        return 0;
    }
}
