package unnamed;

import java.util.Hashtable;

/**
 * Key/value pairs kept per account (login and password); a new value replaces the old one.
 */
public final class Storage {

    private static Hashtable accounts;

    public static final void put(String login, String password, String key, String value) {
        if (accounts == null) {
            accounts = new Hashtable();
        }
        // Values are kept per login and password pair.
        String owner = TileLoader.concat(login, password);
        Hashtable values;
        if ((values = (Hashtable) accounts.get(owner)) == null) {
            accounts.put(owner, values = new Hashtable());
        }
        if (value == null) {
            // A null value removes the key; the account's table stays even when it is empty.
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
