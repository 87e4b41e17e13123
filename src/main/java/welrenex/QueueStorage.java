package welrenex;

/**
 * Keeps one value, a queue's id list, in a cache under the queue's name. The name is the storage
 * key, so it must stay stable for stored jobs to be found again.
 */
public class QueueStorage<T> {
	private static final Logger log = LoggerFactory.getLogger(QueueStorage.class);

	private final String name;
	private final Cache<String, T> cache;
	private final ConfigProvider<T> emptyValue;

	/**
	 * emptyValue supplies the value to start from when the cache holds nothing under name.
	 */
	public QueueStorage(String name, Cache<String, T> cache, ConfigProvider<T> emptyValue) {
		this.name = name;
		this.cache = cache;
		this.emptyValue = emptyValue;
	}

	/**
	 * The stored value, or a fresh one from the provider when none is stored or it cannot be
	 * read.
	 */
	public T load() {
		try {
			T stored = cache.get(name);
			// A stored null is treated as nothing stored.
			if (stored != null) {
				return stored;
			}
		} catch (AdException e) {
			// A read failure is not thrown. The queue starts from the empty value, and its next
			// save overwrites the entry under name.
			log.error("Could not read queue " + name + ", starting empty", e);
		}
		return emptyValue.get();
	}

	public void save(T value) throws AdException {
		// Failures go to the caller. PersistentQueue logs them and keeps working.
		cache.put(name, value);
	}
}
