/*
 * Produces IronSource ads for the factory interface by blocking the calling thread until an ad is
 * ready or known to have failed. createAd applies consent and fetches an ad unit whose key holds
 * semicolon-separated key=value parameters. It then filters on device type, parameter validity,
 * the presence of an activity and the API level, and initializes the SDK once per ad type. Finally
 * it restarts a session through IronSourceSessionManager and polls that session every 10 ms. The
 * current activity and the initialization flags are static, so they are shared by every loader in
 * the process.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.widget.FrameLayout;

import com.welrenex.android.configuration.AdSpec;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class IronSourceAdLoader implements AdFactory {

    private static final Logger log = LoggerFactory.getLogger(IronSourceAdLoader.class);
    private static Activity currentActivity;
    private final Context context;

    public static Set<WeakReference<IronSourceSessionManager>> sessionRefs = new HashSet<WeakReference<IronSourceSessionManager>>();
    private final AdConfig3 deviceInfo;
    private final DataSource configSource;
    private final ExecutorService executor;

    private String appKey;

    /**
     * Static, so it is shared by all loaders. It is set to true before the SDK init call, so it
     * stays true even if that call throws.
     */
    private static boolean initializedVideo;

    private static boolean initializedInterstitial;

    private IronSourceSessionManager sessionManager;

    private String instanceId;

    private static final Object activityLock = new Object();

    public IronSourceAdLoader(Context context, AdConfig3 deviceInfo, DataSource fetchOffers, ExecutorService executor) {
        configSource = fetchOffers;
        this.context = context;
        this.deviceInfo = deviceInfo;
        this.executor = executor;
    }

    /**
     * Writes hold both the class monitor and activityLock. createAd reads under activityLock
     * alone, which is enough because every write also holds that lock.
     */
    public static synchronized void setActivity(Activity activity) {
        synchronized (activityLock) {
            currentActivity = activity;
        }
    }

    /**
     * Splits on ';' and then on '=', skipping entries without '='. For example, "A=1;B;C=x=y"
     * yields A to 1 and C to x, because only split[1] is kept. A repeated key overwrites the
     * earlier one. An entry such as "K=" splits into a single element, so split[1] throws, and
     * createAd's catch turns that into a NoAd.
     */
    private static Map<String, String> parseParams(String paramsStr) {
        log.debug("parsing params " + paramsStr);
        String[] params = paramsStr.split(";");
        Map<String, String> paramsMap = new HashMap<>();
        for (String param : params) {
            if (!param.contains("=")) {
                continue;
            }
            String[] split = param.split("=");
            String key = split[0];
            String value = split[1];
            paramsMap.put(key, value);
            log.info("key = " + key);
            log.info("value = " + value);
        }
        return paramsMap;
    }

    @Override
    public AdResult createAd(AdSpec spec, Map<String, String> helpersHash) {
        try {

            // Boolean.parseBoolean gives false for null or any text other than a case-insensitive
            // "true", so missing flags mean no consent and GDPR not applying.
            boolean hasGdprConsent = Boolean.parseBoolean(helpersHash.get("GDPR_CONSENT_AVAILABLE"));
            boolean gdprApplies = Boolean.parseBoolean(helpersHash.get("GDPR_APPLIES"));
            applyGdprConsent(gdprApplies, hasGdprConsent);
            AdUnit unit = configSource.fetchResponse().getResponse();
            Map<String, String> params = parseParams(unit.getKey());
            // Unlike the GDPR flags, IGNORE_ON_PHONE and IGNORE_ON_TABLET skip a device only when
            // the value is exactly the lowercase "true".
            if ("true".equals(params.get("IGNORE_ON_PHONE")) && !deviceInfo.isTablet()) {
                return new NoAd(){};
            }
            if ("true".equals(params.get("IGNORE_ON_TABLET")) && deviceInfo.isTablet()) {
                return new NoAd(){};
            }
            if (!ParamsValidator.isValid(params)) {
                return new NoAd(){};
            }
            // appKey and instanceId are overwritten on every call, but the session manager created
            // further down captures them only once.
            appKey = params.get("IRONSOURCE_APP_KEY");
            log.info("IRONSOURCE_APP_KEY = " + appKey);
            instanceId = params.get("IRONSOURCE_INSTANCE_ID");
            log.info("IRONSOURCE_INSTANCE_ID = " + instanceId);

            log.info("IRONSOURCE_INITIALIZATION 9 initializedVideo = " + initializedVideo);
            log.info("IRONSOURCE_INITIALIZATION 9 initializedInterstitial = " + initializedInterstitial);

            final Activity myActivity;

            log.info("myActivity = " + currentActivity);
            synchronized (activityLock) {
                myActivity = currentActivity;
            }

            // Without an activity no SDK initialization happens and no ad is made, so setActivity
            // must be called before the first createAd.
            if (myActivity == null) {
                log.warning("no activity set for ironsource");
                return new NoAd(){};
            }

            IntegrationHelper.validateIntegration(myActivity);

            // INIT_SLEEP replaces the default 500 ms pause after initialization. An unparseable
            // value is logged and 500 is kept.
            String temp = params.get("INIT_SLEEP");
            int sleep = 500;
            if (temp != null) {
                try {
                    sleep = Integer.parseInt(temp);
                } catch (Throwable tr) {
                    log.info("ERROR", tr);
                }
            }

            final long waitTime = sleep;

            switch (spec) {
                case VIDEO:
                    if (!initializedVideo) {
                        // initialize the sdk
                        initializedVideo = true;

                        // With a non-empty instance id, the demand-only init runs the first time
                        // rewarded video is added to the shared loadedAdUnits set. Otherwise the
                        // regular init runs. Either way the calling thread then sleeps waitTime
                        // ms, and an interruption there reaches the outer catch.
                        if (instanceId != null && !instanceId.isEmpty() && !IronSourceSession.loadedAdUnits.contains(IronSource.AD_UNIT.REWARDED_VIDEO)) {
                            IronSourceSession.loadedAdUnits.add(IronSource.AD_UNIT.REWARDED_VIDEO);
                            log.info("IRONSOURCE_INITIALIZATION Rewarded instance");
                            IronSource.initISDemandOnly(myActivity, appKey, IronSource.AD_UNIT.REWARDED_VIDEO);
                        } else {
                            log.info("IRONSOURCE_INITIALIZATION Rewarded non-instance");
                            IronSource.init(myActivity, appKey, IronSource.AD_UNIT.REWARDED_VIDEO);
                        }
                        Thread.sleep(waitTime);
                    }
                    break;
                case STATIC_INTERSTITIAL:
                    if (!initializedInterstitial) {
                        initializedInterstitial = true;

                        log.info("IRONSOURCE_INITIALIZATION Interstitial");

                        // Same pattern as rewarded video, tracked by the separate
                        // initializedInterstitial flag and the INTERSTITIAL entry in
                        // loadedAdUnits.
                        if (instanceId != null && !instanceId.isEmpty() && !IronSourceSession.loadedAdUnits.contains(IronSource.AD_UNIT.INTERSTITIAL)) {
                            IronSourceSession.loadedAdUnits.add(IronSource.AD_UNIT.INTERSTITIAL);
                            log.info("IRONSOURCE_INITIALIZATION Interstitial instance");
                            IronSource.initISDemandOnly(myActivity, appKey, IronSource.AD_UNIT.INTERSTITIAL);
                        } else {
                            log.info("IRONSOURCE_INITIALIZATION Interstitial non-instance");
                            IronSource.init(myActivity, appKey, IronSource.AD_UNIT.INTERSTITIAL);
                        }
                        Thread.sleep(waitTime);
                    }
                    break;
                default:
                    break;
            }

            // The minimum API level defaults to 16. A non-numeric value throws
            // NumberFormatException, which the outer catch turns into a NoAd. This check runs
            // after SDK initialization, so initialization still happens on devices that are then
            // skipped.
            String temp2 = params.get("SKIP_VERSIONS_LESS_THAN");
            if (temp2 == null) {
                temp2 = "16";
            }
            if (Build.VERSION.SDK_INT < Integer.parseInt(temp2)) {
                return new NoAd(){};
            }

            // The manager is created once per loader, so its appKey, instanceId, params and spec
            // come from the first call that gets this far. Later calls reuse it even with a
            // different spec.
            if (sessionManager == null) {
                log.info("IronSource refresh sessionizer == null");
                sessionManager = new IronSourceSessionManager(deviceInfo, context, appKey, instanceId, params, spec, executor);
            }

            if (myActivity != null) {
                log.info("IronSource refresh  activity != null");
                sessionManager.setActivity(myActivity);
            }

            // Ending and then starting discards any previous session and creates a fresh one,
            // which posts its ad request to the main thread using the activity set just above.
            sessionManager.endSession();
            sessionManager.startSession();
            final IronSourceSession session = sessionManager.getSession();
            Stopwatch2 stopwatch = new Stopwatch2();
            stopwatch.start();
            // Poll until the session reports an available ad or a failed load
            while (true) {
                log.info("IronSource  refresh while (true)");
                if (session != null) {
                    // A failure is checked before availability, so a session whose load failed
                    // returns NoAd at once instead of waiting.
                    if (session.hasFailed()) {
                        return new NoAd(){};
                    }

                    if (session.isAvailable()) {
                        log.info("IronSource  refresh sessionizer.isAdAvailable()");
                        if (session.hasFailed()) {
                            log.info("IronSource refresh  sessionizer.failedLoad()");
                            return new NoAd(){};
                        }

                        FrameLayout bottom = new FrameLayout(context);
                        log.info("IronSource  refresh new FrameLayout(context)");


                        Callback2<Void, PlacementType> onStart = new Callback2<Void, PlacementType>() {
                            @Override
                            public Void call(PlacementType status) {
                                log.info("starting " + status);
                                return null;
                            }
                        };
                        log.info("IronSource  refresh after onStart");

                        // The ad gets a fresh timestamp, a copy of params, a ViewAdView over a new
                        // empty FrameLayout and empty listener methods. Its activity callback
                        // shows the session's ad only if the session still reports availability
                        // when notifyActivity is called.
                        return new IronSourceAd(System.currentTimeMillis(), onStart, new ViewAdView(deviceInfo, bottom), new HashMap<>(params), new AdEventListener2() {
                            @Override
                            public void onShown() {
                            }

                            @Override
                            public void onClosed() {
                            }
                        }, new Callback2<Void, Activity>() {
                            @Override
                            public Void call(Activity activity) {
                                log.info("IronSource  refresh callback b4 adavail");
                                if (session != null && session.isAvailable()) {
                                    log.info("IronSource  refresh sessionizer.isAdAvailable()");
                                    session.showAd(activity);
                                }
                                return null;
                            }
                        }, session);
                    }

                }

                try {
                    // Polls every 10 ms. An interruption ends the wait with NoAd.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return new NoAd(){};
                }
            }
        }
        catch (Throwable tr) {
            // Any exception or error lands here and yields NoAd, including a failed parse, a
            // missing split element or an interruption during the init sleep.
            log.warning("failed to load IronSource ad " + tr.getLocalizedMessage());
            log.warning("ERROR: " + tr.getMessage(), tr);
        }
        return new NoAd(){};
    }

    /**
     * Consent is passed to the SDK only when GDPR applies. Otherwise the SDK's consent setting is
     * left as it was.
     */
    private void applyGdprConsent(boolean gdprApplies, boolean hasGdprConsent) {
        if (gdprApplies) {
            IronSource.setConsent(hasGdprConsent);
        }
    }
}
