/*
 * Shared status of one background page load: state starts at 0, and 3 means cancelled and is
 * final, since setState throws on any change after it.
 */
package unnamed;

public final class TaskState {
    public boolean backward;
    public boolean running;
    public boolean initial;
    public int state;
    public Object[] args;

    public TaskState() {
        running = false;
        initial = false;
        args = null;
    }

    public final void checkNotCancelled() {
        if (state == 3) {
            throw new RuntimeException();
        }
    }

    public final void setState(int state) {
        checkNotCancelled();
        this.state = state;
    }
}
