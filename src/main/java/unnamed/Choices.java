package unnamed;

import java.util.Vector;

// List choices of the multi-select actions: the candidates of a pending choice with the action that
// takes the chosen one, and a tracked selection (a board's marked messages) that cancel() puts
// back as it was when tracking began.
final class Choices {
    private static Vector pending;
    private static int action;
    private static boolean many;
    private static Vector queue;

    private static Vector tracked;
    private static Vector saved;

    // Offers the items in the queue list (screen 4386), whose next action takes the chosen one.
    public static final int choose(Vector items, int code, boolean multiple) {
        pending = items;
        action = code;
        many = multiple;
        prepareQueue();
        ScrollMenu list = BufferPool.addAll(Screens.create(4386), queue);
        list.nextAction = action;
        Screens.show(list);
        return 0;
    }

    // Fills the queue list from the pending choice, or from the tracked selection when there is
    // none; in a single choice the first item starts selected.
    public static final void prepareQueue() {
        Vector from = pending != null ? pending : tracked;
        if (queue == null) queue = BufferPool.acquireVector();
        queue.removeAllElements();
        if (from != null) Lists.copyInto(from, queue);
        if (!many && queue.size() > 0) Registry.setCurrentItem(queue.firstElement());
    }

    public static final void track(Vector selection) {
        tracked = selection;
        if (saved == null) saved = BufferPool.acquireVector();
        saved.removeAllElements();
        Lists.copyInto(selection, saved);
    }

    public static final void cancel() {
        if (tracked != null) {
            tracked.removeAllElements();
            Lists.copyInto(saved, tracked);
            tracked = null;
        }
        pending = null;
        action = 0;
    }
}
