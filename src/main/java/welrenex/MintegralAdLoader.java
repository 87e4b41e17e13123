/*
 * Loads and shows one Mintegral ad of a kind picked from the video and rewarded flags: rewarded
 * video, interstitial video or plain interstitial. load creates the matching SDK handler on the
 * main looper with a listener that records progress in the loaded, videoLoaded and loadFailed
 * flags and forwards show, click and close events to the current AdCallback. isReady and hasFailed
 * read those flags, and show starts whichever handler exists, polling for readiness in the video
 * cases.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mintegral.msdk.interstitialvideo.out.InterstitialVideoListener;
import com.mintegral.msdk.interstitialvideo.out.MTGInterstitialVideoHandler;
import com.mintegral.msdk.out.InterstitialListener;
import com.mintegral.msdk.out.MTGInterstitialHandler;
import com.mintegral.msdk.out.MTGRewardVideoHandler;
import com.mintegral.msdk.out.RewardVideoListener;

import java.util.HashMap;
import java.util.Map;

public class MintegralAdLoader {
	
	private static final Logger log = LoggerFactory.getLogger(MintegralAdLoader.class);

	private final String unitId;
	private final String adKey;
	private final String adSpace;
	private final boolean video;
	private final boolean rewarded;
	public MintegralAdLoader(Context context, String adKey, String adSpace,final String unitId, boolean video, boolean rewarded) {
		this.rewarded = rewarded;
		this.video = video;
		this.context = context;
		this.unitId = unitId;
		this.adKey = adKey;
		this.adSpace = adSpace;
	}
	
	private MTGRewardVideoHandler rewardVideoHandler;
	private MTGInterstitialVideoHandler interstitialVideoHandler;
	private MTGInterstitialHandler interstitialHandler;
	
	/**
	 * Set by every load-success callback, including onLoadSuccess, which does not set videoLoaded.
	 */
	private boolean loaded;
	
	/**
	 * Set only by onVideoLoadSuccess in the two video modes; show polls it for interstitial video,
	 * while the rewarded show asks the handler's isReady instead.
	 */
	private boolean videoLoaded;
	
	/**
	 * Starts as a no-op AdCallback so events before setCallback are dropped; the null checks below
	 * only matter if setCallback is given null.
	 */
	private MintegralAdManager.AdCallback callback = new MintegralAdManager.AdCallback() {

		@Override
		public void onAdClosed(boolean skipped) {}

		@Override
		public void onAdShown() {}

		@Override
		public void onAdDismissed() {}

		@Override
		public void onAdClicked() {}};
	
	private final Context context;
	
	/**
	 * Once true it stays true, and isReady reports false from then on even if a success callback
	 * also fired.
	 */
	private boolean loadFailed;
	
	public void load(final Activity activity) {
		final Handler handler = new SafeHandler(Looper.getMainLooper());
		// Returns without loading when activity is null or any handler already exists; handlers
		// are assigned inside the posted runnable, not here.
		if (activity == null || interstitialHandler != null || rewardVideoHandler != null || interstitialVideoHandler != null) {
			return;
		}
		
		// Handler creation and load requests are posted to the main looper, so this method returns
		// before loading starts and the handler fields are filled in later.
		handler.post(new Runnable() {
			public void run() {
	        	// Example: video=true with rewarded=false takes the interstitial-video branch;
	        	// video=false ignores rewarded and preloads a plain interstitial.
	        	if (video) {
	        		if (rewarded) {
	    				log.debug("loading rewarded");
	    				rewardVideoHandler = new MTGRewardVideoHandler(activity, unitId);
	    	            rewardVideoHandler.setRewardVideoListener(new RewardVideoListener() {
	    	                public void onVideoLoadSuccess(String placementId) {
	    	                    log.info("mintegral video ad load success");
	    	                    loaded = true;
	    	                    videoLoaded = true;
	    	                }

	    	                @Override
							public void onLoadSuccess(String placementId) {
	    	                	log.info("mintegral video ad load success");
	    	                    loaded = true;
	    					}

	    					@Override
	    	                public void onVideoLoadFail(String errorMsg) {
	    						log.info("mintegral video onVideoLoadFail");
	    	                	loadFailed = true;
	    					}

	    					@Override
	    	                public void onAdClose(boolean isCompleteView, String RewardName, float RewardAmout) {
	                            log.info("mintegral videoreward info :RewardName:" + RewardName + "RewardAmout:" + RewardAmout);
	                            if (callback != null) {
	                            	callback.onAdClosed(!isCompleteView);
	                            	callback.onAdDismissed();
	                            }

	    	                }

	    	                public void onShowFail(String message) {
	    	                	log.info("mintegral video onShowFail=" + message);
	    						if (callback != null) {
	    						    callback.onAdDismissed();
	    						}
	    					}

							@Override
							public void onVideoAdClicked(String placementId) {
								log.info("mintegral video onVideoAdClicked");
			        			if (callback != null) {
			        				callback.onAdClosed(false);
			        				callback.onAdClicked();
			        			}
							}

														
							@Override
							public void onAdShow() {
								log.info("mintegral video onAdShow");
								if (callback != null) {
									callback.onAdShown();
								}
							}

	    	            });
	    	            rewardVideoHandler.load();					
	        		} else {
	        			log.debug("loading interstitial video");
	    				Map videoMap = new HashMap();
	    				videoMap.put("unit_id", unitId);
	    				interstitialVideoHandler = new MTGInterstitialVideoHandler(activity, unitId);
	    				interstitialVideoHandler.setRewardVideoListener(new InterstitialVideoListener() {
	    					
	    					@Override
	    					public void onLoadSuccess(String placementId) {
	    						log.info("mintegral interstitial ad load success");
	    	                	loaded = true;
	    					}
	    					
	    	                public void onVideoLoadSuccess(String adSource) {
	    	                    log.info("mintegral interstitial ad load success");
	    	                    videoLoaded = true;
	    	                	loaded = true;
	    	                }

	    					@Override
	    	                public void onVideoLoadFail(String errorMsg) {
	    	                	log.info("mintegral interstitial ad load failed");
	    	                	loadFailed = true;
	    					}

							@Override
							public void onAdShow() {
								log.info("mintegral video onAdShow");
								if (callback != null) {
									callback.onAdShown();
								}
							}
	    					
	    	                public void onAdClose(boolean isCompetedView) {
	    						if (callback != null) {
	    							callback.onAdClosed(!isCompetedView);
	    							callback.onAdDismissed();
	    						}
	    	                }

	    	                @Override
	    	                public void onShowFail(String arg0) {
	    						if (callback != null) {
	    							callback.onAdClosed(true);
	    							callback.onAdDismissed();
	    						}
	    	                }

							@Override
							public void onVideoAdClicked(String placementId) {
								log.info("mintegral video onVideoAdClicked");
			        			if (callback != null) {
			        				callback.onAdClosed(false);
			        				callback.onAdClicked();
			        			}
							}
	    					
	    				
	    					
	    				});
	    				interstitialVideoHandler.load();
	        		}
	        	}else
		        {
	        		log.debug("loading interstitial");
					Map<String, Object> preloadMap = new HashMap<String, Object>();
					preloadMap.put("unit_id", unitId);
					interstitialHandler = new MTGInterstitialHandler(activity, preloadMap);
					interstitialHandler.setInterstitialListener(new InterstitialListener() {
						public void onInterstitialLoadSuccess() {
	                        log.info("mintegral interstitial ad load success");
	                        
	                        loaded = true;
						}
						
						public void onInterstitialLoadFail(String errorMsg) {
	                        log.info("mintegral interstitial ad load failed");
	                        loadFailed = true;
						}

						public void onInterstitialShowSuccess() {

						}

						public void onInterstitialShowFail(String errorMsg) {


						}
						
						// Only close and click reach the callback in this mode; show success and
						// failure are not forwarded.
						public void onInterstitialClosed() {
							if (callback != null) {
							    callback.onAdDismissed();
							}
						}
						
						public void onInterstitialAdClick() {
							if (callback != null) {
								callback.onAdClicked();
							}
						}
					});
					// preload plays the role of load in the video branches; its success sets
					// loaded but never videoLoaded.
					interstitialHandler.preload();
					
		        }
			}
		});
		
    }
	
	public void destroy() {
		
		release();
	}
	
	private void release() {
	}
	
	/**
	 * Failure wins over success: with loaded and loadFailed both true the result is false, and
	 * with neither set it is false too.
	 */
	public boolean isReady() {
		if (loadFailed) {
			return false;
		}
		
		return loaded;
	}

	/**
	 * Replaces the callback for all later events, including those from listeners installed
	 * earlier, since they read the field each time.
	 */
	public void setCallback(MintegralAdManager.AdCallback callback) {
		this.callback = callback;
	}

	/**
	 * Checks handlers in the order interstitial, interstitial video, rewarded video and shows the
	 * first that exists; with none, nothing is shown.
	 */
	public void show(Activity activity) {
		// Started before posting, so time spent waiting in the main looper's queue also counts
		// against the five-second limit.
		final Stopwatch2 stopwatch = new Stopwatch2();
		stopwatch.start();
		if (interstitialHandler != null) {
			log.debug("Showing mintegral interstitial");
			new SafeHandler(Looper.getMainLooper()).post(new Runnable() {
				public void run(){
					interstitialHandler.show();
				}
			});
		} else if (interstitialVideoHandler != null) {
			log.debug("Showing mintegral interstitialVideo");
			final SafeHandler videoHandler = new SafeHandler(Looper.getMainLooper());
			// Polls until the video is loaded, giving up after five seconds.
			videoHandler.post(new Runnable() {
				public void run() {
					// Checked first on every pass, so once the limit passes the poll stops
					// silently without showing or calling the callback.
					if (stopwatch.elapsed() > 5000) {
						return;
					}
					if (videoLoaded) {
						interstitialVideoHandler.show();					
					} else {
						// Retries every 100 ms; with the limit near 5000 ms that is about fifty
						// checks.
						videoHandler.postDelayed(this, 100);
					}
				}
			});
		} else if (rewardVideoHandler != null) {
			log.debug("Showing mintegral video");
			final SafeHandler rewardHandler = new SafeHandler(Looper.getMainLooper());
			// Same polling as the interstitial-video case, but readiness comes from the SDK
			// handler's isReady rather than the videoLoaded flag.
			rewardHandler.post(new Runnable() {
				public void run() {
					if (stopwatch.elapsed() > 5000) {
						return;
					}					
					if (rewardVideoHandler.isReady()) {
						rewardVideoHandler.show("");	
					} else {
						// Retries every 500 ms, so about ten checks fit in the five-second window.
						rewardHandler.postDelayed(this, 500);						
					}
				}
			});
		}
	}

	public boolean hasFailed() {
		return loadFailed;
	}
	
}
