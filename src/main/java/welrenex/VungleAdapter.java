/*
 * Builds Vungle video or interstitial ads on request. It reads a semicolon-separated key=value
 * config from the data source and filters on device type and validity. It then blocks the calling
 * thread until a VungleSessionController reports that the ad loaded or failed. A static set of
 * weak references to every controller created lets setActivity push the current host activity to
 * all live controllers, and the static currentActivity seeds each new controller. GDPR flags from
 * the device params are applied to the Vungle SDK here and again by the session once the SDK is
 * initialised. Any thrown error ends as a NoAd.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.welrenex.android.configuration.AdSpec;
import com.vungle.warren.Vungle;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class VungleAdapter implements AdFactory {

    private final Context context;
    private final DataSource configProvider;
    private final AdConfig3 deviceInfo;

    public VungleAdapter(Context context, AdConfig3 deviceInfo, DataSource adProvider) {
        configProvider = adProvider;
        this.context = context;
        this.deviceInfo = deviceInfo;
    }

    private static final Logger log = LoggerFactory.getLogger(AdNetworkAdapter.class);

    /**
     * Weak references let controllers that no caller holds be collected; setActivity prunes the
     * cleared entries. Access is guarded by synchronizing on the set itself.
     */
    public static Set<WeakReference<VungleSessionController>> sessions = new HashSet<WeakReference<VungleSessionController>>();
    /**
     * Last activity passed to setActivity; createAd reads it to seed each new controller.
     */
    private static Activity currentActivity;
    private static final Object activityLock = new Object();

    /**
     * Takes the class lock, then activityLock, then the set's monitor, in that order. A non-null
     * activity is pushed to every live controller, and a null one clears each controller's
     * activity instead. Dead references are gathered into toClear and removed after the loop,
     * because removing inside the for-each would throw ConcurrentModificationException.
     */
    public static synchronized void setActivity(Activity myActivity) {
        synchronized (activityLock) {
            currentActivity = myActivity;
            synchronized (sessions) {
                Set<WeakReference<VungleSessionController>> toClear = new HashSet<WeakReference<VungleSessionController>>();
                for (WeakReference<VungleSessionController> currentSession : sessions) {
                    VungleSessionController controller = currentSession.get();
                    if (controller == null) {
                        toClear.add(currentSession);
                    } else if (myActivity != null && controller != null) {
                        controller.setActivity(myActivity);
                    } else {
                        // Reached only when myActivity is null.
                        log.info("YuMe activity null");
                        if (controller != null) {
                            controller.clearActivity();
                        }
                    }
                }
                sessions.removeAll(toClear);

            }
        }
    }

    /**
     * Splits on ';' and then on '=', skipping entries without '='. For example,
     * "VUNGLE_APP_ID=abc;NATIVE_MODE=true;junk" gives {VUNGLE_APP_ID=abc, NATIVE_MODE=true}. For
     * "a=b=c" only "b" is kept, and a repeated key keeps its last value. "a=" splits to a
     * one-element array, so parts[1] throws, and createAd's catch turns that into NoAd.
     */
    private static Map<String, String> parseParams(String str) {
        log.debug("parsing params " + str);
        Map<String, String> ret = new HashMap<String, String>();
        for (String param : str.split(";")) {
            if (param.contains("=")) {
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

    @Override
    public Ad createAd(AdSpec spec, Map<String, String> deviceParams) {
        try {
            // Boolean.parseBoolean gives false for a missing key, so absent flags mean GDPR does
            // not apply and no consent is available.
            boolean gdprAvailable = Boolean.parseBoolean(deviceParams.get("GDPR_CONSENT_AVAILABLE"));
            boolean gdprApplies = Boolean.parseBoolean(deviceParams.get("GDPR_APPLIES"));

            applyGdprConsent(gdprApplies, gdprAvailable);

            ConfigProvider<AdUnit> rawResponse = configProvider.fetchResponse();
            AdUnit config = (AdUnit) rawResponse.getAdUnit();
            String key = config.getKey();
            Map<String, String> params = parseParams(key);

            // The phone and tablet filters fire only on the exact string "true"; any other value,
            // including "TRUE", leaves the ad enabled.
            if ("true".equals(params.get("IGNORE_ON_PHONE")) && !deviceInfo.isTablet()) {
                return new NoAd() {
                };
            }

            if ("true".equals(params.get("IGNORE_ON_TABLET")) && deviceInfo.isTablet()) {
                return new NoAd() {
                };
            }

            if (!ParamsValidator.validate(params)) {
                return new NoAd() {
                };
            }
            log.info("vungle refreshable starting");

            final String vungleAppId = params.get("VUNGLE_APP_ID");
            String vunglePlacementId = params.get("VUNGLE_PLACEMENT_ID");
            // Only the app id is checked here; a null placement id is passed on, and
            // VungleSession.loadAd skips loading when it is null.
            if (vungleAppId == null) {
                log.info("no ZONE_ID or APP_ID " + vungleAppId);
                return new NoAd() {
                };
            }

            boolean nativeMode = false;
            String nativeModeStr = params.get("NATIVE_MODE");
            // NATIVE_MODE defaults to false. When it is true, the switch below turns video and
            // interstitial requests into NoAd.
            if (nativeModeStr != null) {
                nativeMode = Boolean.parseBoolean(nativeModeStr);
            }
            log.info("vungle VUNGLE_APP_ID VUNGLE_PLACEMENT_ID " + vungleAppId + " " + vunglePlacementId);
            // autoReload is always false for controllers created here.
            final VungleSessionController sessionizer = new VungleSessionController(context, vungleAppId, vunglePlacementId, false, params, gdprApplies, gdprAvailable);
            synchronized (VungleAdapter.sessions) {
                sessions.add(new WeakReference<VungleSessionController>(sessionizer));
            }

            // destroySession finds nothing on a new controller. createSession starts loading only
            // if the controller already has an activity, which a new one does not, so loading
            // begins when the current activity is pushed next or on a later setActivity call.
            sessionizer.destroySession();
            sessionizer.createSession();
            if (currentActivity != null) {
                sessionizer.setActivity(currentActivity);
            }
            new Stopwatch2().start();
            // Only STATIC_INTERSTITIAL and VIDEO go on to polling. Every other spec returns NoAd
            // after the session has already been created and possibly started loading.
            switch (spec) {
                case STATIC_INTERSTITIAL:
                case VIDEO:
                    final boolean vidNativeFinal = nativeMode;
                    if (vidNativeFinal) {
                        return new NoAd() {
                        };
                    }
                    break;
                default:
                    return new NoAd() {
                    };
            }
            // Poll until the session reports either a loaded ad or a failure
            while (true) {
                // Failure is checked first, so a session that reports both is treated as failed.
                if (sessionizer.hasFailed()) {
                    log.info("vungle ad failed triggered");
                    return new NoAd() {
                    };
                } else if (sessionizer.isAdLoaded()) {
                    log.info("vungle ad loaded triggered");
                    // Captured once; the play callback below always plays this session.
                    final VungleSession vungleSession = sessionizer.getSession();
                    // The creation time is taken when loading completes, not when the request
                    // started.
                    return new VungleAd(System.currentTimeMillis(),
                            new Callback2<Void, PlacementType>() {
                                @Override
                                public Void call(PlacementType placementType) {
                                    log.info("starting " + placementType);
                                    return null;
                                }
                            },
                            new ViewAdView(deviceInfo, new FrameLayout(context)),
                            new HashMap<String, String>(params),
                            new AdEventListener2() {
                                @Override
                                public void onShown() {
                                }

                                @Override
                                public void onClosed() {
                                }
                            },
                            new Callback2<Void, Activity>() {
                                @Override
                                public Void call(Activity p1) {
                                    if (vungleSession != null) {
                                        vungleSession.playAd(p1);
                                    }
                                    return null;
                                }
                            },
                            vungleSession);
                } else {
                    try {
                        // 10 ms poll interval; an interrupt ends the wait with NoAd.
                        Thread.sleep(10);
                    } catch (InterruptedException ie) {
                        log.info("vungle interrupted triggered");
                        return new NoAd() {
                        };
                    }
                }
            }
        } catch (Throwable e) {
            // Catching Throwable turns any error, including a null config key or a parse failure,
            // into NoAd.
            log.error(("ERROR:"), e);
            return new NoAd() {
            };
        }
    }

    /**
     * The arguments are swapped on the way through, so gdprAvailable becomes isConsentGiven.
     */
    public static void applyGdprConsent(boolean gdprApplies, boolean gdprAvailable) {
        updateConsentStatus(gdprAvailable, gdprApplies);
    }

    public static void updateConsentStatus(boolean isConsentGiven, boolean gdprApplies) {
        // Does nothing when GDPR does not apply or the SDK is not initialised yet; VungleSession
        // calls it again once init succeeds.
        if (gdprApplies && Vungle.isInitialized()) {
            String consentVersion = Vungle.getConsentMessageVersion();
            // Falls back to "1.0.0" when the SDK reports no consent message version.
            if (consentVersion == null) {
                consentVersion = "1.0.0";
            }
            if (isConsentGiven) {
                Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, consentVersion);
            } else {
                Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, consentVersion);
            }
        }
    }
}
