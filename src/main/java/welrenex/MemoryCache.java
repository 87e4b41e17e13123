package welrenex;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An in-memory cache. With a {@link SizeCalculator} and a maximum size it keeps the most recently
 * used entries and drops the least recently used ones while the summed size of the values is over
 * the maximum; without them it is unbounded. Safe to share between threads.
 */
public class MemoryCache<K, V> implements Cache<K, V> {
	/**
	 * The true flag orders entries by access, so the first key in iteration order is the least
	 * recently used.
	 */
	private final LinkedHashMap<K, V> entries = new LinkedHashMap<K, V>(16, 0.75f, true);
	private final Map<K, Integer> sizes = new HashMap<K, Integer>();
	private final SizeCalculator calculator;
	private final int maxSize;
	/**
	 * A long, so a sum of many int sizes cannot overflow.
	 */
	private long totalSize;

	public MemoryCache() {
		this(null, 0);
	}

	public MemoryCache(SizeCalculator calculator, int maxSize) {
		this.calculator = calculator;
		this.maxSize = maxSize;
	}

	/**
	 * Synchronized even for reads, because in an access-ordered map get moves the entry.
	 */
	@Override
	public synchronized V get(K key) {
		return entries.get(key);
	}

	@Override
	public synchronized boolean contains(K key) {
		return entries.containsKey(key);
	}

	@Override
	public synchronized void put(K key, V value) {
		if (value == null) {
			remove(key);
			return;
		}
		// Removing first subtracts the old value's size before the new size is added.
		remove(key);
		entries.put(key, value);
		// Without a calculator no sizes are kept and maxSize is ignored.
		if (calculator != null) {
			int size = calculator.sizeOf(value);
			sizes.put(key, size);
			totalSize += size;
			trim();
		}
	}

	@Override
	public synchronized void remove(K key) {
		entries.remove(key);
		Integer size = sizes.remove(key);
		if (size != null) {
			totalSize -= size;
		}
	}

	@Override
	public synchronized void clear() {
		entries.clear();
		sizes.clear();
		totalSize = 0;
	}

	@Override
	public void close() {
	}

	/**
	 * Drops the least recently used entries until the total fits.
	 */
	private void trim() {
		// The entry just put is the newest, so it goes last. A value larger than maxSize still
		// ends up dropped. With maxSize 100 holding 40 and 40, putting 50 gives 130; dropping the
		// eldest 40 leaves 90.
		Iterator<K> eldest = entries.keySet().iterator();
		while (totalSize > maxSize && !entries.isEmpty()) {
			K key = eldest.next();
			eldest.remove();
			Integer size = sizes.remove(key);
			if (size != null) {
				totalSize -= size;
			}
		}
	}
}
