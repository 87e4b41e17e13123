/*
 * Builds one AppLovin ad per createAd() call, blocking the caller until the session reports an ad
 * or a failure. Params come from the data source's AdUnit key, parsed as semicolon-separated
 * key=value pairs. They are filtered by device type, validity and Android version before any
 * session is made. A static current activity is shared by all loaders and pushed into every live
 * session manager by setCurrentActivity(); createAd() returns NoAd while it is null. Every
 * failure, including any Throwable, ends in a NoAd.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.widget.FrameLayout;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.welrenex.android.configuration.AdSpec;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class AppLovinAdLoader implements AdFactory {

    private static final Logger LOG = LoggerFactory.getLogger(AppLovinAdLoader.class);
    /**
     * Static, so one activity serves every loader; written under lock by setCurrentActivity().
     */
    private static Activity currentActivity;

    private final Context context;
    private final AdConfig3 config;

    private final DataSource dataSource;

    public AppLovinAdLoader(Context context, AdConfig3 config, DataSource dataSource) {
        this.dataSource = dataSource;
        this.context = context;
        this.config = config;

    }

    /**
     * Takes the class monitor, then lock, then the sessions set, in that order. Collected managers
     * are removed after the loop, since removing inside it would break the iteration. A null
     * activity clears the activity of each live manager.
     */
    public static synchronized void setCurrentActivity(Activity currentActivity) {
        synchronized (lock) {
            AppLovinAdLoader.currentActivity = currentActivity;
            synchronized (sessions) {
                Set<WeakReference<AppLovinSessionManager>> toDie = new HashSet<WeakReference<AppLovinSessionManager>>();
                for (WeakReference<AppLovinSessionManager> ref : sessions) {
                    AppLovinSessionManager obj = ref.get();
                    if (obj == null) {
                        toDie.add(ref);
                        continue;
                    }
                    if (currentActivity == null || obj == null) {
                        LOG.info("AppLovin activity null");
                        if (obj != null) {
                            obj.clearActivity();
                        }
                    } else {
                        obj.setActivity(currentActivity);
                    }
                }
                sessions.removeAll(toDie);
            }
        }
    }

    /**
     * Splits "A=1;B=2" into {A=1, B=2}. Clauses without '=' are dropped, a clause "a=b=c" keeps
     * only a and b, and a repeated key keeps its last value.
     */
    private static Map<String, String> parseParams(String param) {
        LOG.debug("parsing params " + param);
        String[] clauses = param.split(";");
        Map<String, String> toRet = new HashMap<String, String>();
        for (String clause : clauses) {
            if (clause.contains("=")) {
                String[] kv = clause.split("=");
                String key = kv[0];
                String val = kv[1];
                toRet.put(key, val);
                LOG.info("key = " + key);
                LOG.info("value = " + val);
            }
        }
        return toRet;
    }

    /**
     * Weak references let managers be collected once no ad holds them, and setCurrentActivity()
     * prunes the cleared ones. Access is guarded by synchronizing on the set itself.
     */
    public static Set<WeakReference<AppLovinSessionManager>> sessions = new HashSet<WeakReference<AppLovinSessionManager>>();

    private String zoneId = null;
    private String sdkKey = null;
    /**
     * Static and set before the background init runs, so initialization is attempted once per
     * process even if it throws.
     */
    private static boolean sdkInitialized = false;
    private String nativeZone;

    private static final Object lock = new Object();

    /**
     * When GDPR does not apply, consent is set to true; otherwise the given result is passed on.
     */
    private void setGdprConsent(boolean applies, boolean result) {
        if (applies) {
            AppLovinPrivacySettings.setHasUserConsent(result, context);
        } else {
            AppLovinPrivacySettings.setHasUserConsent(true, context);
        }
    }

    @Override
    public Ad createAd(final AdSpec spc,
                       final Map<String, String> usParams
    ) {

        try {

            // Missing values, and values other than "true", parse as false, so with no GDPR keys
            // consent is set to true.
            boolean consentAvailable = Boolean.parseBoolean(usParams.get("GDPR_CONSENT_AVAILABLE"));
            boolean call = Boolean.parseBoolean(usParams.get("GDPR_APPLIES"));
            setGdprConsent(call, consentAvailable);
            // The ad's params come from the data source, not from usParams, which supplies only
            // the GDPR flags.
            AdUnit obj = (AdUnit) dataSource.fetchResponse().getBody();
            Map<String, String> params = parseParams(obj.getKey());

            // IGNORE_ON_PHONE skips every non-tablet device and IGNORE_ON_TABLET skips tablets;
            // each needs the exact value "true".
            String ignorePhoneString = params.get("IGNORE_ON_PHONE");
            if ("true".equals(ignorePhoneString) && !config.isTablet()) {
                return new NoAd() {
                };
            }

            String shouldIgnoreOnTablet = params.get("IGNORE_ON_TABLET");
            if ("true".equals(shouldIgnoreOnTablet) && config.isTablet()) {
                return new NoAd() {
                };
            }

            boolean isValidParams = ParamsValidator.isValid(params);
            if (!isValidParams) {
                return new NoAd() {
                };
            }

            nativeZone = params.get("APPLOVIN_SDK_KEY");
            sdkKey = params.get("APPLOVIN_ZONE_ID");
            String nativeStr = params.get("NATIVE_MODE");

            // True only when NATIVE_MODE parses as true; an absent key means false.
            final boolean nativeMode = nativeStr != null ? (Boolean.parseBoolean(nativeStr) ? true : false) : false;

            boolean dontCheckLoaded = true;
            // DONT_CHECK_LOADED "true", the default, shows without checking that the ad is ready;
            // "false" keeps the check.
            String dontCheckLoadedStr = params.get("DONT_CHECK_LOADED");
            if (dontCheckLoadedStr != null) {
                dontCheckLoaded = Boolean.parseBoolean(dontCheckLoadedStr);
            }

            // Sound is on unless START_MUTED is true.
            boolean mute = false;
            String muteStr = params.get("START_MUTED");
            if (muteStr != null) {
                mute = Boolean.parseBoolean(muteStr);
            }

            AppLovinSdk.getInstance(context).getSettings().setMuted(mute);

            zoneId = config.getUserAgent();

            LOG.info("APPLOVIN_SDK_KEY = " + nativeZone);
            LOG.info("APPLOVIN_ZONE_ID = " + sdkKey);
            LOG.info("NATIVE_MODE = " + nativeMode);

            String skippingPropertyKey = "SKIP_VERSIONS_LESS_THAN";
            String skippingVersionStr = params.get(skippingPropertyKey);
            // Defaults to 16 when absent, and a device whose SDK_INT is below the value gets NoAd;
            // for example, 15 < 16 skips. A non-numeric value throws and ends in the outer catch.
            if (skippingVersionStr == null) {
                skippingVersionStr = "16";
            }
            int skippedVersion = Integer.parseInt(skippingVersionStr);
            if (Build.VERSION.SDK_INT < skippedVersion) {
                return new NoAd() {
                };
            }

            LOG.info("AppLovin refresh sessionizer == null");
            LOG.info("activity = " + currentActivity);

            // The manager is registered before the activity check, so it still receives later
            // setCurrentActivity() calls for as long as it stays reachable.
            final AppLovinSessionManager sessionizer = new AppLovinSessionManager(config, context, nativeZone, sdkKey, params, spc, dontCheckLoaded);

            synchronized (sessions) {
                sessions.add(new WeakReference<AppLovinSessionManager>(sessionizer));
            }
            // The static field is read once, so the null check and every later use see the same
            // activity.
            final Activity activity = currentActivity;
            if (activity == null) {
                LOG.info("no activity attached, returning no ad");
                return new NoAd() {
                };
            }

            if (!sdkInitialized) {
                sdkInitialized = true;
                // A new single-thread executor runs the init, so createAd() does not wait for it.
                Executors.newSingleThreadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            AppLovinSdk.initializeSdk(activity.getApplicationContext());

                        } catch (Exception ex) {
                            LOG.error("ERROR with applovin init", ex);
                        }
                    }
                });


            }

            LOG.info("AppLovin refresh  activity != null");
            // The activity is set before the session is released and recreated; session is read
            // afterwards and stays the same object for the whole poll.
            sessionizer.setActivity(activity);
            sessionizer.releaseSession();
            sessionizer.createSession();
            final AppLovinAdWrapper controller = sessionizer.session;

            Stopwatch2 watch = new Stopwatch2();
            watch.start();
            // poll until the session has either failed or has an ad ready
            while (true) {

                LOG.info("AppLovin  refresh while (true)");
                if (controller != null) {
                    if (controller.hasFailed()) {
                        return new NoAd() {
                        };
                    }

                    if (controller.isAdReady()) {

                        LOG.info("AppLovin  refresh sessionizer.isAdAvailable() " + spc);
                        // Native mode returns showNative() directly; banner specs return
                        // showBanner(), or NoAd when that gives null.
                        if (nativeMode) {
                            return controller.showNative();
                        } else {
                            boolean isBanner = spc == AdSpec.STATIC_BANNER || spc == AdSpec.STATIC_MED_RECT;
                            if (isBanner) {

                                LOG.info("AppLovin  refresh sessionizer.isAdAvailable() " + spc);
                                AppLovinAd2 ad = controller.showBanner();
                                if (ad != null) {
                                    return ad;
                                } else {
                                    return new NoAd() {
                                    };
                                }

                            }
                        }
                        // Reached only for specs that are neither native nor banner; failure is
                        // checked again before the ad is wrapped.
                        if (controller.hasFailed()) {
                            LOG.info("AppLovin refresh  sessionizer.failedLoad()");
                            return new NoAd() {
                            };
                        }

                        // A blank FrameLayout serves as the view; the ad itself is shown later
                        // through the activity callback, not through this view.
                        FrameLayout toAdd = new FrameLayout(context);
                        LOG.info("AppLovin  refresh new FrameLayout(context)");


                        Callback2<Void, PlacementType> onStart = new Callback2<Void, PlacementType>() {
                            @Override
                            public Void call(PlacementType pt) {
                                LOG.info("starting " + pt);
                                return null;
                            }
                        };

                        LOG.info("AppLovin  refresh after onStart");

                        // The returned ad keeps its own copy of params, and its activity callback
                        // shows the ad only if it is still ready when an activity arrives.
                        return new AppLovinLoadedAd(System.currentTimeMillis(), onStart, new ViewAdView(config, toAdd),
                                new HashMap<String, String>(params), new AdEventListener2() {
                            @Override
                            public void onShown() {
                            }

                            @Override
                            public void onClosed() {
                            }
                        }, new Callback2<Void, Activity>() {
                            @Override
                            public Void call(Activity activity) {
                                LOG.info("AppLovin  refresh callback b4 adavail");
                                if (controller != null) {
                                    if (controller.isAdReady()) {
                                        LOG.info("AppLovin  refresh sessionizer.isAdAvailable()");
                                        controller.showAd(activity);
                                    }
                                }
                                return null;
                            }
                        }, controller);
                    }
                }
                try {
                    // Polls every 10 ms; an interrupt ends the wait with NoAd.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return new NoAd() {
                    };
                }
            }
        } catch (Throwable T) {

            LOG.error("failed to load AppLovin ad " + T.getLocalizedMessage());
            LOG.error("ERROR: " + T.getMessage(), T);
            return new NoAd() {
            };

        }
    }
}
