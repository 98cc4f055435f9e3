package unnamed;

import java.util.Vector;

/**
 * Places search. query gives the URL of the places service (setting 121, the query, then the view
 * bounds left,bottom,right,top in degrees), which ContactGroup.search fetches. handle (worker 17) searches
 * the map objects the server sent (slot 1404); the job array is [lower-case key, matches or null
 * while running].
 */
final class PlaceSearch {

    public static final String query(String text) {
        // Setting 121 is used as the URL prefix, and only the query text is URL-encoded.
        return BufferPool.buildNameString(BufferPool.acquireStringBuffer().append(Registry.getString(121))
                .append(Encoder.urlEncode(text)).append('/').append(MapState.leftText()).append(',')
                .append(MapState.bottomText()).append(',').append(MapState.rightText()).append(',')
                .append(MapState.topText()));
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
            // Read under the list's lock because the size is taken once before the loop.
            synchronized (objects) {
                for (int i = 0, count = objects.size(); i < count; i++) {
                    Object item = objects.elementAt(i);
                    String name;
                    // key must already be in lower case. Only the name is lowered here.
                    if (item instanceof NamedItem && (name = ((NamedItem) item).getName()) != null
                            && name.toLowerCase().indexOf(key) >= 0) {
                        found.addElement(item);
                    }
                }
            }
        }
        // Set last: a non-null job[1] marks the search as finished.
        job[1] = found;
    }
}
