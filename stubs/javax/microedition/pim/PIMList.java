/* Stand-in for JSR-75 javax.microedition.pim.PIMList: the address book's items (see PIM). */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

public class PIMList {
    private final Vector items;

    PIMList(Vector items) {
        this.items = items;
    }

    public Enumeration items() {
        return items.elements();
    }

    /**
     * Does nothing here; in JSR-75, calls on a closed list throw PIMException.
     */
    public void close() {
    }
}
