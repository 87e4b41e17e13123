/*
 * Turns an ad request into a loaded interstitial or opt-in video ad, or into a NoAd when any step
 * rules it out. createAd sets the SDK's consent, reads key=value settings from the ad unit key,
 * filters by device type and validation, and needs an API key and an activity. It then starts the
 * SDK, creates a session, registers it and blocks while polling until the session fails or is
 * ready. The current activity, the started flag and the set of live sessions are static and shared
 * by every provider. onActivityResumed must have passed a non-null activity before createAd can
 * return an ad.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.welrenex.android.configuration.AdSpec;

import io.presage.Presage;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class OguryAdProvider implements AdFactory {

    private static final Logger log = LoggerFactory.getLogger(OguryAdProvider.class);

    /**
     * Held weakly, so registering a session does not keep it alive; cleared entries are removed on
     * the next onActivityResumed, and every access synchronizes on the set itself.
     */
    public static Set<WeakReference<OguryAdSession>> activeSessions = new HashSet<>();

    private final DataSource dataSource;
    private final Context context;
    private final AdConfig3 config;
    /**
     * Read and set only inside the runnable that initOgury posts to the UI thread.
     */
    private static boolean ogurySdkStarted = false;
    private static final Object lock = new Object();

    public OguryAdProvider(Context context, AdConfig3 config, DataSource dataSource) {
        this.dataSource = dataSource;
        this.context = context;
        this.config = config;
    }

    /**
     * Guarded by lock; null until onActivityResumed runs, and set back to null by a call with
     * null.
     */
    private static Activity currentActivity;

    /**
     * Records the activity for later createAd calls and pushes it to each live session: a non-null
     * activity is attached, while null detaches. Cleared references are collected in toRemove and
     * removed after the loop, since removing from the set while iterating it would throw
     * ConcurrentModificationException.
     */
    public static synchronized void onActivityResumed(Activity activity) {
        synchronized (lock) {
            currentActivity = activity;
            synchronized (activeSessions) {
                final Set<WeakReference<OguryAdSession>> toRemove = new HashSet<>();

                for (final WeakReference<OguryAdSession> sessionRef : activeSessions) {
                    final OguryAdSession session = sessionRef.get();
                    if (session == null) {
                        toRemove.add(sessionRef);
                        continue;
                    }
                    if (activity != null && session != null) {
                        session.attachActivity(activity);
                        continue;
                    }
                    log.info("YuMe activity null");

                    if (session != null) {
                        session.detachActivity();
                    }


                }
                activeSessions.removeAll(toRemove);
            }
        }
    }

    /**
     * Splits on ';', then splits each piece that holds '=' on '='. Pieces without '=' are skipped,
     * a repeated key keeps its last value, and only the text between the first and second '=' is
     * kept. Example: "A=1;B=x=y;junk;A=2" gives A→2 and B→x.
     */
    private static Map<String, String> parseParams(String mixInFields) {
        log.debug("parsing params " + mixInFields);
        Map<String, String> result = new HashMap<>();

        final String[] pairs = mixInFields.split(";");
        for (final String pair : pairs) {
            if (pair.contains("=")) {
                final String[] parts = pair.split("=");
                final String key = parts[0];
                final String value = parts[1];
                result.put(key, value);
                log.info("key = " + key);
                log.info("value = " + value);
            }
        }
        return result;
    }

    @Override
    public Ad createAd(AdSpec spec, Map<String, String> descriptor) {
        try {
            // parseBoolean gives false for a missing value or for any text other than "true" in
            // any case, so absent descriptor keys mean no consent and GDPR not applying.
            final boolean consentAvailable = Boolean.parseBoolean(descriptor.get("GDPR_CONSENT_AVAILABLE"));
            final boolean gdprApplies = Boolean.parseBoolean(descriptor.get("GDPR_APPLIES"));
            setGdprConsent(consentAvailable, gdprApplies);
            Map<String, String> params = parseParams(dataSource.fetchResponse().getAdUnit().getKey());
            // Only the exact text "true" triggers a skip: IGNORE_ON_PHONE skips non-tablets and
            // IGNORE_ON_TABLET skips tablets.
            if ("true".equals(params.get("IGNORE_ON_PHONE"))
                    && !config.isTablet()) {
                return new NoAd() {
                };
            }

            if ("true".equals(params.get("IGNORE_ON_TABLET"))
                    && config.isTablet()) {
                return new NoAd() {
                };
            }

            if (!ParamsValidator.validate(params)) {
                return new NoAd() {
                };
            }
            final String key = params.get("OGURY_API_KEY");
            final String zone = params.get("OGURY_AD_UNIT_ID");

            if (key == null) {
                log.info("no API_KEY " + key);
                return new NoAd() {
                };
            }
            boolean bannerMode = false;
            {
                final String bannerModeString = params.get("BANNER_MODE");
                if (bannerModeString != null) {
                    bannerMode = Boolean.parseBoolean(bannerModeString);
                }
            }

            boolean bannerModeTwo = false;
            {
                final String bannerModeStringTwo = params.get("BANNER_MODE_TWO");
                if (bannerModeStringTwo != null) {
                    bannerModeTwo = Boolean.parseBoolean(bannerModeStringTwo);
                }
            }


            boolean nativeMode = false;
            {
                final String nativeModeString = params.get("NATIVE_MODE");
                if (nativeModeString != null) {
                    nativeMode = Boolean.parseBoolean(nativeModeString);
                }
            }

            // Taken once under lock, so the rest of the call uses one activity even if
            // onActivityResumed changes it meanwhile.
            final Activity activity;
            synchronized (lock) {
                activity = currentActivity;
            }

            if (activity == null) {
                log.info("activity null 1");
                return new NoAd() {
                };
            }

            // Only posts the start to the UI thread and returns, so the session below may be
            // created before the SDK has started.
            initOgury(activity, key);

            log.info("ZONE_ID APP_ID " + key + " " + zone);

            switch (spec) {
                case VIDEO_TABLET:
                case VIDEO:
                case STATIC_INTERSTITIAL:

                    // VIDEO and VIDEO_TABLET get an opt-in video and STATIC_INTERSTITIAL gets a
                    // plain interstitial; any other spec falls to default and ends as NoAd.
                    final OguryAdSession session = new OguryAdSession(context, key, zone, spec == AdSpec.VIDEO_TABLET || spec == AdSpec.VIDEO);

                    synchronized (activeSessions) {
                        activeSessions.add(new WeakReference<>(session));
                    }

                    // A new session holds nothing, so endSession does nothing here. startSession
                    // then creates the inner session without loading it, since no activity is set
                    // yet, and attachActivity starts the load.
                    session.endSession();
                    session.startSession();
                    session.attachActivity(activity);
                    final Stopwatch2 t = new Stopwatch2();
                    t.start();

                    // Poll until the session has either failed or is ready to be shown.
                    while (true) {
                        // The loop has no time limit and ends only on failure, readiness or
                        // interruption. createAd must run off the main thread, because the load is
                        // posted to the main looper and its callbacks set the flags this loop
                        // reads.
                        if (session != null) {
                            if (session.hasFailed()) {
                                return new NoAd() {
                                };
                            }
                            if (session.isReady()) {
                                final FrameLayout frameLayout = new FrameLayout(context);


                                final Callback2<Void, PlacementType> startCallback = new Callback2<Void, PlacementType>() {
                                    @Override
                                    public Void call(PlacementType placementType) {

                                        log.info("starting " + placementType);

                                        return null;
                                    }
                                };

                                // The ad gets the current time as its load time, a new empty
                                // FrameLayout as its view, a copy of the settings, a listener that
                                // ignores events, a show callback, and the inner session captured
                                // now.
                                return new OguryAd(System.currentTimeMillis(), startCallback, new ViewAdView(config, frameLayout), new HashMap<>(params), new AdEventListener2() {
                                    @Override
                                    public void onShown() {

                                    }

                                    @Override
                                    public void onClosed() {

                                    }
                                }, new Callback2<Void, Activity>() {
                                    @Override
                                    public Void call(Activity activity) {
                                        log.info("Showing ad " + session);
                                        // Readiness is checked again at show time; showAd then
                                        // drops the inner session, so a second call finds isReady
                                        // false and shows nothing.
                                        if (session != null && session.isReady()) {
                                            log.info("Showing ad2 " + session);
                                            session.showAd(activity);
                                        }
                                        return null;
                                    }
                                }, session.getSession());
                            }

                        }


                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            return new NoAd() {
                            };
                        }

                    }

                default:
                    break;
            }
        } catch (Throwable e) {
            log.error("ERROR:", e);
        }
        return new NoAd() {
        };
    }

    /**
     * The runnable reads currentActivity when it runs, not the activity argument; a start that
     * throws leaves the flag false, so the next createAd tries again.
     */
    private void initOgury(Activity activity, final String apiKey) {
        log.info("ogury init");

        // The SDK is started only once, on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!ogurySdkStarted) {
                        Presage.getInstance().start(apiKey, currentActivity);
                        ogurySdkStarted = true;
                    }
                } catch (final Exception e) {
                    log.error("ERRRO", e);
                }
            }
        });
    }

    /**
     * Outside GDPR the SDK is told the user consents; under GDPR the descriptor's consent flag is
     * passed on. createAd calls this before checking any setting, so it runs even for requests
     * that end as NoAd.
     */
    public void setGdprConsent(boolean consentAvailable, boolean gdprApplies) {
        if (gdprApplies) {
            Presage.getInstance().setHasUserConsent(consentAvailable);
        } else {
            Presage.getInstance().setHasUserConsent(true);
        }
    }

}
