package welrenex;

/**
 * Puts a converter in front of another cache. With a key layer (see
 * {@link CacheSerializerWrapper#isKeyLayer()}) the keys are converted and the values stored as
 * they are; with any other converter the values are stored encoded and decoded on the way out.
 */
public class LayeredCache<K, V> implements Cache<K, V> {
	private final Cache<Object, Object> inner;
	private final Converter<Object, Object> layer;
	private final boolean keyLayer;

	@SuppressWarnings("unchecked")
	public LayeredCache(Cache<?, ?> inner, Converter layer) {
		this.inner = (Cache<Object, Object>) inner;
		this.layer = layer;
		// Only a CacheSerializerWrapper can mark itself a key layer. Any other converter is
		// treated as a value layer.
		this.keyLayer = layer instanceof CacheSerializerWrapper
				&& ((CacheSerializerWrapper<?>) layer).isKeyLayer();
	}

	@Override
	@SuppressWarnings("unchecked")
	public V get(K key) throws AdException {
		Object stored = inner.get(innerKey(key));
		// A miss stays null and is never passed to decode. With a key layer the stored value is
		// already the caller's value.
		if (stored == null || keyLayer) {
			return (V) stored;
		}
		return (V) layer.decode(stored);
	}

	@Override
	public boolean contains(K key) {
		// Keys go through the same encoding as in put. This only finds entries if encode gives the
		// same result for equal keys.
		return inner.contains(innerKey(key));
	}

	@Override
	public void put(K key, V value) throws AdException {
		// A null value removes the entry, so a null is never stored or encoded.
		if (value == null) {
			remove(key);
			return;
		}
		inner.put(innerKey(key), keyLayer ? value : layer.encode(value));
	}

	@Override
	public void remove(K key) throws AdException {
		inner.remove(innerKey(key));
	}

	@Override
	public void clear() throws AdException {
		// Clears the whole inner cache, including entries not written through this layer.
		inner.clear();
	}

	@Override
	public void close() throws AdException {
		inner.close();
	}

	/**
	 * May throw LoadException when the converter cannot encode the key.
	 */
	private Object innerKey(K key) throws LoadException {
		return keyLayer ? layer.encode(key) : key;
	}
}
