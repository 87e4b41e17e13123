/*
 * Builds Unity ads on request. createAd parses the ad unit's key into parameters and filters out
 * devices that don't qualify. It then starts a fresh UnitySessionManager and blocks, polling every
 * 10 ms, until the session has either failed or has an ad ready. Each manager is kept in the
 * static sessions set through a weak reference. That lets onActivityChanged pass the current
 * activity to every live manager and drop the ones already garbage-collected. The static
 * unityActivity is also given to managers created after the activity was set.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.widget.FrameLayout;

import com.welrenex.android.configuration.AdSpec;
import com.unity3d.ads.UnityAds;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class UnityAdSource implements AdFactory {
    private static final Logger LOG = LoggerFactory.getLogger(UnityAdSource.class);
    private final DataSource source;
    private final AdConfig3 config;
    private final Context context;
    /**
     * Weak references let a manager be collected once nothing else holds it. onActivityChanged
     * removes the emptied references, and both writers lock on this set.
     */
    public static Set<WeakReference<UnitySessionManager>> sessions = new HashSet<WeakReference<UnitySessionManager>>();

    /**
     * The last activity passed to onActivityChanged, possibly null. Managers created later are
     * attached to it.
     */
    private static Activity unityActivity;
    private final ExecutorService executor;

    public UnityAdSource(Context context, AdConfig3 config, DataSource factory, ExecutorService decrypt) {
        this.source = factory;
        this.context = context;
        this.config = config;
        this.executor = decrypt;
    }

    /**
     * Dead references are gathered first and removed after the loop, because removing them during
     * the for-each iteration would throw ConcurrentModificationException. A null activity makes
     * each live manager clear its stored activity.
     */
    public static synchronized void onActivityChanged(Activity anchorActivity) {
        synchronized (UnityAdSource.activityLock) {
            unityActivity = anchorActivity;
            Set<WeakReference<UnitySessionManager>> toRem = new HashSet<WeakReference<UnitySessionManager>>();
            synchronized (sessions) {
                for (WeakReference<UnitySessionManager> session : sessions) {
                    UnitySessionManager mgr = session.get();
                    if (mgr == null) {
                        toRem.add(session);
                        continue;
                    }

                    if (anchorActivity != null && mgr != null) {
                        mgr.attachActivity(anchorActivity);
                    } else {
                        LOG.debug("Unity activity null");
                        if (mgr != null) {
                            mgr.clearActivity();
                        }
                    }
                }
                sessions.removeAll(toRem);
            }
        }
    }


    private String placementId = null;
    private String gameId = null;
    private boolean nativeMode = false;

    /**
     * Splits on ";" and then on "=". For example, "UNITY_GAMEID=123;UNITY_PLACEMENTID=video;junk"
     * gives two entries and skips "junk". A later duplicate key overwrites an earlier one, and
     * "a=b=c" keeps only "b". An entry like "K=" has no value part and throws, which createAd's
     * catch turns into NoAd.
     */
    private static Map<String, String> parseParams(String key) {
        LOG.info("parsing params " + key);
        Map<String, String> retVal = new HashMap<String, String>();
        for (String parmString : key.split(";")) {
            if (parmString.contains("=")) {
                String[] split = parmString.split("=");
                String keyForVal = split[0];
                String value = split[1];
                retVal.put(keyForVal, value);
                LOG.debug("key = " + keyForVal);
                LOG.debug("value = " + value);
            }
        }
        return retVal;
    }

    @Override
    public Ad createAd(AdSpec spec, final Map<String, String> metaParams) {
        try {
            AdUnit unit;
            // Blocks the calling thread until the data source's response is ready.
            unit = (AdUnit) source.fetchResponse().get();
            String key = unit.getKey();

            final Map<String, String> params = parseParams(key);

            // IGNORE_ON_PHONE and IGNORE_ON_TABLET must be exactly "true" (case-sensitive) to skip
            // the ad on that device type.
            if ("true".equals(params.get("IGNORE_ON_PHONE")) && !config.isTablet()) {
                return new NoAd() {};
            }

            if ("true".equals(params.get("IGNORE_ON_TABLET")) && config.isTablet()) {
                return new NoAd() {};
            }

            if (!ParamsValidator.isValid(params)) {
                return new NoAd() {};
            }

            if ("true".equalsIgnoreCase(params.get("UNITY_DEBUG_MODE"))) {
                UnityAds.setDebugMode(true);
            } else {
                UnityAds.setDebugMode(false);
            }

            String gameId = params.get("UNITY_GAMEID");

            // If the UNITY_PLACEMENTID key is present, its value is used even when it is empty,
            // and UNITY_PLACEMENT_ID is checked only when that key is missing.
            String placementID = null;
            if (params.containsKey("UNITY_PLACEMENTID")) {
                placementID = params.get("UNITY_PLACEMENTID");
            } else {
                placementID = params.get("UNITY_PLACEMENT_ID");
            }

            if (placementID == null || gameId == null) {
                return new NoAd() {};
            }
            String nativeModeStr = (String) params.get("NATIVE_MODE");
            if (nativeModeStr != null && Boolean.parseBoolean(nativeModeStr)) {
                nativeMode = true;
            }

            placementId = config.getUserAgent();

            LOG.debug("UNITY_PLACEMENT_ID = " + placementID + " " + gameId);

            // With no SKIP_VERSIONS_LESS_THAN, the minimum is 16. So a device on API 15 gets NoAd
            // and one on API 16 continues. A non-numeric value throws NumberFormatException, and
            // the outer catch also returns NoAd.
            String skipLess = params.get("SKIP_VERSIONS_LESS_THAN");
            if (skipLess == null) {
                skipLess = "" + 16;
            }

            if (Build.VERSION.SDK_INT < Integer.parseInt(skipLess)) {
                return new NoAd() {};
            }

            final UnitySessionManager sessionizer;

            LOG.debug("Unity refresh sessionizer == null");
            LOG.debug("activity = " + unityActivity);
            // A new manager is created for every createAd call and registered before starting, so
            // an activity change during the wait reaches it too.
            sessionizer = new UnitySessionManager(config, context, gameId, placementID, params, spec, executor);
            synchronized (UnityAdSource.sessions) {
                UnityAdSource.sessions.add(new WeakReference<UnitySessionManager>(sessionizer));
            }
            // Attaching before startSession lets the new session start right away with the stored
            // activity. Without an activity, the session starts later, when onActivityChanged
            // supplies one.
            if (unityActivity != null) {
                LOG.debug("Unity refresh  activity != null");
                sessionizer.attachActivity(unityActivity);
            }
            // Ending first guarantees that startSession creates a new UnitySession instead of
            // keeping an old one.
            sessionizer.endSession();
            sessionizer.startSession();
            Stopwatch2 stopwatch = new Stopwatch2();
            stopwatch.start();

            // polls the session until it either fails or has an ad available
            while (true) {
                LOG.debug("Unity  refresh while (true)");
                if (sessionizer != null) {
                    // The manager's isReady returns the session's failure flag, so a failed
                    // session gives NoAd.
                    if (sessionizer.isReady()) {
                        return new NoAd() {};
                    } else if (sessionizer.isAdAvailable()) {
                        LOG.debug("Unity  refresh sessionizer.isAdAvailable()");
                        // Failure is checked again after availability, so a session that failed in
                        // between still gives NoAd.
                        if (sessionizer.isReady()) {
                            LOG.debug("Unity refresh  sessionizer.failedLoad()");
                            return new NoAd() {};
                        } else {
                            final FrameLayout frameLayout;
                            frameLayout = new FrameLayout(context);
                            LOG.debug("Unity  refresh new FrameLayout(context)");
                            Callback2<Void, PlacementType> impressionCallback = new Callback2<Void, PlacementType>() {

                                @Override
                                public Void call(PlacementType arg0) {
                                    LOG.debug("starting " + arg0);
                                    return null;
                                }

                            };
                            LOG.debug("Unity  refresh after onStart");
                            // The returned ad gets a copy of the parameters. Its activity callback
                            // shows the session through detachActivity, but only if an ad is still
                            // available when show is called.
                            return new UnityLoadedAd(System.currentTimeMillis(), impressionCallback, new ViewAdView(config, frameLayout), new HashMap<String, String>(params), new AdEventListener2() {

                                @Override
                                public void onClosed() {}

                                @Override
                                public void onShown() {}

                            },
                                    new Callback2<Void, Activity>() {

                                        @Override
                                        public Void call(final Activity activity) {
                                            LOG.debug("Unity  refresh callback b4 adavail");
                                            if (sessionizer != null) {
                                                if (sessionizer.isAdAvailable()) {
                                                    LOG.debug("Unity  refresh sessionizer.isAdAvailable()");
                                                    sessionizer.detachActivity(activity);
                                                }
                                            }
                                            return null;
                                        }

                                    }, sessionizer.getSession());
                        }
                    }
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return new NoAd() {};
                }
            }
        } catch (Throwable e) {
            LOG.error("failed to load Unity ad " + e.getLocalizedMessage());
            LOG.error("ERROR: " + e.getMessage(), e);
            return new NoAd() {};
        }
    }

    private static final Object activityLock = new Object();
}
