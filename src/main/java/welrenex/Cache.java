package welrenex;

/**
 * A keyed store that can also be written. {@link #get} returns null for a missing key.
 */
public interface Cache<K, V> extends Cache2<K, V> {

	/**
	 * Stores value under key; a null value removes the key.
	 */
	void put(K key, V value) throws AdException;

	/**
	 * Removing a key the store does not hold is handled by each store; this interface gives no
	 * rule for it.
	 */
	void remove(K key) throws AdException;

	/**
	 * Empties the store. Unlike close, the stored values do not stay.
	 */
	void clear() throws AdException;

	/**
	 * Releases what the store holds open; the stored values stay.
	 */
	void close() throws AdException;
}
