/*
 * Holds two values derived through Dispatcher.scaleLong from an item's map X and Y for one key.
 * firstFor and secondFor return the stored value when the key matches; otherwise they recompute
 * both values and store the new key.
 */
package unnamed;

/**
 * Caches two derived values for the most recently requested key.
 */
public final class KeyedPairCache {
	private int firstValue;
	private int secondValue;
	/**
	 * Starts at -1, so a request for key -1 before any refresh returns the default zeros.
	 */
	public int key = -1;

	public final int firstFor(int key, MapItem item) {
		if (matchesKey(key)) return firstValue;
		return computeFirst(key, item.getMapX(), item.getMapY());
	}

	public final int secondFor(int key, MapItem item) {
		if (matchesKey(key)) return secondValue;
		return computeSecond(key, item.getMapX(), item.getMapY());
	}

	/**
	 * Both values are refreshed together, so a later call to either getter with the same key is
	 * served from the stored values.
	 */
	private final void refresh(int newKey, int first, int second) {
		this.firstValue = (int) Dispatcher.scaleLong((long) first, newKey);
		this.secondValue = (int) Dispatcher.scaleLong((long) second, newKey);
		this.key = newKey;
	}

	private final int computeFirst(int key, int count, int index) {
		refresh(key, count, index);
		return firstValue;
	}

	private final int computeSecond(int key, int count, int index) {
		refresh(key, count, index);
		return secondValue;
	}

	private final boolean matchesKey(int key) {
		if (this.key == key) return true;
		return false;
	}
}
