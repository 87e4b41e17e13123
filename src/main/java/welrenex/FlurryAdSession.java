/*
 * Loads and displays one Flurry interstitial for a space name, with its lifecycle driven by
 * AdSessionManager. start runs once with a non-null activity and posts to the main looper, where
 * it builds the interstitial, attaches a listener and fetches. The listener's callbacks run later
 * and set the fetched and errored flags that isReady and hasError read. show posts displayAd to
 * the main thread, and release destroys the interstitial if one was built. Display, click,
 * completion and close events go to a replaceable SessionListener whose default methods are empty.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;
import com.welrenex.android.configuration.AdSpec;
import com.ironsource.mediationsdk.IronSource;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class FlurryAdSession {

	private static final Logger LOG = LoggerFactory
			.getLogger(FlurryAdSession.class);
	private final Map<String, String> params;
	private final Context context;
	private final String appKey;
	private final String spaceName;
	private final AdSpec adSpec;
	public static Set<IronSource.AD_UNIT> adUnits = new HashSet<IronSource.AD_UNIT>();
	private AdSessionManager.SessionListener listener = new AdSessionManager.SessionListener() {

		public void onResult(boolean videoCompleted) {

		}

		public void onDisplayed() {

		}

		public void onClosed() {

		}

		public void onClicked() {

		}
	};
	/**
	 * Guards start so a session fetches at most once, even if setActivity is called repeatedly.
	 */
	private boolean started;
	private boolean fetched;
	private final ExecutorService executor;
	/**
	 * Set by onError; once it is true, isReady stays false even if an earlier fetch succeeded.
	 */
	private boolean errored;

	private FlurryAdInterstitial interstitial;

	public FlurryAdSession(AdConfig3 env,AdSpec adSpec, Context context, String appKey,
			String spaceName, Map<String, String> params, ExecutorService ex) {
		this.adSpec = adSpec;
		this.params = params;
		this.context = context;
		this.appKey = appKey;
		this.spaceName = spaceName;
		this.executor = ex;

	}

	public void start(final Activity activity) {
		// A null activity leaves started false, so a later call with an activity can still begin
		// the fetch.
		if (started || activity == null) {
			return;
		}

		started = true;

		// Posting to the main looper keeps interstitial creation and fetching on the UI thread,
		// since startSession may be called from another thread.
		final Handler handler = new MainThreadHandler(Looper.getMainLooper());

		handler.post(new Runnable() {

			@Override
			public void run() {
				LOG.debug("starting flurry request with appKey: " + appKey);
				
				final FlurryAdInterstitialListener flListener = new FlurryAdInterstitialListener(){

					public void onFetched(FlurryAdInterstitial i) {
						fetched = true;
						LOG.debug("onFetched ");
					}

					public void onRendered(FlurryAdInterstitial ad) {
					
					}

					public void onDisplay(FlurryAdInterstitial i) {

						if (listener != null) {
							listener.onDisplayed();
						}

					}

					public void onClose(final FlurryAdInterstitial i) {

						// The result and close notifications are posted to run after this callback
						// returns, while destroy runs right away.
						handler.post(new Runnable() {

							@Override
							public void run() {
								if(listener != null){
									// A close reports the video as completed (true), whereas the
									// click and completion callbacks report false.
									listener.onResult(true);
									listener.onClosed();																	
								}
							}
						});
						i.destroy();
					}

					public void onAppExit(FlurryAdInterstitial i) {
						i.destroy();
					}
					
					public void onClicked(FlurryAdInterstitial i) {
						if (listener != null) {
							listener.onResult(false);
							
							listener.onClicked();
						}
					}

					public void onVideoCompleted(FlurryAdInterstitial i) {
						if (listener != null) {
							listener.onResult(false);
						}
					}

					public void onError(FlurryAdInterstitial i, FlurryAdErrorType er, int errorCode) {
						LOG.debug("flurry failed " + er.name() + " " + errorCode);				
						i.destroy();
						errored = true;
					}
					
				};
				
				interstitial = new FlurryAdInterstitial(activity, spaceName);
				interstitial.setListener(flListener);
				interstitial.fetchAd();

			}
		});
	}

	public void release() {
		destroyAd();
	}
	
	private void destroyAd(){
		if(interstitial != null){
			interstitial.destroy();
		}
	}

	public boolean isReady() {
		// True only after onFetched and with no onError; fetched=true, errored=false gives true,
		// and both true gives false.
		return fetched && !errored;
	}



	public void setListener(AdSessionManager.SessionListener l) {
		this.listener = l;
	}

	public void show(Activity activity){
		LOG.debug("IronSource", "ShowAd() Called");

		Handler handler = new MainThreadHandler(Looper.getMainLooper());
		
		// Posted to the same main looper as start's task, so a show issued right after start runs
		// after the interstitial has been created.
		handler.post( new Runnable() {

			@Override
			public void run() {

				if (interstitial != null) {
					interstitial.displayAd();
				}

			}
		});
	}

	public boolean hasError() {
		return this.errored;
	}


}
