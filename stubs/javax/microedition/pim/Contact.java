/* Stand-in for JSR-75 javax.microedition.pim.Contact: one address-book entry (see PIM). */
package javax.microedition.pim;

public class Contact {
    public static final int FORMATTED_NAME = 105;
    public static final int TEL = 115;

    private final String name;
    private final String[] numbers;

    Contact(String name, String[] numbers) {
        this.name = name;
        this.numbers = numbers;
    }

    public int countValues(int field) {
        return field == TEL ? numbers.length : field == FORMATTED_NAME ? 1 : 0;
    }

    /**
     * Any field but TEL gives the name whatever the index, where JSR-75 throws.
     */
    public String getString(int field, int index) {
        return field == TEL ? numbers[index].trim() : name;
    }
}
