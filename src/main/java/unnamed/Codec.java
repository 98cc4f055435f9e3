package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Keeps the accounts (the ContactList vector in Registry slot 1237) and the queries over them,
 * plus the text forms of map coordinates and times.
 */
public final class Codec {

    private static Vector listeners;

    /**
     * The account vector, created on first use.
     */
    public static final Vector accounts() {
        Vector v;
        if ((v = Registry.getVector(1237)) == null) {
            Registry.setSlot(1237, v = BufferPool.acquireVector());
        }
        return v;
    }

    public static final int count() {
        return accounts().size();
    }

    public static final ContactList getNode(int index) {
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
     * Stored type byte of the current account (its list type with bit 3 set), 0 without one.
     */
    public static final int platform() {
        ContactList list;
        return (list = Registry.getContactList()) == null ? 0 : list.getListType() | 8;
    }

    public static final Vector getSessions() {
        Vector v = BufferPool.acquireVector();
        for (int i = 0, n = count(); i < n; i++) {
            ContactList list;
            if ((list = getNode(i)) instanceof ClientSession) {
                v.addElement(list);
            }
        }
        return v;
    }

    /**
     * ClientSession accounts that are connected now.
     */
    public static final Vector collectOutgoing() {
        Vector v = getSessions();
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
            Vector all = getNode(i).getAllContacts();
            for (int j = 0, m = all.size(); j < m; j++) {
                v.addElement(all.elementAt(j));
            }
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
            ContactList list = getNode(i);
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
     * Accounts that are map markers (Listener), kept until reset().
     */
    public static final Vector nearbyListeners() {
        if (listeners == null) {
            listeners = BufferPool.acquireVector();
            for (int i = 0, n = count(); i < n; i++) {
                ContactList list;
                if ((list = getNode(i)) instanceof Listener) {
                    listeners.addElement(list);
                }
            }
        }
        return listeners;
    }

    public static final void reset() {
        listeners = null;
        Cache.changed = true;
    }

    /**
     * Password and login of the current ClientSession account, null without one.
     */
    public static final String[] readPortConfig() {
        ClientSession session;
        if ((session = Registry.getClientSession()) == null) {
            return null;
        }
        return new String[] {session.account, session.name};
    }

    /**
     * Checks the account form: a login is needed, and a connected account cannot be changed.
     */
    public static final int validate(int mode, ContactList list, String login, String title) {
        if (TileLoader.isEmpty(login)) {
            return 305;
        }
        if (list != null && list.isBusy()) {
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
        return BufferPool.buildNameString(BufferPool.acquireStringBuffer()
                .append(Lists.twoDigits(c.get(Calendar.DAY_OF_MONTH))).append('/')
                .append(Lists.twoDigits(c.get(Calendar.MONTH) + 1)).append('/')
                .append(c.get(Calendar.YEAR)).append(' ')
                .append(Lists.twoDigits(c.get(Calendar.HOUR_OF_DAY))).append(':')
                .append(Lists.twoDigits(c.get(Calendar.MINUTE))));
    }
}
