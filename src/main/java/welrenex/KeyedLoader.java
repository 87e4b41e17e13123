package welrenex;

/**
 * A source that builds a new value for every key asked for; keeping the values is left to a
 * cache around it (see {@link LoadingCache}).
 */
public abstract class KeyedLoader<K, V> implements Cache2<K, V> {

	/**
	 * Called on every get; this class keeps nothing between calls.
	 */
	public abstract V create(K key) throws AdException;

	@Override
	public V get(K key) throws AdException {
		return create(key);
	}

	/**
	 * Always true, so a LoadingCache around it tries the loader on every miss.
	 */
	@Override
	public boolean contains(K key) {
		return true;
	}
}
