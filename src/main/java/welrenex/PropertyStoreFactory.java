/*
 * Creates one disk-backed property cache per key. Its directory is a path built from the key under
 * postitial-configuration, resolved through CachePaths against the given config; DiskCacheFactory
 * builds the store.
 */
package welrenex;

import java.io.File;
import java.io.Serializable;

public class PropertyStoreFactory extends KeyedLoader<String, Cache<String, Serializable>> {
    private static final Logger LOG = LoggerFactory.getLogger(PropertyStoreFactory.class);

    private final AdConfig3 baseDir;

    public PropertyStoreFactory(AdConfig3 baseDir) {
        this.baseDir = baseDir;
    }


    @Override
    public Cache<String, Serializable> create(String key) {
        String delim = "~~!!DELIMITER!!~~";
        String idDisplaySafe = key + delim + "";
        String keyBase = "postitial-configuration/" + idDisplaySafe;

        File adClientDir = CachePaths.resolveDir(new CachePaths(keyBase).basePath, baseDir);

        LOG.warn("ad client base dir " + adClientDir.getAbsolutePath());
        return DiskCacheFactory.create(adClientDir);
    }

}
