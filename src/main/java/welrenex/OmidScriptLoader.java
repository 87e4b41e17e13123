/*
 * Provides the Open Measurement SDK JavaScript matching the bundled Omid library version and keeps
 * it in a disk cache. Every call sends a HEAD request, and the GET runs only when the
 * Last-Modified header differs from the stored one; otherwise the cached body is returned.
 * getPartnerId and the other getters all delegate to fetchOmidScript, so they share this network
 * cost and return the script text.
 */
package welrenex;

import com.iab.omid.library.iqzone.Omid;

import java.io.File;
import java.net.URL;
import java.util.HashMap;

public class OmidScriptLoader implements ContextDescriptor {
    private static final Logger LOG = LoggerFactory.getLogger(OmidScriptLoader.class);

    private final Cache<String, String> scriptCache;
    public OmidScriptLoader(AdConfig3 config) {
        File root = new File(config.getFile("imd-cache"), "javascript_cache_new");
        // Two caches are stacked over a disk cache in imd-cache/javascript_cache_new, and the
        // outer one stores String values through the inner one.
        LayeredCache byteCache = new LayeredCache<>(DiskCacheFactory.create(root, 5000000), new CacheSerializerWrapper<>(new KeyHasher()));
        scriptCache = new LayeredCache<>(byteCache, new CacheSerializerWrapper<>(new StringSerializer()));
    }

    public String fetchOmidScript(){
        String jsScript = null;
        try {
            String sdkVersion = Omid.getVersion();
            // Only the part before the first hyphen is kept, so "1.2.3-abc" gives "1.2.3".
            if(sdkVersion.contains("-")){
                sdkVersion = sdkVersion.split("-")[0];
            }
            String head;
            HttpFetcher.Response headResponse = HttpFetcher.fetch(
                    new URL("https://cdn.adsdk.example/imd/js/omsdk-android-v" + sdkVersion + ".js"),
                    new HashMap<String, String>(),
                    "HEAD",
                    "",
                    20000
            );

            head = headResponse.getHeader("Last-Modified").toString();
            // If the cache returns null for a missing key, equals is false and the first call
            // downloads.
            String cachedHead = scriptCache.get("sdk-head-value");
            if(!head.equals(cachedHead)){
                // The new head is stored only after the body, so a failed download is tried
                // again on the next call.
                HttpFetcher.Response response = HttpFetcher.fetch(
                        new URL("https://cdn.adsdk.example/imd/js/omsdk-android-v" + sdkVersion + ".js"),
                        new HashMap<String, String>(),
                        "GET",
                        "",
                        20000
                );
                jsScript = new String(response.getBody(), "UTF-8");

                scriptCache.put("sdk-value", jsScript);
                scriptCache.put("sdk-head-value", head);
            }
            else{
                // An unchanged header means no GET; the body comes from the last successful
                // download.
                jsScript = scriptCache.get("sdk-value");
            }
        } catch(Exception e) {
            // Any failure in the requests, the header read or the cache access is logged and
            // yields null instead of an exception.
            LOG.error("ERROR", e);
            return null;
        }
        return jsScript;
    }

    /** Same as {@link #fetchOmidScript()}. */
    @Override
    public String getPartnerId() {
        return fetchOmidScript();
    }

    /** Same as {@link #fetchOmidScript()}. */
    public String getOmsdkScript() {
        return fetchOmidScript();
    }

    /** Same as {@link #fetchOmidScript()}. */
    public String loadOmidScript() {
        return fetchOmidScript();
    }

    /** Same as {@link #fetchOmidScript()}. */
    public String getOmidScript() {
        return fetchOmidScript();
    }
}
