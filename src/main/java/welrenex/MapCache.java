package welrenex;

/**
 * An unbounded in-memory cache.
 */
public class MapCache<K, V> extends MemoryCache<K, V> {
}
