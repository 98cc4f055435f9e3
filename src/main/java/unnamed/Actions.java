package unnamed;

import java.util.Vector;

// Actions of the account menu, and the rows checked in the current list screen.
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
        account.completeTask();
        Codec.remove(account);
        if (Registry.getContactList() == account) Registry.setScreenSlot(null);
        Cache.dirty = true;
    }

    // Puts the account's login into the text being composed (slot 1275).
    public static final void share(ClientSession account) {
        Registry.setBuffer(1275, BufferPool.acquireStringBuffer().append(account.getName()));
    }

    public static final Vector selection() {
        return MenuController.collectChecked(Screens.current(), 0);
    }
}
