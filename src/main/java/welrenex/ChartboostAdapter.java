/*
 * Drives one Chartboost interstitial or rewarded-video location through the SDK's static API. load
 * caches the ad and installs a delegate, and isReady and show then query and display the ad for
 * the same location. The delegate turns SDK callbacks into AdListener2 events and a load-failure
 * flag. load must run before show, since it fills in the default location and starts caching.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

import java.util.Map;

import welrenex.ChartboostAdManager.AdListener2;

public class ChartboostAdapter {
	
	private static final Logger LOG = LoggerFactory.getLogger(ChartboostAdapter.class);
	
	private final Context context;
	private final String appId;
	private final String adSpace;
	private final boolean rewarded;
	private final Map<String, String> extras;
	private String location;
	private boolean cached;
	/**
	 * No-op default, so events fired before setListener are simply dropped.
	 */
	private AdListener2 listener = new AdListener2() {

		@Override
		public void onClosed(boolean interaction) {
			
		}

		@Override
		public void onShown() {
			
		}

		@Override
		public void onFinished() {
			
		}

		@Override
		public void onClicked() {
			
		}
	};
	private boolean loadFailed;

	public ChartboostAdapter(final Context context, final String appId, final String currentLot, boolean rewarded,
			Map<String, String> extras) {

		this.rewarded = rewarded;
		this.extras=extras;
		this.adSpace = currentLot;
		this.context = context;
		// extras must not be null; a missing CHARTBOOST_NAMED_LOCATION entry leaves location null
		// until load sets it.
		this.location = extras.get("CHARTBOOST_NAMED_LOCATION");
		this.appId = appId;
	}

	public void load(Activity activity) {
		
		// Any missing input stops the load silently: nothing is cached, no delegate is set, and
		// hasLoadFailed keeps returning false.
		if(activity == null) {
			return;
		}
		
		if (appId  == null) {
			return;
		}

		if (adSpace  == null) {
			
			return;
		}

		LOG.log("loading ad");
		
		// Falls back to the location name Default, which isReady and show then reuse.
		if (this.location == null) {
			this.location = "Default";
		}
		
		if (rewarded) {
			Chartboost.cacheRewardedVideo(location);
		}else {
			Chartboost.cacheInterstitial(location);
		}
		
		// The delegate is set through a static SDK call on every load, so the adapter that loaded
		// most recently receives the callbacks. Each callback acts without checking which location
		// fired it.
		Chartboost.setDelegate(new ChartboostDelegate() {
			
			@Override
			public void didCloseInterstitial(String location) {
				super.didCloseInterstitial(location);
				LOG.log("chartboost didCloseInterstitial " + location);
				if (listener != null) {
					// A user close counts as an interaction, and every close is followed by
					// onFinished.
					listener.onClosed(true);
					listener.onFinished();
				}
			}

			public void didDismissInterstitial(String location) {
				super.didCloseInterstitial(location);
				LOG.log("chartboost didDismissInterstitial " + location);
				if (listener != null) {
					listener.onClosed(true);
					listener.onFinished();
				}
			}

			@Override
			public void didClickInterstitial(String location) {
				super.didClickInterstitial(location);
				LOG.log("chartboost didClickInterstitial " + location);
				if (listener != null) {
					listener.onClicked();
				}
			}
			
			@Override
			public void didDismissRewardedVideo(String location) {
				super.didDismissRewardedVideo(location);
				LOG.log("chartboost didDismissRewardedVideo " + location);
				if (listener != null) {
					listener.onClosed(true);
					listener.onFinished();
				}
			}
			
			@Override
			public void didCloseRewardedVideo(String location) {
				super.didCloseRewardedVideo(location);
				LOG.log("chartboost didCloseRewardedVideo " + location);
				if (listener != null) {
					listener.onClosed(true);
					listener.onFinished();
				}
			}
			
			@Override
			public void didClickRewardedVideo(String location) {
				super.didClickRewardedVideo(location);
				LOG.log("chartboost didClickRewardedVideo " + location);
				if (listener != null) {
					listener.onClicked();
				}
			}
			
			@Override
			public void didCompleteRewardedVideo(String location, int reward) {
				super.didCompleteRewardedVideo(location, reward);
				LOG.log("chartboost didCompleteRewardedVideo " + location);
				if (listener != null) {
					// Completing the rewarded video reports onClosed(false), unlike the close and
					// dismiss paths, which pass true.
					listener.onClosed(false);
					listener.onFinished();
				}
			}
			
			@Override
			public void didDisplayRewardedVideo(String location) {
				super.didDisplayRewardedVideo(location);
				LOG.log("chartboost didDisplayRewardedVideo " + location);
				if (listener != null) {
					listener.onShown();
				}
			}
			
			
			@Override
			public void didCacheRewardedVideo(String location) {
				super.didCacheRewardedVideo(location);
				LOG.log("chartboost didCacheRewardedVideo " + location);
				LOG.log("cached rewarded");
				cached = true;
			}
			
			@Override
			public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
				super.didFailToLoadRewardedVideo(location, error);
				LOG.log("chartboost didFailToLoadRewardedVideo " + location);
				LOG.log("failed rewarded " + error.name());
				// Sets the flag read by hasLoadFailed. It is never reset here, so one failure
				// keeps this adapter reported as failed until ChartboostAdManager replaces it.
				loadFailed = true;
				LOG.log("cached interstitial");
				cached = true;
			}
			
			@Override
			public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
				super.didFailToLoadInterstitial(location, error);
				LOG.log("chartboost didFailToLoadInterstitial " + location);
				LOG.log("didFailToLoadInterstitial " + error.name());
				loadFailed = true;
			}
		});

	}

	/**
	 * Asks the SDK whether an ad of the configured kind is cached for this location.
	 */
	public boolean isReady() {
		if (rewarded) {
			return Chartboost.hasRewardedVideo(location);
		}
		return Chartboost.hasInterstitial(location);
	}
	
	public boolean hasLoadFailed() {
		return loadFailed;
	}

	public void setListener(final AdListener2 callback) {
		this.listener = callback;
	}

	/**
	 * Displays the ad cached for this location; the outcome arrives later through the delegate set
	 * in load.
	 */
	public void show(final Activity activity) {
		if (rewarded) {
			Chartboost.showRewardedVideo(location);
		}else {
			Chartboost.showInterstitial(location);
		}
	}



}
