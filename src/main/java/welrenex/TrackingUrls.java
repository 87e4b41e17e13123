/*
 * Gathers impression, click, close, complete and start tracking URLs from an ad instruction map
 * into five collections. The collections are filled once in the constructor and exposed through
 * getters. Each is an ArrayList, which keeps order and duplicates, when its USE_LIST_FOR_* flag
 * equals "true" ignoring case; otherwise it is a HashSet that drops duplicates. The static
 * collectUrls does the parsing and is also used by OmsdkVerifications.
 */
package welrenex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

public class TrackingUrls {
    private static final Logger logger = LoggerFactory.getLogger(TrackingUrls.class);

    private Collection<String> impressionUrls;
    private Collection<String> clickUrls;
    private Collection<String> closeUrls;
    private Collection<String> completeUrls;
    private Collection<String> startUrls;

    public TrackingUrls(Map<String, String> adInstruction) {

        // Calling equalsIgnoreCase on the literal means a missing flag (null) counts as false,
        // which selects a set.
        if ("true".equalsIgnoreCase(adInstruction.get("USE_LIST_FOR_IMP"))) {
            impressionUrls = new ArrayList<String>();
        } else {
            impressionUrls = new HashSet<String>();
        }

        if ("true".equalsIgnoreCase(adInstruction.get("USE_LIST_FOR_CLICKS"))) {
            clickUrls = new ArrayList<String>();
        } else {
            clickUrls = new HashSet<String>();
        }

        if ("true".equalsIgnoreCase(adInstruction.get("USE_LIST_FOR_CLOSE"))) {
            closeUrls = new ArrayList<String>();
        } else {
            closeUrls = new HashSet<String>();
        }

        if ("true".equalsIgnoreCase(adInstruction.get("USE_LIST_FOR_COMPLETE"))) {
            completeUrls = new ArrayList<String>();
        } else {
            completeUrls = new HashSet<String>();
        }

        if ("true".equalsIgnoreCase(adInstruction.get("USE_LIST_FOR_START"))) {
            startUrls = new ArrayList<String>();
        } else {
            startUrls = new HashSet<String>();
        }

        // Impression URLs from five keys merge into one collection; with a set, a URL repeated
        // across keys is kept only once.
        collectUrls(adInstruction, "IMP_URL", impressionUrls);
        collectUrls(adInstruction, "IMP_URL2", impressionUrls);
        collectUrls(adInstruction, "IMP_URL3", impressionUrls);
        collectUrls(adInstruction, "IMP_URL4", impressionUrls);
        collectUrls(adInstruction, "IMPRESSION_URLS", impressionUrls);

        collectUrls(adInstruction, "CLICK_URL", clickUrls);
        collectUrls(adInstruction, "CLICK_URL2", clickUrls);
        collectUrls(adInstruction, "CLICK_URL3", clickUrls);
        collectUrls(adInstruction, "CLICK_URL4", clickUrls);
        collectUrls(adInstruction, "CLICK_URLS", clickUrls);

        collectUrls(adInstruction, "CLOSE_URLS", closeUrls);
        collectUrls(adInstruction, "COMPLETE_URLS", completeUrls);
        collectUrls(adInstruction, "START_URLS", startUrls);
    }

    public Collection<String> getImpressionUrls() {
        return impressionUrls;
    }

    public Collection<String> getClickUrls() {
        return clickUrls;
    }

    public Collection<String> getCloseUrls() {
        return closeUrls;
    }

    public Collection<String> getCompleteUrls() {
        return completeUrls;
    }

    public Collection<String> getStartUrls() {
        return startUrls;
    }

    /**
     * A missing key adds nothing. A value is split on __DELIMITER__, which drops trailing empty
     * pieces but keeps inner ones. For example, "a__DELIMITER____DELIMITER__b" adds "a", "" and
     * "b".
     */
    public static void collectUrls(Map<String, String> adInstruction, String key,
                                   Collection<String> collection) {
        String trackUrl = adInstruction.get(key);
        logger.info("AdSDK", "trackUrl = " + trackUrl);
        if (trackUrl != null) {
            if (trackUrl.contains("__DELIMITER__")) {
                String[] trackingUrls = trackUrl.split("__DELIMITER__");
                // A value that is only the delimiter splits into an empty array, so it adds
                // nothing.
                if (trackingUrls.length > 0) {
                    for (String url : trackingUrls) {
                        logger.info("AdSDK", "tracking urls size = " + trackingUrls.length + ", url = " + url);
                        collection.add(url.replaceAll("\\\\", ""));
                    }
                }
            } else {
                collection.add(trackUrl.replaceAll("\\\\", ""));
            }
        }
    }
}
