package welrenex;

/**
 * A cache that fills itself: on a miss it asks the loader, stores what the loader returns and
 * returns it. A copy of each loaded value is also kept in a second cache, which answers when a
 * later load of that key fails or returns nothing, so a value once loaded stays available after
 * the first cache has been cleared.
 */
public class LoadingCache<K, V> implements Cache<K, V> {
	private static final Logger LOG = LoggerFactory.getLogger(LoadingCache.class);

	private final Cache2<K, V> loader;
	private final Cache<K, V> cache;
	private final Cache<K, V> lastLoaded;

	public LoadingCache(Cache2<K, V> loader, Cache<K, V> cache, Cache<K, V> lastLoaded) {
		this.loader = loader;
		this.cache = cache;
		this.lastLoaded = lastLoaded;
	}

	@Override
	public V get(K key) throws AdException {
		V value = cache.get(key);
		// If the loader says it cannot provide the key, a miss returns null without loading.
		if (value != null || !loader.contains(key)) {
			return value;
		}
		try {
			value = loader.get(key);
		} catch (AdException e) {
			V previous = lastLoaded.get(key);
			if (previous == null) {
				throw e;
			}
			LOG.warn("load failed, using the value loaded before for " + key, e);
			return previous;
		}
		// A load that returns nothing is neither stored nor copied. The earlier copy is returned,
		// which may be null.
		if (value == null) {
			return lastLoaded.get(key);
		}
		try {
			// Failing to store is only logged. The loaded value is still copied and returned.
			cache.put(key, value);
		} catch (AdException e) {
			LOG.error("could not store the loaded value for " + key, e);
		}
		lastLoaded.put(key, value);
		return value;
	}

	@Override
	public boolean contains(K key) {
		return cache.contains(key) || loader.contains(key);
	}

	@Override
	public void put(K key, V value) throws AdException {
		cache.put(key, value);
	}

	@Override
	public void remove(K key) throws AdException {
		// Only the first cache loses the entry. The kept copy still answers a later failed load.
		cache.remove(key);
	}

	@Override
	public void clear() throws AdException {
		cache.clear();
	}

	@Override
	public void close() throws AdException {
		cache.close();
	}
}
