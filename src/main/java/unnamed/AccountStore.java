package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Keeps the accounts (the ContactList vector in Registry slot 1237) and the queries over them,
 * plus the text forms of map coordinates and times.
 */
public final class AccountStore {

    /**
     * The account vector, created on first use.
     */
    public static final Vector accounts() {
        Vector v;
        if ((v = Registry.getVector(1237)) == null) {
            // The vector is created once from the pool; later calls return that same vector.
            Registry.setSlot(1237, v = BufferPool.acquireVector());
        }
        return v;
    }

    public static final int count() {
        return accounts().size();
    }

    public static final ContactList accountAt(int index) {
        return ContactList.listAt(accounts(), index);
    }

    /**
     * Stores the account settings (no contacts) under the account's own key.
     */
    public static final void saveList(ContactList list) {
        PacketBuffer buf = BufferPool.newPacket();
        list.writeList(buf, false, false);
        list.writeExtra(buf);
        Images.save(list.buildKey(), buf);
    }

    /**
     * A new account of a kind (its list type), null for a kind this program does not make.
     */
    public static final ContactList create(int kind, int id, String login, String password) {
        switch (kind) {
            case 0:
                return new ClientSession(id, login, password);
            case 1:
                return new ProtocolSession(id, login, password);
            case 2:
                return new ChatSession(id, login, password);
            case 3:
                return new PositionService(id, login, password);
            case 4:
                return new MenuController(id, login, password);
            default:
                return null;
        }
    }

    /**
     * An account read back from what saveList stored: the type byte (list type | 8) picks the kind.
     */
    public static final ContactList create(PacketBuffer buf) {
        ContactList list;
        // Masking with 7 drops the bit 3 that platform() adds. Type values 5 to 7 give null.
        switch (buf.readUnsignedByte() & 7) {
            case 0:
                list = new ClientSession(buf);
                break;
            case 1:
                list = new ProtocolSession(buf);
                break;
            case 2:
                list = new ChatSession(buf);
                break;
            case 3:
                list = new PositionService(buf);
                break;
            case 4:
                list = new MenuController(buf);
                break;
            default:
                return null;
        }
        list.readExtra(buf);
        return list;
    }

    /**
     * Reads the saved accounts (stores named by ContactList.buildKey) at start; the first becomes
     * the current one.
     */
    public static final void load() {
        Vector names = DeviceInfo.listStores();
        Vector v = accounts();
        for (int i = 0, n = Lists.size(names); i < n; i++) {
            String name = (String) names.elementAt(i);
            ContactList list;
            try {
                // Only stores whose names start with '#' are read as accounts. An empty name, or a
                // store that fails to parse, lands in the catch below and is skipped.
                if (name.charAt(0) != '#' || (list = create(Images.load(name))) == null) {
                    continue;
                }
            } catch (Throwable t) {
                // a store that is no account (or was cut short) is left as it is
                continue;
            }
            int at = v.size();
            // Each account goes in after every account with a lower or equal id. This keeps the
            // vector ordered by id, with equal ids in the order read.
            while (at > 0 && accountAt(at - 1).id > list.id) {
                at--;
            }
            v.insertElementAt(list, at);
            // The stored login is read back lower-cased, so its key may name another store
            if (!name.equals(list.buildKey())) {
                // The store under the old name is emptied before the account is written under its
                // present key.
                Images.save(name, BufferPool.newPacket());
                saveList(list);
            }
        }
        if (v.size() > 0) {
            // The first account here is the lowest id, since the vector is sorted.
            Registry.setScreenSlot(v.firstElement());
        }
        reset();
    }

    /**
     * The editor's record (AccountStore.buildCode and the password): updates the current account when it
     * is of that kind, else adds a new one; it becomes current, is saved and starts.
     */
    public static final int submit(PacketBuffer record) {
        int kind = record.readUnsignedByte();
        String login = record.readCharString();
        String password = record.readRemainingAscii();
        ContactList list = current(kind);
        int error;
        // beginLoad reads the password's first letter: without one the account cannot start
        if (TileLoader.isEmpty(password)) {
            return 305;
        }
        if (list != null) {
            // The key is taken before the update, so that a changed login can still empty the
            // store the old key named.
            String key = list.buildKey();
            if (0 != (error = list.updateIdentity(login, password))) {
                return error;
            }
            // A changed login changes the key, so the old store is emptied here and saveList below
            // writes the new one.
            if (!key.equals(list.buildKey())) {
                Images.save(key, BufferPool.newPacket());
            }
        } else {
            // The new id is one more than the highest id, or 1 with no accounts. Ids stay
            // distinct, and load places the new account last.
            int id = 0;
            for (int i = count(); --i >= 0; ) {
                id = Math.max(id, accountAt(i).id);
            }
            // A kind other than 0 to 4 is refused with the same 305 as a missing password.
            if ((list = create(kind, id + 1, login, password)) == null) {
                return 305;
            }
            accounts().addElement(list);
        }
        list.setAlias(Lists.trim(Registry.getString(1290)));
        Registry.setScreenSlot(list);
        saveList(list);
        // written now with the settings, whose format marker keeps the stores at the next start
        Registry.saveAll(true);
        reset();
        return list.start();
    }

    /**
     * Takes an account out of the vector and its store.
     */
    public static final void remove(ContactList list) {
        accounts().removeElement(list);
        Images.save(list.buildKey(), BufferPool.newPacket(), true);
        reset();
    }

    /**
     * The accounts and, last, an element that is none (the chooser's new-account row).
     */
    public static final Vector choices() {
        Vector v = BufferPool.acquireVector();
        for (int i = 0, n = count(); i < n; i++) {
            v.addElement(accountAt(i));
        }
        // The vector itself marks the new-account row, so its size is count() + 1 and callers find
        // that row by identity.
        v.addElement(v);
        return v;
    }

    /**
     * The current account when it is of that kind, else null.
     */
    public static final ContactList current(int kind) {
        ContactList list;
        return (list = Registry.getContactList()) != null && list.getListType() == kind ? list : null;
    }

    /**
     * Stored type byte of the current account (its list type with bit 3 set), 0 without one.
     */
    public static final int platform() {
        ContactList list;
        return (list = Registry.getContactList()) == null ? 0 : list.getListType() | 8;
    }

    public static final Vector clientSessions() {
        Vector v = BufferPool.acquireVector();
        for (int i = 0, n = count(); i < n; i++) {
            ContactList list;
            if ((list = accountAt(i)) instanceof ClientSession) {
                v.addElement(list);
            }
        }
        return v;
    }

    /**
     * ClientSession accounts that are connected now.
     */
    public static final Vector connectedSessions() {
        Vector v = clientSessions();
        // Walking backwards means a removal never shifts the elements still to be checked.
        for (int i = v.size(); --i >= 0; ) {
            if (!ContactList.listAt(v, i).isReady()) {
                v.removeElementAt(i);
            }
        }
        return v;
    }

    /**
     * Every contact of every account.
     */
    public static final Vector getContacts() {
        Vector v = BufferPool.acquireVector();
        for (int i = 0, n = count(); i < n; i++) {
            Vector all = accountAt(i).getAllContacts();
            for (int j = 0, m = all.size(); j < m; j++) {
                v.addElement(all.elementAt(j));
            }
            // The per-account vector goes back to the pool once it is copied.
            BufferPool.releaseVector(all);
        }
        return v;
    }

    /**
     * Contacts of one account, or of all accounts for a null target.
     */
    public static final Vector selectFor(ContactList target) {
        if (target != null) {
            return target.getAllContacts();
        }
        return getContacts();
    }

    /**
     * User groups of one account, or of all accounts for a null target.
     */
    public static final Vector listFor(ContactList target) {
        Vector v = BufferPool.acquireVector();
        for (int i = 0, n = count(); i < n; i++) {
            ContactList list = accountAt(i);
            if (target == null || target == list) {
                Vector groups = list.getChildren();
                for (int j = 0, m = groups.size(); j < m; j++) {
                    v.addElement(groups.elementAt(j));
                }
            }
        }
        return v;
    }

    /**
     * The places of the contacts of every account that have sent one (map markers of kind 3), in
     * a vector of the pool that the caller releases.
     */
    public static final Vector contactPlaces() {
        Vector v = getContacts();
        // This walks backwards for the same reason as connectedSessions. Each kept contact is
        // replaced in place by its place.
        for (int i = v.size(); --i >= 0; ) {
            Object place;
            if (!(v.elementAt(i) instanceof ClientContact) || (place = ((ClientContact) v.elementAt(i)).place) == null) {
                v.removeElementAt(i);
            } else {
                v.setElementAt(place, i);
            }
        }
        return v;
    }

    public static final void reset() {
        Cache.changed = true;
    }

    /**
     * Password and login of the current ClientSession account, null without one.
     */
    public static final String[] clientCredentials() {
        ClientSession session;
        if ((session = Registry.getClientSession()) == null) {
            return null;
        }
        // Password first, then login.
        return new String[] {session.password, session.name};
    }

    /**
     * Checks the account form: a login is needed, and a connected account cannot be changed.
     */
    public static final int validate(int mode, ContactList list, String login, String title) {
        if (TileLoader.isEmpty(login)) {
            return 305;
        }
        // Only a busy account of the form's own kind is refused; a busy account of another kind
        // passes.
        if (list != null && list.getListType() == mode && list.isBusy()) {
            return 304;
        }
        return 0;
    }

    /**
     * Start of an account record: the kind byte and the login; the caller appends the password.
     */
    public static final PacketBuffer buildCode(int mode, String login) {
        return BufferPool.newPacket().appendByte(mode).appendPrefixedAscii(login);
    }

    /**
     * Longitude text in degrees to a map x.
     */
    public static final long parseX(String text) {
        return MenuController.toRadians(Double.parseDouble(text.trim()));
    }

    /**
     * Latitude text in degrees to a map y.
     */
    public static final long parseY(String text) {
        return MenuController.meridianDistance(Double.parseDouble(text.trim()));
    }

    /**
     * Day/month/year and hours:minutes of a time in milliseconds.
     */
    public static final String format(long time) {
        Calendar c;
        (c = Calendar.getInstance()).setTime(new Date(time));
        // Calendar months count from 0, hence the + 1. The device's default time zone applies.
        return BufferPool.buildNameString(BufferPool.acquireStringBuffer()
                .append(Lists.twoDigits(c.get(Calendar.DAY_OF_MONTH))).append('/')
                .append(Lists.twoDigits(c.get(Calendar.MONTH) + 1)).append('/')
                .append(c.get(Calendar.YEAR)).append(' ')
                .append(Lists.twoDigits(c.get(Calendar.HOUR_OF_DAY))).append(':')
                .append(Lists.twoDigits(c.get(Calendar.MINUTE))));
    }
}
