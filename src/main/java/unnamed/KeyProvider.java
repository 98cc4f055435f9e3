/*
 * Supplies an int key for any object; each implementer decides how the key is derived.
 */
package unnamed;

public interface KeyProvider {
    public int getKey(Object item);
}
