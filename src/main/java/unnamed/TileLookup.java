package unnamed;

import java.util.Vector;

/**
 * Places search over the map objects the server sent (slot 1404). query starts worker 17, which
 * runs handle; the job array is [lower-case key, matches or null while running].
 */
final class TileLookup {

    public static final Object[] query(String text) {
        Object[] job = new Object[]{TileLoader.internString(text.toLowerCase()), null};
        new CommandWorker(17, job);
        return job;
    }

    /**
     * Collects every named map object whose name contains the key, in list order.
     */
    public static final void handle(Object args) {
        Object[] job = (Object[]) args;
        String key = (String) job[0];
        Vector found = BufferPool.acquireVector();
        Vector objects;
        if ((objects = Registry.getVector(1404)) != null) {
            synchronized (objects) {
                for (int i = 0, count = objects.size(); i < count; i++) {
                    Object item = objects.elementAt(i);
                    String name;
                    if (item instanceof NamedItem && (name = ((NamedItem) item).getName()) != null
                            && name.toLowerCase().indexOf(key) >= 0) {
                        found.addElement(item);
                    }
                }
            }
        }
        job[1] = found;
    }
}
