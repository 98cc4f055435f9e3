/*
 * Mutable pairing of an int index with any object value.
 */
package unnamed;

public final class Pair
{
    public int index;
    public Object value;

    public Pair(final int index, final Object value)
    {
        this.index = index;
        this.value = value;
    }
}
