/*
 * Builds fixed cache file locations under one base path once, in the constructor, as immutable
 * public strings: termination properties, list and job log caches for impression, suitable,
 * requested, retrieved and timeout records, and JSON caches for config and events. resolveDir
 * separately maps a slash-separated path to a File whose first segment is resolved through the
 * config.
 */
package welrenex;

import java.io.File;

public class CachePaths {
    private static final Logger log = LoggerFactory.getLogger(CachePaths.class);

    /**
     * Paths are plain concatenation with no normalization: a base of "a/" yields
     * "a//termination-properties", and a null base yields "null/termination-properties".
     */
    public CachePaths(String base_path) {

        basePath = base_path;
        terminationPropertiesPath = base_path + "/termination-properties";
        impressionListCachePath = base_path + "/positial-log-impression-list-cache";
        impressionJobCachePath = base_path + "/positial-log-impression-job-cache";
        suitableListCachePath = base_path + "/positial-log-suitable-list-cache";
        suitableJobCachePath = base_path + "/positial-log-suitable-job-cache";
        requestedListCachePath = base_path + "/positial-log-requested-list-cache";
        requestedJobCachePath = base_path + "/positial-log-requested-job-cache";
        retrievedListCachePath = base_path + "/positial-log-retrieved-list-cache";
        retrievedJobCachePath = base_path + "/positial-log-retrieved-job-cache";
        timeoutListCachePath = base_path + "/positial-log-timeout-list-cache";
        timeoutJobCachePath = base_path + "/positial-log-timeout-job-cache";
        configJobCacheJsonPath = base_path + "/positial-config-job-cache-json";
        configListCacheJsonPath = base_path + "/positial-config-list-cache-json";
        eventJobCacheJsonPath = base_path + "/positial-log-event-job-cache-json";
        eventListCacheJsonPath = base_path + "/positial-log-event-list-cache-json";

    }

    public final String basePath;
    public final String impressionListCachePath;
    public final String impressionJobCachePath;
    public final String suitableListCachePath;
    public final String suitableJobCachePath;
    public final String requestedListCachePath;
    public final String requestedJobCachePath;
    public final String retrievedListCachePath;
    public final String retrievedJobCachePath;
    public final String timeoutListCachePath;
    public final String timeoutJobCachePath;

    public final String configJobCacheJsonPath;
    public final String configListCacheJsonPath;
    public final String eventJobCacheJsonPath;
    public final String eventListCacheJsonPath;
    

    public final String terminationPropertiesPath;
    
    /**
     * Example: "imd/logs/x" becomes config.getFile("imd"), then its child "logs", then the child
     * "x", returned from inside the loop at the last segment.
     */
    public static File resolveDir(String root, AdConfig3 config){
        log.debug("getting dir for " + root);
        String [] segments = root.split("/");
        log.debug("root " + segments[0]);
        File ret = config.getFile(segments[0]);
        for(int ii = 1; ii < segments.length; ii++){
            // Returning here gives the same File as finishing the loop and differs only in the
            // debug-level log. The info log below is reached only for a single-segment path, which
            // returns config.getFile of that segment unchanged.
            if(ii == segments.length - 1){
                ret = new File(ret, segments[ii]);
                log.debug("returning file " + ret.getAbsolutePath());
                return ret;
            }
            ret = new File(ret, segments[ii]);
            
        }
        log.info("returning file " + ret.getAbsolutePath());
        return ret;
    }
}
