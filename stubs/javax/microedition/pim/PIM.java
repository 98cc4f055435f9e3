/*
 * Stand-in for the JSR-75 PIM API (javax.microedition.pim), which MicroEmulator does not have: the
 * phone's address book. Only the members the program calls. The address book is read from the
 * UTF-8 file the system property "pim.contacts" names, one contact a line: the name, a TAB, then
 * its phone numbers separated by commas. Without the property the address book is empty.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static final PIM instance = new PIM() {
    };

    public static PIM getInstance() {
        return instance;
    }

    public PIMList openPIMList(int type, int mode) throws PIMException {
        // An unknown type gives PIMException here, where JSR-75 throws IllegalArgumentException.
        // The mode is ignored.
        if (type != CONTACT_LIST) {
            throw new PIMException("no list of type " + type);
        }
        Vector items = new Vector();
        String file = System.getProperty("pim.contacts");
        if (file != null) {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                try {
                    String line;
                    while ((line = in.readLine()) != null) {
                        int tab = line.indexOf('\t');
                        if (tab > 0) {
                            items.addElement(new Contact(line.substring(0, tab), line.substring(tab + 1).split(",")));
                        }
                    }
                } finally {
                    in.close();
                }
            } catch (java.io.IOException e) {
                throw new PIMException(e.toString());
            }
        }
        return new PIMList(items);
    }
}
