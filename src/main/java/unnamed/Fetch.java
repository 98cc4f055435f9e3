package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMList;

// Reads the phone's address book (JSR-75 PIM) behind a progress form for its three callers
// (Dispatcher.showSend, showSend3, checkConnection): start() reads it on its own thread; result()
// is then a Vector of {name, numbers[]}, the form slot 1283 keeps (numbers padded with nulls to
// three, as MenuController.addPhoneContact reads three), or the error text; null while it runs.
final class Fetch implements Runnable {
    private static Object result;

    /**
     * Clears the old outcome first, so a caller polling result() waits for this run instead of
     * reading the previous one.
     */
    public static final void start() {
        result = null;
        new Thread(new Fetch()).start();
    }

    public static final Object result() {
        return result;
    }

    public final void run() {
        Object read;
        try {
            PIMList list = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
            Vector entries = BufferPool.acquireVector();
            for (Enumeration items = list.items(); items.hasMoreElements(); ) {
                Contact contact = (Contact) items.nextElement();
                int count = contact.countValues(Contact.TEL);
                // There is room for at least three numbers, and unused places stay null.
                String[] numbers = new String[Math.max(3, count)];
                for (int i = count; --i >= 0; ) {
                    numbers[i] = contact.getString(Contact.TEL, i);
                }
                // A contact without a formatted name is still kept, with a null name.
                entries.addElement(new Object[] {contact.countValues(Contact.FORMATTED_NAME) > 0
                        ? contact.getString(Contact.FORMATTED_NAME, 0) : null, numbers});
            }
            list.close();
            read = entries;
        } catch (Throwable t) {
            // Any failure ends the whole read. The outcome is then the error's text instead of a
            // Vector, and the contacts read so far are dropped.
            read = t.toString();
        }
        result = read;
    }
}
