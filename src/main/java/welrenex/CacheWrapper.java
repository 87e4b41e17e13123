package welrenex;

/**
 * Hands every operation to the cache it wraps.
 */
public class CacheWrapper<K, V> implements Cache<K, V> {
	/**
	 * The only state. Every call goes to this cache unchanged, and its exceptions reach the caller
	 * as thrown.
	 */
	private final Cache<K, V> inner;

	public CacheWrapper(Cache<K, V> inner) {
		this.inner = inner;
	}

	@Override
	public V get(K key) throws AdException {
		return inner.get(key);
	}

	@Override
	public boolean contains(K key) {
		return inner.contains(key);
	}

	@Override
	public void put(K key, V value) throws AdException {
		inner.put(key, value);
	}

	@Override
	public void remove(K key) throws AdException {
		inner.remove(key);
	}

	@Override
	public void clear() throws AdException {
		inner.clear();
	}

	@Override
	public void close() throws AdException {
		inner.close();
	}
}
