package unnamed;

import java.util.Vector;

// List choices of the multi-select actions: a tracked selection (a board's marked messages) that
// cancel() puts back as it was when tracking began.
final class Choices {
    private static Vector queue;

    private static Vector tracked;
    private static Vector saved;

    // Fills the queue list from the tracked selection; its first item starts selected.
    public static final void prepareQueue() {
        Vector from = tracked;
        if (queue == null) queue = BufferPool.acquireVector();
        queue.removeAllElements();
        // With nothing tracked the queue is left empty.
        if (from != null) Lists.copyInto(from, queue);
        if (queue.size() > 0) Registry.setCurrentItem(queue.firstElement());
    }

    public static final void track(Vector selection) {
        tracked = selection;
        if (saved == null) saved = BufferPool.acquireVector();
        saved.removeAllElements();
        // A copy is saved, so later changes to the selection do not change what cancel restores.
        Lists.copyInto(selection, saved);
    }

    public static final void cancel() {
        if (tracked != null) {
            tracked.removeAllElements();
            Lists.copyInto(saved, tracked);
            // Tracking ends here, so a second cancel does nothing.
            tracked = null;
        }
    }
}
