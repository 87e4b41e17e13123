package welrenex;

/**
 * A keyed source of values: a loader or the read side of a cache.
 */
public interface Cache2<K, V> {

	/**
	 * The value for key, or null if there is none.
	 */
	V get(K key) throws AdException;

	/**
	 * Whether this source can supply a value for key.
	 */
	boolean contains(K key);
}
