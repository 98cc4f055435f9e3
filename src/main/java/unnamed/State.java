/*
 * Holds an enabled flag, values, a dirty flag and a state number; once state is 3, setState
 * throws.
 */
package unnamed;

public final class State
{
    public boolean enabled = false;
    public Object[] values = null;
    public boolean dirty;
    public int state;

    public final void checkState()
    {
        if(state == 3)
            throw new RuntimeException();
    }

    public final void setState(final int newState)
    {
        checkState();
        state = newState;
    }
}
