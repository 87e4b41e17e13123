package welrenex;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks a key up in its layers in order and returns the first value found; writes go to every
 * layer that is a {@link Cache}. With copyToEarlierLayers, a value found in a later layer is also
 * put into the writable layers before it (e.g. a disk hit is kept in memory).
 */
public class CompositeCache<K, V> implements Cache<K, V> {
	private static final Logger LOG = LoggerFactory.getLogger(CompositeCache.class);

	private final List<Cache2<K, V>> layers;
	private final boolean copyToEarlierLayers;

	public CompositeCache(List<Cache2<K, V>> layers, boolean copyToEarlierLayers) {
		// The list is copied, so later changes to the caller's list do not add or drop layers.
		this.layers = new ArrayList<Cache2<K, V>>(layers);
		this.copyToEarlierLayers = copyToEarlierLayers;
	}

	@Override
	public V get(K key) throws AdException {
		// Layer order is lookup order. Put the cheapest or fastest layer first.
		for (int i = 0; i < layers.size(); i++) {
			V value = layers.get(i).get(key);
			if (value != null) {
				// The value is copied back only into layers before the one that answered. Later
				// layers are neither read nor written.
				if (copyToEarlierLayers) {
					for (int j = 0; j < i; j++) {
						if (layers.get(j) instanceof Cache) {
							try {
								((Cache<K, V>) layers.get(j)).put(key, value);
							} catch (AdException e) {
								// A failed copy is logged and skipped, so the value found is still
								// returned.
								LOG.error("could not copy a value to layer " + j, e);
							}
						}
					}
				}
				return value;
			}
		}
		// A null is returned when no layer has the key, so a stored null cannot be told from a
		// missing key.
		return null;
	}

	@Override
	public boolean contains(K key) {
		// True when any layer claims the key, even if that layer's get would return null.
		for (Cache2<K, V> layer : layers) {
			if (layer.contains(key)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void put(K key, V value) throws AdException {
		// An exception from one layer stops the loop. Earlier layers keep the new value and later
		// ones do not get it.
		for (Cache2<K, V> layer : layers) {
			if (layer instanceof Cache) {
				((Cache<K, V>) layer).put(key, value);
			}
		}
	}

	@Override
	public void remove(K key) throws AdException {
		for (Cache2<K, V> layer : layers) {
			if (layer instanceof Cache) {
				((Cache<K, V>) layer).remove(key);
			}
		}
	}

	@Override
	public void clear() throws AdException {
		for (Cache2<K, V> layer : layers) {
			if (layer instanceof Cache) {
				((Cache<K, V>) layer).clear();
			}
		}
	}

	@Override
	public void close() throws AdException {
		for (Cache2<K, V> layer : layers) {
			if (layer instanceof Cache) {
				((Cache<K, V>) layer).close();
			}
		}
	}
}
