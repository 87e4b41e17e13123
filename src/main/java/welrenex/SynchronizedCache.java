package welrenex;

/**
 * Runs every operation of the wrapped source under one lock, so two threads asking for the same
 * key do not both build its value. Write operations need the wrapped source to be a {@link Cache}.
 */
public class SynchronizedCache<K, V> implements Cache<K, V> {
	private final Cache2<K, V> inner;

	public SynchronizedCache(Cache2<K, V> inner) {
		this.inner = inner;
	}

	/**
	 * All operations share one lock, so a slow get blocks every other caller.
	 */
	@Override
	public synchronized V get(K key) throws AdException {
		return inner.get(key);
	}

	@Override
	public synchronized boolean contains(K key) {
		// Another thread may change the entry between this check and a later get.
		return inner.contains(key);
	}

	@Override
	public synchronized void put(K key, V value) throws AdException {
		writable().put(key, value);
	}

	@Override
	public synchronized void remove(K key) throws AdException {
		writable().remove(key);
	}

	@Override
	public synchronized void clear() throws AdException {
		writable().clear();
	}

	@Override
	public synchronized void close() throws AdException {
		writable().close();
	}

	private Cache<K, V> writable() {
		// Checked on each write, not at construction, so a read-only source serves reads and fails
		// only when written to.
		if (inner instanceof Cache) {
			return (Cache<K, V>) inner;
		}
		throw new UnsupportedOperationException("read-only source");
	}
}
