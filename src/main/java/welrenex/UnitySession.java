/*
 * Wraps the Unity Ads SDK for one game and placement. start runs once per session when it gets a
 * non-null activity: it posts initialization and listener registration to the main looper. The SDK
 * listener turns finish results into onFinish and onDismiss calls on the session listener, and
 * sets the failed flag on error. isReady asks the SDK whether this placement is ready, and show
 * posts the SDK show call to the main looper.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.welrenex.android.configuration.AdSpec;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import welrenex.UnitySessionManager.SessionListener;

import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * support for showing ads from unity
 */
public class UnitySession implements BannerView2 {

	private final String placementId;
	private final Map<String, String> params;
	private final Context context;
	private final String gameId;
	private final AdSpec spec;
	private final ExecutorService executor;
 
    /**
     * Set on the first start with a non-null activity, after which start does nothing.
     */
    private boolean started;
    /**
     * Set only by the SDK error callback and read through hasFailed.
     */
    private boolean failed;
    /**
     * Starts as a listener whose methods do nothing, so the SDK callbacks have a target before
     * setListener is called.
     */
    private SessionListener listener = new SessionListener() {
		@Override
		public void onFinish(boolean skipped) {}
		
		@Override
		public void onStart() {}
		
		@Override
		public void onDismiss() {}
	};
    
    private static final Logger LOG = LoggerFactory
            .getLogger(UnitySession.class);
    
    public UnitySession(AdConfig3 config, AdSpec spec, Context context, String gameId, String placementId,
			Map<String, String> params, ExecutorService executor) {
    	this.spec = spec;
        this.params = params;
        this.context = context;
        this.gameId = gameId;
        this.placementId = placementId;
        this.executor = executor;
    }
    

    /**
     * A null activity returns without setting started, which is what clearActivity relies on, and
     * it lets a later call with a real activity still start the session.
     */
    public void start(final Activity activity) {

        if (!started && activity != null) {
            started = true;
        } else {
            return;
        }

        Handler mainHandler = new MainThreadHandler(
                Looper.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                LOG.debug("starting Unity request with placement ID: " + gameId);
                IUnityAdsListener unityListener = new IUnityAdsListener() {
					
					@Override
					public void onUnityAdsStart(String zoneId) {
						LOG.debug("Unity onVideoStart");
	                    SessionListener listener1 = listener;
	                    if (listener1 != null) {
	                        listener1.onStart();
	                    }
					}
					
					@Override
					public void onUnityAdsReady(String placementId) {
						LOG.debug("Unity onUnityAdsReady zone ID = " + placementId);	
					}
					
					@Override
					public void onUnityAdsFinish(String zoneID, UnityAds.FinishState result) {
						LOG.debug("Unity onUnityAdsFinish");
						SessionListener listener1 = listener;
						if (listener1 != null) {
							// ERROR and SKIPPED both send onFinish(true) and then onDismiss.
							// COMPLETED sends onFinish(false) and then onDismiss. Any other result
							// sends nothing.
							switch (result) {
							case ERROR:
								listener1.onFinish(true);
								listener1.onDismiss();
								break;
							case SKIPPED:
								listener1.onFinish(true);
								listener1.onDismiss();
								break;
							case COMPLETED:
								listener1.onFinish(false);
								listener1.onDismiss();
								
								break;
							default:
							}
						}
					}
					
					@Override
					public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
						LOG.debug("Unity onUnityAdsError");
                        failed = true;
					}
				};
                // The listener is given both to initialize and to setListener, so it is also
                // registered as the SDK's current listener.
                UnityAds.initialize(activity, gameId, unityListener);
                UnityAds.setListener(unityListener);
                LOG.debug("Unity after Load");
            }
        });
    }

    public boolean isReady() {
        LOG.debug("Unity", "UnityAds.isReady():" + UnityAds.isReady());
        // Readiness is checked for this placement only; the logged value is the SDK's general
        // readiness.
        return UnityAds.isReady(placementId);
    }

    public boolean hasFailed() {
    	return failed;
    }

    public void setListener(SessionListener simpleAdListener) {
        this.listener = simpleAdListener;
    }


    /**
     * The show call is posted to the main looper, so it runs later and returns nothing about
     * whether the ad was shown.
     */
    public void show(final Activity activity) {
        LOG.debug("Unity", "ShowAd() Called");

        Handler mainHandler = new MainThreadHandler(
                Looper.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                LOG.debug("showing placementID " + placementId);
                UnityAds.show(activity, placementId);
            }
        });
    }
}
