/*
 * Drives one Vungle placement through SDK initialisation, loading and playback, and exposes the
 * outcome through volatile flags that the controller polls from another thread. loadAd starts work
 * at most once per session, and only when an activity, app id and placement id are all non-null.
 * It initialises the SDK if needed and loads from the init success callback, applying GDPR consent
 * at whichever point the SDK is known to be ready. playAd forwards the SDK's playback callbacks to
 * a SessionListener, which by default ignores every event.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class VungleSession {

    private static final Logger log = LoggerFactory.getLogger(VungleSession.class);

    private final boolean gdprApplies;
    private final boolean gdprConsent;
    private final Context context;
    private final String appId;
    private final String placementId;
    private final boolean autoReload;
    private final Map<String, String> params;
    private boolean initialized;

    /**
     * A no-op default, so the play callbacks work before setListener is called; each callback also
     * checks for null.
     */
    private VungleSessionController.SessionListener listener = new VungleSessionController.SessionListener() {
        @Override
        public void onAdStarted() {
        }

        @Override
        public void onAdEnded(boolean isCancelled) {
        }

        @Override
        public void onAdClosed() {
        }

        @Override
        public void onAdRewarded() {
        }
    };

    /**
     * Volatile because the SDK callbacks write these flags while the adapter's polling thread
     * reads them through the controller.
     */
    private volatile boolean loadRequested;
    private volatile boolean adLoaded;
    private volatile boolean failed;


    public VungleSession(Context context, String appId, String placementId, boolean autoReload, Map<String, String> params, boolean gdprApplies, boolean gdprConsent) {
        this.gdprApplies = gdprApplies;
        this.gdprConsent = gdprConsent;
        this.placementId = placementId;
        this.params = params;
        this.autoReload = autoReload;
        this.context = context;
        this.appId = appId;
    }


    /**
     * The activity is only a gate and is not passed to the SDK. Only the first call that meets
     * every condition starts a load. Later calls, including clearActivity's loadAd(null), do
     * nothing.
     */
    public void loadAd(Activity activity) {
        if (activity != null && appId != null && placementId != null && !loadRequested) {

            // Set before any SDK call and never reset, so a failed session does not retry; failed
            // is then the only signal.
            loadRequested = true;

            // The placement list given to init holds only this session's placement.
            final List<String> placements = Arrays.asList(placementId);
            final LoadAdCallback loadCallback = new LoadAdCallback() {

                @Override
                public void onAdLoad(String idPlacement) {
                    log.info("vungle ad loaded");
                    adLoaded = true;
                }

                @Override
                public void onError(String idPlacement, Throwable throwable) {
                    log.info("vungle Failed to load ad placementReferenceId " + idPlacement);
                    log.info("vungle Failed to load ad " + throwable.getMessage());
                    failed = true;
                }
            };
            // If the SDK is already initialised, consent is applied and the load issued at once.
            // Otherwise both wait for init to succeed.
            if (Vungle.isInitialized()) {
                VungleAdapter.applyGdprConsent(gdprApplies, gdprConsent);
                log.info("vungle skipping initialization");
                initialized = true;
                Vungle.loadAd(placementId, loadCallback);
            } else {
                Vungle.init(placements, appId, context, new InitCallback() {

                    @Override
                    public void onSuccess() {
                        VungleAdapter.applyGdprConsent(gdprApplies, gdprConsent);
                        log.info("vungle initializing success");
                        initialized = true;
                        Vungle.loadAd(placementId, loadCallback);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        log.info("vungle initializing failure");
                        // An init failure marks the session failed, so the adapter's poll returns
                        // NoAd.
                        failed = true;
                    }

                    @Override
                    public void onAutoCacheAdAvailable(String placementId) {
                        log.info("vungle auto cache available");
                    }
                });
            }
        }
    }

    public void close() {
        onClosed();
    }

    private void onClosed() {
    }

    /**
     * Failure overrides the loaded flag, so an error after a load still reports not ready.
     */
    public boolean isAdReady() {
        if (failed) {
            return false;
        }
        return adLoaded;
    }

    public boolean hasFailed() {
        return failed;
    }

    public void setListener(VungleSessionController.SessionListener listener) {
        this.listener = listener;
    }

    public void playAd(Activity activity) {
        AdConfig adConfig = new AdConfig();
        Vungle.playAd(placementId, adConfig, new PlayAdCallback() {
            @Override
            public void onAdStart(String id) {
                if (listener != null) {
                    listener.onAdStarted();
                }
            }

            @Override
            public void onAdEnd(String id, boolean completed, boolean isCtaClicked) {
                if (listener != null) {
                    // A call-to-action click is reported as a reward before the end event.
                    if (isCtaClicked) {
                        listener.onAdRewarded();
                    }
                    // Cancelled only when the ad neither completed nor had its call to action
                    // clicked. For example, completed=false and clicked=true gives
                    // isCanceled=false, and false with false gives true.
                    boolean isCanceled = !completed && !isCtaClicked;
                    listener.onAdEnded(isCanceled);
                    listener.onAdClosed();
                }
            }

            @Override
            public void onError(String id, Throwable throwable) {
                // A playback error skips the start and end events and reports only a close.
                if (listener != null) {
                    listener.onAdClosed();
                }
            }
        });
    }

}
