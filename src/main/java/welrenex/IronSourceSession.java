/*
 * Wraps one ad request to the IronSource SDK for a single ad type chosen by spec. It runs in
 * demand-only mode when instanceId is non-empty and in regular mode otherwise. requestAd installs
 * SDK listeners on the main thread, and for interstitials it also starts a load; the polling
 * loader meanwhile reads isAvailable and hasFailed. SDK events are translated into SessionCallback
 * calls on whatever callback was last set, which starts as a no-op. showAd later displays the ad
 * on the main thread. The static loadedAdUnits set is shared with the loader to record which ad
 * units received the demand-only init.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.welrenex.android.configuration.AdSpec;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import welrenex.IronSourceSessionManager.SessionCallback;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class IronSourceSession {

    private static final Logger log = LoggerFactory.getLogger(IronSourceSession.class);
    private final AdSpec spec;
    private final String appKey;
    /**
     * Public, static and unsynchronized. The loader adds to it from its own calling thread.
     */
    public static Set<IronSource.AD_UNIT> loadedAdUnits = new HashSet<>();
    private final Context context;
    private final Map<String, String> params;
    /**
     * Set only by the interstitial load-failure handlers, which run on the main thread, and read
     * by the loader's polling thread. Video sessions never set it.
     */
    private boolean failedLoad;
    /**
     * Makes requestAd one-shot per session. A call with a null activity leaves it false, so a
     * later call can still proceed.
     */
    private boolean requested;
    /**
     * Starts as a no-op so that listener events arriving before setCallback need no special case.
     * Each handler copies the field into a local and null-checks it, so setting it to null is
     * tolerated.
     */
    private IronSourceSessionManager.SessionCallback callback = new IronSourceSessionManager.SessionCallback() {
        @Override
        public void onCompleted(boolean skipped) {

        }

        @Override
        public void onShown() {

        }

        @Override
        public void onDismissed() {

        }

        @Override
        public void onClicked() {

        }
    };

    private RewardedVideoListener rewardedVideoListener;

    private final String instanceId;

    private final ExecutorService executor;

    private InterstitialListener interstitialListener;

    private ISDemandOnlyRewardedVideoListener demandOnlyRewardedListener;

    private ISDemandOnlyInterstitialListener demandOnlyInterstitialListener;

    public IronSourceSession(AdConfig3 deviceInfo, AdSpec spec, Context context, String appKey, String instanceId, Map<String, String> params, ExecutorService executor) {
        this.spec = spec;
        this.params = params;
        this.context = context;
        this.appKey = appKey;
        this.instanceId = instanceId;
        this.executor = executor;
    }

    /**
     * Called from IronSourceSessionManager.startSession and setActivity. Only the first call with
     * a non-null activity does anything, and the activity itself is not used by the posted work.
     */
    public void requestAd(final Activity activity) {
        if (requested || activity == null) {
            return;
        }
        requested = true;
        // Listener setup and loading run later on the main looper, after requestAd has returned.
        // The loader may therefore poll isAvailable before any listener is installed.
        final Handler handler = new MainThreadHandler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                log.info("starting IronSource request with appKey: " + appKey);
                // Any spec other than VIDEO or STATIC_INTERSTITIAL installs no listener and loads
                // nothing.
                switch (spec) {
                    case VIDEO:

                        // For rewarded video, in both modes, only a listener is registered here
                        // and no load call is made.
                        if (instanceId != null && !instanceId.isEmpty()) {
                            demandOnlyRewardedListener = new ISDemandOnlyRewardedVideoListener() {
                                // One flag per listener instance, so it starts false for each
                                // session and stays true once a reward arrives.
                                private boolean rewarded;

                                @Override
                                public void onRewardedVideoAdOpened(String s) {
                                    log.info("IRONSOURCE INSTANCED onRewardedVideoAdOpened");
                                    IronSourceSessionManager.SessionCallback c = callback;
                                    if (c != null) {
                                        c.onShown();
                                    }
                                }

                                @Override
                                public void onRewardedVideoAdClosed(String s) {
                                    log.info("IRONSOURCE INSTANCED onRewardedVideoAdClosed");
                                    IronSourceSessionManager.SessionCallback c = callback;
                                    // A close without a prior reward reports onCompleted(true)
                                    // before dismissal. A reward arrives as onCompleted(false), so
                                    // the flag does not mean "reward".
                                    if (c != null) {
                                        if (!rewarded) {
                                            c.onCompleted(true);
                                        }
                                        c.onDismissed();
                                    }
                                }

                                @Override
                                public void onRewardedVideoAvailabilityChanged(String s, boolean b) {
                                    log.info("IRONSOURCE INSTANCED onRewardedVideoAvailabilityChanged = " + b);
                                }

                                @Override
                                public void onRewardedVideoAdRewarded(String s, Placement placement) {
                                    log.info("IRONSOURCE INSTANCED onRewardedVideoAdRewarded placement = " + placement.getPlacementName());
                                    // Set before the callback, so a later close skips
                                    // onCompleted(true). A rewarded view therefore reports
                                    // onCompleted(false) and then, on close, onDismissed. An
                                    // unrewarded view reports onCompleted(true) followed by
                                    // onDismissed.
                                    rewarded = true;
                                    IronSourceSessionManager.SessionCallback c = callback;
                                    if (c != null) {
                                        c.onCompleted(false);
                                    }
                                }

                                @Override
                                public void onRewardedVideoAdShowFailed(String s, IronSourceError ironSourceError) {
                                    // A show failure reports only onDismissed, with no
                                    // onCompleted, and does not mark the session as failed.
                                    log.info("IRONSOURCE INSTANCED onRewardedVideoAdShowFailed ironSourceError = " + ironSourceError.getErrorMessage());
                                    IronSourceSessionManager.SessionCallback c = callback;
                                    if (c != null) {
                                        c.onDismissed();
                                    }
                                }

                                @Override
                                public void onRewardedVideoAdClicked(String s, Placement placement) {
                                    log.info("IRONSOURCE INSTANCED onRewardedVideoAdClicked placement = " + placement.getPlacementName());
                                    IronSourceSessionManager.SessionCallback c = callback;
                                    if (c != null) {
                                        c.onClicked();
                                    }
                                }
                            };
                            log.info("IRONSOURCE INSTANCED init");
                            IronSource.setISDemandOnlyRewardedVideoListener(demandOnlyRewardedListener);
                        } else {
                            // Regular rewarded video mirrors the demand-only listener, except that
                            // onShown fires from onRewardedVideoAdStarted instead of on open.
                            rewardedVideoListener = new RewardedVideoListener() {
                                private boolean rewarded;

                                @Override
                                public void onRewardedVideoAdOpened() {
                                    log.info("IRONSOURCE onRewardedVideoAdOpened");
                                }

                                @Override
                                public void onRewardedVideoAdClosed() {
                                    log.info("IRONSOURCE onRewardedVideoAdClosed");
                                    SessionCallback c = callback;
                                    if (c != null) {
                                        if (!rewarded) {
                                            c.onCompleted(true);
                                        }
                                        c.onDismissed();
                                    }
                                }

                                @Override
                                public void onRewardedVideoAvailabilityChanged(boolean b) {
                                    log.info("IRONSOURCE onRewardedVideoAvailabilityChanged = " + b);
                                }

                                @Override
                                public void onRewardedVideoAdStarted() {
                                    log.info("IRONSOURCE onRewardedVideoAdStarted");
                                    SessionCallback c = callback;
                                    if (c != null) {
                                        c.onShown();
                                    }
                                }

                                @Override
                                public void onRewardedVideoAdEnded() {
                                    log.info("IRONSOURCE onRewardedVideoAdEnded");
                                }

                                @Override
                                public void onRewardedVideoAdRewarded(Placement placement) {
                                    log.info("IRONSOURCE onRewardedVideoAdRewarded placement = " + placement.getPlacementName());
                                    rewarded = true;
                                    SessionCallback c = callback;
                                    if (c != null) {
                                        c.onCompleted(false);
                                    }
                                }

                                @Override
                                public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
                                    log.info("IRONSOURCE onRewardedVideoAdShowFailed ironSourceError = " + ironSourceError.getErrorMessage());
                                    SessionCallback c = callback;
                                    if (c != null) {
                                        c.onDismissed();
                                    }
                                }

                                @Override
                                public void onRewardedVideoAdClicked(Placement placement) {
                                    log.info("IRONSOURCE onRewardedVideoAdClicked placement = " + placement.getPlacementName());
                                    SessionCallback c = callback;
                                    if (c != null) {
                                        c.onClicked();
                                    }
                                }
                            };
                            // The previous global listener is removed before this session's is
                            // set, so the newest session is the one registered for regular
                            // rewarded-video events.
                            IronSource.removeRewardedVideoListener();
                            IronSource.setRewardedVideoListener(rewardedVideoListener);
                            log.info("IRONSOURCE non-INSTANCED init");
                        }
                        break;
                    case STATIC_INTERSTITIAL:

                        // Demand-only interstitial: registers the listener, then loads this
                        // instance unless one is already ready.
                        if (instanceId != null && !instanceId.isEmpty()) {
                            demandOnlyInterstitialListener = new ISDemandOnlyInterstitialListener() {
                                @Override
                                public void onInterstitialAdReady(String s) {
                                    log.info("IRONSOURCE INSTANCED onInterstitialAdReady");
                                }

                                // Only load failure marks the session failed; a show failure is
                                // reported as a dismissal.
                                @Override
                                public void onInterstitialAdLoadFailed(String s, IronSourceError ironSourceError) {
                                    log.info("IRONSOURCE INSTANCED onInterstitialAdLoadFailed errorCode: " + ironSourceError.getErrorMessage());
                                    failedLoad = true;
                                }

                                @Override
                                public void onInterstitialAdOpened(String s) {
                                    log.info("IRONSOURCE INSTANCED onInterstitialAdOpened");
                                }

                                @Override
                                public void onInterstitialAdClosed(String s) {
                                    // For interstitials, both a close and a show failure report
                                    // onDismissed. Interstitial listeners never call onShown or
                                    // onCompleted.
                                    log.info("IRONSOURCE INSTANCED onInterstitialAdClosed");
                                    SessionCallback c = callback;
                                    if (c != null) {
                                        c.onDismissed();
                                    }
                                }

                                @Override
                                public void onInterstitialAdShowSucceeded(String s) {
                                    log.info("IRONSOURCE INSTANCED onInterstitialAdShowSucceeded");
                                }

                                @Override
                                public void onInterstitialAdShowFailed(String s, IronSourceError ironSourceError) {
                                    log.info("IRONSOURCE INSTANCED onInterstitialAdShowFailed");
                                    SessionCallback c = callback;
                                    if (c != null) {
                                        c.onDismissed();
                                    }
                                }

                                @Override
                                public void onInterstitialAdClicked(String s) {
                                    log.info("IRONSOURCE INSTANCED onInterstitialAdClicked");
                                    SessionCallback c = callback;
                                    if (c != null) {
                                        c.onClicked();
                                    }
                                }
                            };
                            IronSource.setISDemandOnlyInterstitialListener(demandOnlyInterstitialListener);
                            log.info("IRONSOURCE_INITIALIZATION Interstitial instance pre 1");
                            // This checks the same instance id, so an interstitial already ready
                            // from an earlier session is reused instead of being loaded again.
                            if (!isAvailable()) {
                                log.info("IRONSOURCE_INITIALIZATION Interstitial instance pre 2");
                                IronSource.loadISDemandOnlyInterstitial(instanceId);
                            }
                        } else {
                            // The regular interstitial listener follows the same rules as the
                            // demand-only one: load failure sets failedLoad, while close and show
                            // failure report onDismissed.
                            interstitialListener = new InterstitialListener() {

                                @Override
                                public void onInterstitialAdReady() {
                                    log.info("IRONSOURCE onInterstitialAdReady");
                                }

                                @Override
                                public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
                                    log.info("IRONSOURCE onInterstitialAdLoadFailed errorCode: " + ironSourceError.getErrorMessage());
                                    failedLoad = true;
                                }

                                @Override
                                public void onInterstitialAdOpened() {
                                    log.info("IRONSOURCE onInterstitialAdOpened");
                                }

                                @Override
                                public void onInterstitialAdClosed() {
                                    log.info("IRONSOURCE onInterstitialAdClosed");
                                    SessionCallback c = callback;
                                    if (c != null) {
                                        c.onDismissed();
                                    }
                                }

                                @Override
                                public void onInterstitialAdShowSucceeded() {
                                    log.info("IRONSOURCE onInterstitialAdShowSucceeded");
                                }

                                @Override
                                public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
                                    log.info("IRONSOURCE onInterstitialAdShowFailed");
                                    SessionCallback c = callback;
                                    if (c != null) {
                                        c.onDismissed();
                                    }
                                }

                                @Override
                                public void onInterstitialAdClicked() {
                                    log.info("IRONSOURCE onInterstitialAdClicked");
                                    SessionCallback c = callback;
                                    if (c != null) {
                                        c.onClicked();
                                    }
                                }
                            };
                            // As with rewarded video, the old global listener is removed first.
                            // loadInterstitial is skipped when an interstitial is already ready.
                            IronSource.removeInterstitialListener();
                            IronSource.setInterstitialListener(interstitialListener);
                            log.info("IRONSOURCE_INITIALIZATION Interstitial non-instance pre 1");
                            if (!isAvailable()) {
                                log.info("IRONSOURCE_INITIALIZATION Interstitial non-instance pre 2");
                                IronSource.loadInterstitial();
                            }
                        }
                        break;
                    default:
                        break;
                }


            }
        });

    }

    /**
     * Asks the SDK directly rather than reading state kept in this session, so it also reflects
     * ads loaded by earlier sessions. Any other spec returns false.
     */
    public boolean isAvailable() {
        log.info("IRONSOURCE isavailable " + instanceId);
        switch (spec) {
            case VIDEO:
                if (instanceId != null && !instanceId.isEmpty()) {
                    return IronSource.isISDemandOnlyRewardedVideoAvailable(instanceId);
                } else {
                    return IronSource.isRewardedVideoAvailable();
                }
            case STATIC_INTERSTITIAL:
                if (instanceId != null && !instanceId.isEmpty()) {
                    return IronSource.isISDemandOnlyInterstitialReady(instanceId);
                } else {
                    return IronSource.isInterstitialReady();
                }
            default:
                return false;
        }
    }

    /**
     * Only interstitial load failures make this true. For video it stays false, so the loader
     * waits on isAvailable alone.
     */
    public boolean hasFailed() {
        return failedLoad;
    }

    /**
     * Listeners read this field when each event arrives, so a callback set after requestAd still
     * receives later events.
     */
    public void setCallback(IronSourceSessionManager.SessionCallback callback) {
        this.callback = callback;
    }

    /**
     * Runs on the main thread. The regular modes show only if the SDK reports readiness at that
     * moment, while the demand-only modes call show without a readiness check.
     */
    public void showAd(final Activity activity) {
        log.info("IronSource", "ShowAd() Called");
        final MainThreadHandler run = new MainThreadHandler(Looper.getMainLooper());
        run.post(new Runnable() {
            @Override
            public void run() {
                switch (spec) {
                    case VIDEO:
                        if (instanceId != null && !instanceId.isEmpty()) {
                            IronSource.showISDemandOnlyRewardedVideo(instanceId);
                        } else {
                            if (IronSource.isRewardedVideoAvailable()) {
                                IronSource.showRewardedVideo();
                            }
                        }
                        break;
                    case STATIC_INTERSTITIAL:
                        if (instanceId != null && !instanceId.isEmpty()) {
                            IronSource.showISDemandOnlyInterstitial(instanceId);
                        } else {
                            if (IronSource.isInterstitialReady()) {
                                IronSource.showInterstitial();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }
}
