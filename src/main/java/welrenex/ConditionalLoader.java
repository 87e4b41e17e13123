package welrenex;

/**
 * A loader that says which keys it can load and builds the value for a key on every get.
 */
public abstract class ConditionalLoader<K, V> implements Cache2<K, V> {

	public abstract boolean canLoad(K key);

	public abstract V load(K key) throws LoadException;

	@Override
	public V get(K key) throws AdException {
		// Nothing is kept: every get calls load again, even for the same key.
		return load(key);
	}

	@Override
	public boolean contains(K key) {
		return canLoad(key);
	}
}
