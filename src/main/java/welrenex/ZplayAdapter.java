/*
 * Produces Zplay playable video and interstitial ads. It parses the semicolon-separated key=value
 * config and filters on device type, validity, a host activity and the Android API level. It
 * initialises the PlayableAds SDK on the UI thread, guarded by a static flag, then blocks polling
 * a ZplaySessionController until the ad loads or loading fails. Controllers are tracked in a
 * static set of weak references so setActivity can push the host activity to each live one. Any
 * thrown error ends as NoAd.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.widget.FrameLayout;

import com.welrenex.android.configuration.AdSpec;
import com.playableads.PlayableAds;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class ZplayAdapter implements AdFactory
{
    private final Context context;
    private final DataSource adProvider;
    private final AdConfig3 deviceInfo;
    private final ExecutorService executor;

    public ZplayAdapter(final Context context, final AdConfig3 deviceInfo, final DataSource adProvider, ExecutorService executor)
    {
        this.adProvider = adProvider;
        this.context = context;
        this.deviceInfo = deviceInfo;
        this.executor = executor;
    }

    private static final Logger log = LoggerFactory.getLogger(ZplayAdapter.class);

    /**
     * Weak references let unused controllers be collected; setActivity prunes the cleared ones.
     * Guarded by the set's own monitor.
     */
    public static Set<WeakReference<ZplaySessionController>> sessions = new HashSet<WeakReference<ZplaySessionController>>();
    private static Activity currentActivity;
    private static final Object lock = new Object();
    /**
     * Shared across calls on this adapter; each createAd overwrites both fields.
     */
    private String appKey;
    private String placementId;



    /**
     * Takes the class lock, then lock, then the set's monitor. A non-null activity is pushed to
     * every live controller; null clears each one's activity. Dead entries are removed after the
     * loop to avoid ConcurrentModificationException.
     */
    public static synchronized void setActivity(Activity myActivity)
    {
        synchronized (lock) {
            currentActivity = myActivity;
            synchronized (sessions)
            {
                Set<WeakReference<ZplaySessionController>> toClear = new HashSet<WeakReference<ZplaySessionController>>();
                for (WeakReference<ZplaySessionController> currentSession : sessions)
                {
                    ZplaySessionController controller = currentSession.get();
                    if(controller == null)
                    {
                        toClear.add(currentSession);
                    }else if (myActivity != null && controller != null)
                    {
                        controller.setActivity(myActivity);
                    }  else {
                        log.info("YuMe activity null");
                        if(controller != null) {
                            controller.clearActivity();
                        }
                    }
                }
                sessions.removeAll(toClear);

            }
        }
    }

    /**
     * Example: "ZPLAY_APP_KEY=k;ZPLAY_PLACEMENT_ID=p;x" gives {ZPLAY_APP_KEY=k,
     * ZPLAY_PLACEMENT_ID=p}, with entries lacking '=' skipped. "a=b=c" keeps only "b", and "a="
     * throws on parts[1], which createAd turns into NoAd.
     */
    private static Map<String, String> parseParams(String str)
    {
        log.debug("parsing params " + str);
        Map<String, String> ret = new HashMap<String, String>();

        for (String param : str.split(";"))
        {
            if (param.contains("="))
            {
                String[] parts = param.split("=");
                String key = parts[0];
                String value = parts[1];
                ret.put(key, value);
                log.info("key = " + key);
                log.info("value = " + value);

            }
        }

        return ret;
    }

    /**
     * Static, so once set, no adapter in the process runs init again. It stays false if init
     * throws, so the next request tries again.
     */
    private static boolean playableInitialized;

    @Override
    public Ad createAd(AdSpec spec, Map<String, String> deviceParams)
    {
        try
        {
            // A null key makes parseParams throw, and the outer catch returns NoAd.
            ConfigProvider<AdUnit> rawResponse = adProvider.fetchResponse();
            AdUnit ad = (AdUnit) rawResponse.getAdUnit();
            String key = ad.getKey();
            Map<String, String> params = parseParams(key);
            AdSpec adSpec = spec;
            // Only the exact string "true" enables either device filter.
            if ("true".equals(params.get("IGNORE_ON_PHONE")) && !deviceInfo.isTablet())
            {
                return new NoAd()
                {
                };
            }

            if ("true".equals(params.get("IGNORE_ON_TABLET")) && deviceInfo.isTablet())
            {
                return new NoAd()
                {
                };
            }

            if (!ParamsValidator.validate(params))
            {
                return new NoAd()
                {
                };
            }



            appKey = params.get("ZPLAY_APP_KEY");
            placementId = params.get("ZPLAY_PLACEMENT_ID");


            log.info("ZPLAY_APP_KEY = " + appKey);
            log.info("ZPLAY_PLACEMENT_ID = " + placementId);
            log.info("myActivity = " + currentActivity);

            Activity activity;
            // Snapshot taken under the lock, so the steps below use one activity even if
            // setActivity runs meanwhile.
            synchronized (lock) {
                activity = currentActivity;
            }

            // Without an activity there is nothing to run init on or to gate preload with, so the
            // request fails at once instead of waiting.
            if(activity == null) {
                log.error("no activity set for ZPLAY");

                return new NoAd()
                {
                };
            }


            // Init is posted to the UI thread and not awaited, so it may run after the checks
            // below, even for a request that then returns NoAd.
            initPlayableAds(activity, appKey);

            // The minimum API level comes from SKIP_VERSIONS_LESS_THAN and defaults to 16. On an
            // API 15 device with no key, 15 < 16 gives NoAd. A non-numeric value throws
            // NumberFormatException, which ends as NoAd.
            String sdkVersionForZplay = params.get("SKIP_VERSIONS_LESS_THAN");

            if(sdkVersionForZplay == null) {
                sdkVersionForZplay = "16";
            }

            if(Build.VERSION.SDK_INT < Integer.parseInt(sdkVersionForZplay)) {
               return new NoAd() {};
            }

            // VIDEO, VIDEO_TABLET and STATIC_INTERSTITIAL proceed; every other spec returns NoAd
            // before any session is made.
            switch (adSpec)
            {
                case VIDEO:
                case VIDEO_TABLET:
                    break;
                case STATIC_INTERSTITIAL:
                {

                    break;
                }
                default:
                {
                    return new NoAd()
                    {
                    };
                }
            }

            final ZplaySessionController sessionizer = new ZplaySessionController(deviceInfo, context, appKey, placementId, params, spec, executor);
            synchronized (ZplayAdapter.sessions)
            {
                ZplayAdapter.sessions.add(new WeakReference<ZplaySessionController>(sessionizer));
            }
            // destroySession does nothing on a new controller, and createSession's preload is
            // skipped because the controller has no activity yet. setActivity then starts the
            // preload with the snapshot activity.
            sessionizer.destroySession();

            sessionizer.createSession();

            sessionizer.setActivity(activity);

            new Stopwatch2().start();

            // Poll until the session reports either a loaded ad or a failure
            while (true)
            {
                log.info("Zplay  refresh while (true)");
                if (sessionizer != null)
                {
                    log.info("Zplay  refresh sessionizer.isAdAvailable()");
                    // Failure is checked before the loaded state. The loaded state also needs the
                    // SDK to confirm it can present the placement, so polling continues until both
                    // flags and the SDK agree.
                    if (sessionizer.hasLoadFailed())
                    {
                        log.info("Zplay refresh  sessionizer.failedLoad()");

                        return new NoAd()
                        {
                        };
                    } else if (sessionizer.isAdLoaded())
                    {
                        FrameLayout fl = new FrameLayout(context);
                        log.info("Zplay  refresh new FrameLayout(context)");

                        Callback2<Void, PlacementType> onStart = new Callback2<Void, PlacementType>()
                        {
                            @Override
                            public Void call(PlacementType placementType)
                            {
                                log.info("starting " + placementType);
                                return null;
                            }
                        };

                        log.info("Zplay  refresh after onStart");

                        // The session passed in is read now; it is the one the controller drops
                        // after showAd.
                        return new ZplayAd(System.currentTimeMillis(), onStart,
                                new ViewAdView(deviceInfo,fl),
                                new HashMap<String, String>(params),
                                new AdEventListener2()
                                {
                                    @Override
                                    public void onShown()
                                    {
                                    }

                                    @Override
                                    public void onClosed()
                                    {
                                    }
                                }, new Callback2<Void, Activity>()
                        {
                            @Override
                            public Void call(Activity p1)
                            {
                                log.info("Zplay  refresh sessionizer.isAdAvailable(): " + sessionizer.isAdLoaded());

                                // Shows only while the controller still reports a loaded ad.
                                // showAd drops the session, so after one show later calls do
                                // nothing.
                                if (sessionizer != null && sessionizer.isAdLoaded())
                                {
                                    sessionizer.showAd(p1);
                                }

                                return null;
                            }
                        }, sessionizer.getSession());
                    }
                }

                try
                {
                    // 10 ms poll interval; an interrupt returns NoAd.
                    Thread.sleep(10);
                } catch (InterruptedException e)
                {
                    return new NoAd()
                    {
                    };
                }
            }




        } catch (Throwable t) {
            // Catching Throwable turns any error here, including parse and cast failures, into
            // NoAd.
            log.error("failed to load Zplay ad " + t.getLocalizedMessage());
            log.error("ERROR: " +  t.getMessage(), t);

            return new NoAd()
            {
            };
        }


    }


    /**
     * Runs on the activity's UI thread. An exception from init is logged and leaves the static
     * flag false.
     */
    private void initPlayableAds(final Activity activity, final String appKey) {
        log.info("Zplay init");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!playableInitialized) {
                        PlayableAds.init(context, ZplayAdapter.this.appKey);
                        playableInitialized = true;
                    }
                }
                catch (Exception e) {
                    log.error("ERRRO", e);
                }
            }
        });
    }
}
