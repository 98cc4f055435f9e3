package unnamed;

// Session kind of the map position service (opened by Dispatcher.openAccountAlt). Its statics
// keep the service settings the server sends (Dispatcher.readConfig and readConfigShort), send the
// slots of an image send and merge the reply of the position query into the places list.
abstract class PositionAccount extends ContactList {
    // query interval of the service in seconds (setting 262)
    public static int interval;

    // service settings as last sent by the server
    private static int version;
    private static float scale;
    private static int mode;
    private static int level;
    // the slots sent last, until the service answers with merge()
    private static Object[] sent;

    PositionAccount(int id, String name, String password) {
        super(id, name, password);
    }

    PositionAccount(PacketBuffer buffer) {
        super(buffer);
    }

    // The text the kind is named by in a sync block (ContactList.buildSyncPacket): the title of its form 3475
    public int getExtraFlags() {
        return 1123;
    }

    public static final void setVersion(byte b) {
        // The byte is widened with its sign, so values from 0x80 up are stored as negative.
        // setMode and setLevel do the same.
        version = b;
    }

    public static final void setScale(float f) {
        scale = f;
    }

    public static final void setMode(byte b) {
        mode = b;
    }

    public static final void setLevel(byte b) {
        level = b;
    }

    // The current session is signed in.
    public static final boolean isConnected() {
        ContactList session;
        // Checks the current session, which need not be the kind-3 account.
        return (session = Registry.getContactList()) != null && session.isReady();
    }

    // An image send is waiting for the service's answer. (Named isBusy at the call site, which a
    // static member of a ContactList subclass cannot be.)
    public static final boolean isSending() {
        return sent != null;
    }

    // Sends the payload of the slots (element 3) on the kind-3 account's session, whichever
    // account is current; returns the next action.
    public static final int submit(Object[] slots) {
        ContactList session = null;
        int error;
        // The loop counts down and keeps overwriting, so with several kind-3 accounts the one with
        // the lowest index is used.
        for (int i = AccountStore.count(); --i >= 0; ) if (AccountStore.accountAt(i).getListType() == 3) session = AccountStore.accountAt(i);
        if (session == null) return AppCommands.showError(303);
        if (0 != (error = session.tryWrite((PacketBuffer)slots[3]))) return AppCommands.showError(error);
        // Set only after a successful write, so a failed write leaves no send pending.
        sent = slots;
        return 0;
    }

    // The reply lists places; they are merged into the stored entries by the service mode.
    public static final void merge(PacketBuffer reply) {
        BufferPool.sendEntries(reply, mode);
        // Cleared after merging, so isSending turns false only once the places are stored.
        sent = null;
    }
}
