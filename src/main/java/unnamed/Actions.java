package unnamed;

import java.util.Vector;

// Actions of the account menu, and the accounts its other jobs run for.
final class Actions {
    // Connects an idle account or ends the load of a busy one; it becomes the current session.
    public static final void open(ClientSession account) {
        Registry.setScreenSlot(account);
        account.start();
    }

    // Makes the account current and puts its login into the login form slot (1299).
    public static final void edit(ClientSession account) {
        Registry.setScreenSlot(account);
        Registry.setString(1299, account.getName());
    }

    // Stops the account and takes it out of the accounts and their store; it is no longer the
    // current session.
    public static final void delete(ClientSession account) {
        // The account is stopped before it leaves the store. The current session is cleared only
        // when it was this account.
        account.completeTask();
        AccountStore.remove(account);
        if (Registry.getContactList() == account) Registry.setScreenSlot(null);
        Cache.dirty = true;
    }

    // Puts the account's login into the text being composed (slot 1275).
    public static final void share(ClientSession account) {
        Registry.setBuffer(1275, BufferPool.acquireStringBuffer().append(account.getName()));
    }

    // The accounts the menu's jobs can run for (Dispatcher.setMultiFlag, handleMultiCode: the
    // chooser lists them, BufferPool.addAll); the rows of the menu itself are checked nowhere.
    public static final Vector selection() {
        // This returns a new pooled vector on every call.
        return AccountStore.clientSessions();
    }
}
