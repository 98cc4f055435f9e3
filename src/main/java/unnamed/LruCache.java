/*
 * Keeps values in a Hashtable with a Vector of keys in use order, most recent at index 0, and
 * evicts the last key once size reaches capacity. put, get and remove are synchronized on the
 * cache, and get counts hits and misses. With capacity 2, putting a, b and c evicts a, but a get
 * of a between the puts would make b the one evicted.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class LruCache {

    private Hashtable map;
    private Vector keyOrder;
    /**
     * size counts the keys held in both the map and keyOrder.
     */
    private int size, capacity;
    private long hits, misses;

    public LruCache() {
        this.map = new Hashtable();
        this.keyOrder = BufferPool.acquireVector();
        // The no-argument constructor caps the cache at 27 entries.
        this.capacity = 27;
    }

    public LruCache(int capacity) {
        this.map = new Hashtable();
        this.keyOrder = BufferPool.acquireVector();
        this.capacity = capacity;
    }

    private final void evictOldest() {
        if (keyOrder.isEmpty()) {
            return;
        }
        Object key = keyOrder.lastElement();
        keyOrder.removeElement(key);
        map.remove(key);
        size--;
    }

    private final void moveToFront(Object key) {
        keyOrder.removeElement(key);
        keyOrder.insertElementAt(key, 0);
    }

    public final synchronized void put(Object key, Object value) {
        // Evicts only for a new key; updating an existing key keeps the other entries.
        if (size >= capacity && !map.containsKey(key)) {
            evictOldest();
        }
        if (!map.containsKey(key)) {
            map.put(key, value);
            keyOrder.insertElementAt(key, 0);
            size++;
        } else {
            map.put(key, value);
            moveToFront(key);
        }
    }

    /**
     * A key that is absent counts as a miss and returns null; a hit moves the key to the front.
     */
    public final synchronized Object get(Object key) {
        Object entry = map.get(key);
        if (entry != null) {
            hits++;
            moveToFront(key);
            return entry;
        }
        misses++;
        return entry;
    }

    /**
     * Keys not present are ignored, so size is never decremented for them.
     */
    public final synchronized void remove(Object key) {
        if (keyOrder.contains(key)) {
            keyOrder.removeElement(key);
            map.remove(key);
            size--;
        }
    }

    /**
     * Enumerates the order vector itself, most recent first.
     */
    public final synchronized Enumeration keys() {
        return keyOrder.elements();
    }
}
