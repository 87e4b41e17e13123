/*
 * Assembles the schema cache that turns a schema key into a map of ad specs to entries. create
 * places a size-limited memory cache and a disk cache with hashed keys in one composite, memory
 * first. It then puts SchemaRootLoader, which downloads and parses the key as a URL, into a
 * LoadingCache with that composite. SchemaCache wraps the result for lookups and clears both
 * tiers.
 */
package welrenex;

import com.welrenex.android.configuration.AdSpec;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SchemaCacheFactory {
	private static final Logger log = LoggerFactory
			.getLogger(SchemaCacheFactory.class);

	public static class SchemaCache extends
			AbstractCache<String, Map<AdSpec, SchemaEntry>> {
		private final Cache<String, Map<AdSpec, SchemaEntry>> diskCache;
		private final Cache<String, Map<AdSpec, SchemaEntry>> memoryCache;

		public SchemaCache(
				Cache2<String, Map<AdSpec, SchemaEntry>> underlying,
				Cache<String, Map<AdSpec, SchemaEntry>> diskCache,
				Cache<String, Map<AdSpec, SchemaEntry>> memoryCache) {
			super(underlying);
			this.diskCache = diskCache;
			this.memoryCache = memoryCache;
		}

		/**
		 * Delegates to the inherited get, so lookup and loading follow the layers built in create.
		 */
		public Map<AdSpec, SchemaEntry> loadSchema(String name) throws AdException {
			return get(name);
		}

		public void clear() {
			// Each tier is cleared in its own try, so a disk failure does not stop the memory tier
			// from clearing.
			try {
				diskCache.clear();
			} catch (AdException e) {
				log.error("ERROR", e);
			}

			try {
				memoryCache.clear();
			} catch (AdException e) {
				log.error("ERROR", e);
			}
		}
	}

	public static SchemaCache create(AdConfig3 hp) {
		List<Cache2<String, Map<AdSpec, SchemaEntry>>> composition = new ArrayList<Cache2<String, Map<AdSpec, SchemaEntry>>>();

		// Disk entries live in the schema_cache_new folder under the imd-cache directory, with
		// 2_000_000 as the disk cache's limit.
		LayeredCache<String, Map<AdSpec, SchemaEntry>> diskCache = new LayeredCache<String, Map<AdSpec, SchemaEntry>>(
				DiskCacheFactory.create(new File(hp.getFile("imd-cache"),
						"schema_cache_new"), 2_000_000),
				new CacheSerializerWrapper<String>(
						new KeyHasher()));

		// The SizeCalculator measures entries against the 500000 memory limit.
		MemoryCache<String, Map<AdSpec, SchemaEntry>> memoryCache = new MemoryCache<String, Map<AdSpec, SchemaEntry>>(
				new SizeCalculator(), 500000);

		CacheWrapper<String, Map<AdSpec, SchemaEntry>> memoryCacheWrapper = new CacheWrapper<String, Map<AdSpec, SchemaEntry>>(
				new LayeredCache<String, Map<AdSpec, SchemaEntry>>(
						memoryCache,
						new PassThroughSerializer<Map<AdSpec, SchemaEntry>>()));

		CacheWrapper<String, Map<AdSpec, SchemaEntry>> diskCacheWrapper = 
				new CacheWrapper<String, Map<AdSpec, SchemaEntry>>(
				new LayeredCache<String, Map<AdSpec, SchemaEntry>>(
						diskCache,
						new PassThroughSerializer<Map<AdSpec, SchemaEntry>>()));

		// Memory is added to the composite before disk.
		composition.add(memoryCacheWrapper);
		composition.add(diskCacheWrapper);

		CompositeCache<String, Map<AdSpec, SchemaEntry>> cache = new CompositeCache<String, Map<AdSpec, SchemaEntry>>(
				composition, true);

		LoadingCache<String, Map<AdSpec, SchemaEntry>> http = new LoadingCache<String, Map<AdSpec, SchemaEntry>>(
				new SchemaRootLoader(), cache,
				new MemoryCache<String, Map<AdSpec, SchemaEntry>>());

		// The same wrappers used in the composite are passed in, so clear() acts on the layers
		// that hold cached schemas.
		return new SchemaCache(http, diskCacheWrapper, memoryCacheWrapper);
	}
}
