package welrenex;

/**
 * A source that reads through to an underlying one; subclasses add their own operations.
 */
public abstract class AbstractCache<K, V> implements Cache2<K, V> {
	protected final Cache2<K, V> underlying;

	protected AbstractCache(Cache2<K, V> underlying) {
		this.underlying = underlying;
	}

	@Override
	public V get(K key) throws AdException {
		return underlying.get(key);
	}

	@Override
	public boolean contains(K key) {
		return underlying.contains(key);
	}
}
