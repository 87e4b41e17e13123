/*
 * Handles one Zplay placement. preload asks the PlayableAds SDK for an ad on the main thread, and
 * showAd presents it there, forwarding playback events to a ZplayListener. The load outcome is
 * kept in two volatile flags that SDK callbacks write and the polling adapter thread reads through
 * the controller. A session preloads at most once: the first call with a non-null activity starts
 * it, and the activity serves only as that gate.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.welrenex.android.configuration.AdSpec;
import com.ironsource.mediationsdk.IronSource;
import com.playableads.PlayLoadingListener;
import com.playableads.PlayPreloadingListener;
import com.playableads.PlayableAds;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class ZplaySession {

    private static final Logger log = LoggerFactory.getLogger(ZplaySession.class);


    private final AdSpec adSpec;
    private final String placementId;

    public static Set<IronSource.AD_UNIT> adUnits = new HashSet<IronSource.AD_UNIT>();

    private final Context context;
    private final String appKey;
    private final Map<String, String> params;
    private final ExecutorService executor;
    /**
     * Set by the first preload with a non-null activity and never reset, so a session cannot
     * restart its request. The controller calls preload only under its own lock.
     */
    private boolean started;

    /**
     * A no-op default, so show callbacks work before setListener; each callback also checks for
     * null.
     */
    private ZplaySessionController.ZplayListener listener = new ZplaySessionController.ZplayListener() {
        @Override
        public void onAdStarted() {}

        @Override
        public void onAdEnded(boolean isCancelled) {}

        @Override
        public void onAdClosed() {}

        @Override
        public void onAdClicked() {}
    };

    /**
     * Volatile because the SDK callbacks write these flags while the adapter's polling thread
     * reads them.
     */
    private volatile boolean loadFinished;
    private volatile boolean loadFailed;

    public ZplaySession(AdConfig3 deviceInfo, AdSpec adSpec, Context context, String appKey, String placementId, Map<String, String> params, ExecutorService executor) {


        this.adSpec = adSpec;

        this.context = context;
        this.appKey = appKey;
        this.placementId = placementId;
        this.params = params;
        this.executor = executor;

    }

    public void preload(Activity activity) {
        if(!started && activity != null) {
            started = true;
            // The request is posted to the main looper, and the calling thread returns at once.
            Handler handler = new MainThreadHandler(Looper.getMainLooper());

            handler.post(new Runnable() {
                @Override
                public void run() {
                   log.info("starting Zplay request with appKey: " + appKey);

                    PlayPreloadingListener mPlayPreloadingListener = new PlayPreloadingListener(){

                        @Override
                        public void onLoadFinished() {
                            log.info("Zplay onLoadFinished");
                            loadFinished = true;
                        }

                        @Override
                        public void onLoadFailed(int errorcode, String errormsg) {
                            log.info("Zplay onLoadFailed. ErrorCode: " + errorcode + ", msg: " + errormsg);
                            loadFailed = true;
                        }};

                    if(!isAdLoaded()) {
                        PlayableAds.getInstance().requestPlayableAds(placementId, mPlayPreloadingListener);
                    }
                }
            });
        }

    }

    public void close() {
        onClosed();
    }

    private void onClosed() {
    }

    /**
     * All three conditions must hold. The SDK check runs again on every call, which happens every
     * 10 ms while the adapter polls, and each call is logged.
     */
    public boolean isAdLoaded() {

        boolean ret = !loadFailed &&
                loadFinished &&
                PlayableAds.getInstance().canPresentAd(placementId);
        log.info("Zplay is ad loaded " + ret);
        return ret;
    }

    public void setListener(ZplaySessionController.ZplayListener listener) {
        this.listener = listener;
    }

    /**
     * Posts the presentation to the main thread and returns at once; the activity argument is not
     * passed to the SDK.
     */
    public void showAd(final Activity activity) {
        log.info("IronSource", "ShowAd() Called");

        Handler handler = new MainThreadHandler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                PlayLoadingListener mPlayLoadingListener = new PlayLoadingListener(){
                    public void onVideoStart(){
                        log.info("Zplay, onVideoStart");
                        // Reads the listener when the event happens, so a listener set after
                        // showAd still receives later events.
                        final ZplaySessionController.ZplayListener capturedListener = ZplaySession.this.listener;
                        if (capturedListener != null) {
                            capturedListener.onAdStarted();
                        }
                    }
                    public void onVideoFinished(){
                        log.info("Zplay, onVideoFinished");
                        final ZplaySessionController.ZplayListener capturedListener = ZplaySession.this.listener;
                        if (capturedListener != null) {
                            capturedListener.onAdEnded(false);
                        }
                    }
                    public void playableAdsIncentive(){
                        log.info("Zplay, playableAdsIncentive");
                    }

                    public void onLandingPageInstallBtnClicked() {
                        log.info("Zplay, onLandingPageInstallBtnClicked");
                        final ZplaySessionController.ZplayListener capturedListener = ZplaySession.this.listener;
                        if (capturedListener != null) {
                            capturedListener.onAdClicked();
                        }
                    }

                    // A close is reported to the listener as a cancelled end, then a close.
                    public void onAdClosed() {
                        log.info("Zplay, onAdClosed");
                        final ZplaySessionController.ZplayListener capturedListener = ZplaySession.this.listener;
                        if (capturedListener != null) {
                            capturedListener.onAdEnded(true);
                            capturedListener.onAdClosed();

                        }
                    }

                    public void onAdsError(int errorcode, String errormsg) {
                        // Errors are only logged; the listener receives no event.
                        log.info("Zplay, onAdsError: errorCOde " + errorcode + ", msg " + errormsg);

                    }
                };

                String zplayPlacementId = ZplaySession.this.placementId;
                PlayableAds.getInstance().presentPlayableAD(zplayPlacementId, mPlayLoadingListener);
            }
        });
    }

    public boolean hasLoadFailed() {
        return loadFailed;
    }
}
