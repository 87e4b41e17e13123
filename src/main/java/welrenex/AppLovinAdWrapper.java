/*
 * Wraps one AppLovin ad request and its display. loadAd issues the request once on the main
 * thread, picking a banner or med-rect view, an interstitial, a rewarded video or a native ad by
 * the ad spec and NATIVE_MODE. SDK callbacks record the outcome in adLoaded, adFailed, loadedAd or
 * nativeAd. Callers poll isAdReady and hasFailed, then call showAd for full-screen formats or wrap
 * the result with showBanner or showNative. Playback, click and hide events are forwarded to one
 * static VideoListener shared by every instance, which setVideoListener2 replaces.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinAdViewDisplayErrorCode;
import com.applovin.adview.AppLovinAdViewEventListener;
import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.nativeAds.AppLovinNativeAd;
import com.applovin.nativeAds.AppLovinNativeAdLoadListener;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.applovin.sdk.AppLovinSdkUtils;
import com.welrenex.android.configuration.AdSpec;
import com.welrenex.android.context.module.applovin.AppLovinRefreshedNativeAd;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppLovinAdWrapper {

	private final static Logger log = LoggerFactory.getLogger(AppLovinAdWrapper.class);

	private final Context context;
	private final String appKey;
	private final String zoneId;
	private final AdSpec adSpec;
	private final AdConfig3 config;
	/**
	 * Created only by the banner and med-rect branches of loadAd; it stays null for other specs.
	 */
	private AppLovinAdView adView;
	/**
	 * Created only for VIDEO and VIDEO_TABLET; once it exists, isAdReady also asks the SDK whether
	 * the ad is ready.
	 */
	private AppLovinIncentivizedInterstitial incentivizedAd;
	/**
	 * No-op listener that the constructor installs when no static listener exists yet, so
	 * forwarding callbacks have a target.
	 */
	private AppLovinSessionManager.VideoListener emptyListener = new AppLovinSessionManager.VideoListener() {

		@Override
		public void onPlaybackEnded(boolean adSkipped) {
			
		}
		
		@Override
		public void onPlaybackBegan() {
			
		}
		
		@Override
		public void onAdHidden() {
			
		}
		
		@Override
		public void onAdClicked() {
			
		}
	};
	/**
	 * Static, so the last listener set by any instance receives events from every instance's ads;
	 * callbacks copy it to a local before the null check so a concurrent change cannot slip in
	 * between check and call.
	 */
	private static AppLovinSessionManager.VideoListener videoListener;
	private AppLovinNativeAd nativeAd;
	private AppLovinInterstitialAdDialog interstitialAd;
	/**
	 * Set on the first loadAd call; later calls return at once, so each wrapper issues at most one
	 * request.
	 */
	private boolean requested;
	/**
	 * Written by the SDK load callbacks and read by isAdReady and showAd; it stays false until a
	 * success callback arrives.
	 */
	private boolean adLoaded;
	private boolean adFailed;
	/**
	 * The ad delivered to the load listener; showBanner and the interstitial path of showAd render
	 * this exact ad.
	 */
	private AppLovinAd loadedAd;
	private final Map<String, String> params;
	private AppLovinAdVideoPlaybackListener videoPlaybackListener;
	/**
	 * When true, isAdReady relies on adLoaded alone, even for rewarded video.
	 */
	private final boolean directShow;

	public AppLovinAdWrapper(AdConfig3 config, AdSpec adSpec, Context context, String appKey, String zoneId, Map<String, String> params, boolean directShow) {
		
		this.directShow = directShow;
		this.config = config;
		this.adSpec = adSpec;
		this.context = context;
		this.appKey = appKey;
		this.zoneId = zoneId;
		this.params = params;
		
		// Only a wrapper that finds no static listener installs its empty one; a listener set
		// earlier is kept.
		if(videoListener == null) {
			log.debugTagged("Applovin", "Constructor call. Static video listener is null, setting it now.");
			setVideoListener2(emptyListener);
		} else {
			log.debugTagged("Applovin", "Constructor call. Static video listener already set to: " + videoListener.getClass().getName());
		}
		
	}
		
	public void loadAd(Activity activity) {
		if(!requested) {
			requested = true;
		} else {
			return;
		}
		// All SDK work is posted to the main looper, so loadAd returns before any request starts.
		Handler handler = new MainThreadHandler(Looper.getMainLooper());
		String nativeModeString = params.get("NATIVE_MODE");
		// Only the text "true", in any letter case, turns native mode on; a missing or different
		// value falls through to the spec-based request below.
		if(nativeModeString != null && Boolean.parseBoolean(nativeModeString) == true) {
			handler.post(new Runnable() {
							@Override
							public void run() {
								loadNativeAd(1);
							}
						});
			return;
		}
		handler.post(new Runnable() {
				@Override
				public void run() {
					//load the ad
					log.debug("starting applovin request");
					
					// Shared by every branch below; it only flips flags, so success or failure
					// shows up through isAdReady and hasFailed rather than through a call back to
					// the caller.
					final AppLovinAdLoadListener loadListener = new AppLovinAdLoadListener() {
						
						@Override
						public void failedToReceiveAd(int errorCode) {
							log.debug("applovin adFailed errorCode: " + errorCode);
							
							adFailed = true;
						}

						@Override
						public void adReceived(AppLovinAd appLovinAd) {
							log.debug("applovin adReceived");
							loadedAd = appLovinAd;
							adLoaded = true;
						}
					};
					
					// Kept in a field because showAd passes this same listener to the rewarded
					// video's show call.
					videoPlaybackListener = new AppLovinAdVideoPlaybackListener() {

						@Override
						public void videoPlaybackBegan(AppLovinAd ad) {
							AppLovinSessionManager.VideoListener localVideoListener = videoListener;
							if(localVideoListener != null) {
								localVideoListener.onPlaybackBegan();
							}
						}

						@Override
						public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
							AppLovinSessionManager.VideoListener localVideoListener = videoListener;
							if(localVideoListener == null) {
								return;
							}
							// A fully watched video reports not skipped; otherwise it reports
							// skipped and also sends onAdHidden, so the listener can hear of the
							// hide here as well as from adHidden.
							if(fullyWatched) {
								localVideoListener.onPlaybackEnded(false);
							} else {
								localVideoListener.onPlaybackEnded(true);
								localVideoListener.onAdHidden();
							}
						}
					};
					
					final AppLovinAdClickListener clickListener = new AppLovinAdClickListener() {
						
						@Override
						public void adClicked(AppLovinAd ad) {
							log.debug("applovin adClicked");

							AppLovinSessionManager.VideoListener localVideoListener = videoListener;
							if(localVideoListener == null) {
								return;
							}
							localVideoListener.onAdClicked();
						}
					};
					
					final AppLovinAdDisplayListener displayListener = new AppLovinAdDisplayListener() {
						
						@Override
						public void adDisplayed(AppLovinAd arg0) {
							log.debug("applovin adDisplayed");
							
						}
						
						@Override
						public void adHidden(AppLovinAd arg0) {
							log.debug("applovin adHidden");
							AppLovinSessionManager.VideoListener localVideoListener = videoListener;
							if(localVideoListener == null) {
								return;
							}
							localVideoListener.onAdHidden();
						}
					};
					
					// A spec not listed here starts no request, so both adLoaded and adFailed stay
					// false.
					switch(adSpec) {
					case STATIC_MED_RECT:
						//create an ad view with the ad widget
						AppLovinSdk sdk = AppLovinSdk.getInstance( appKey, new AppLovinSdkSettings(), context );						
						adView = new AppLovinAdView(sdk, AppLovinAdSize.MREC, context);
						
						// MREC width and height are given in dp and are converted to pixels for
						// this context before becoming the view's fixed size.
						FrameLayout.LayoutParams frameLayout = new FrameLayout.LayoutParams(AppLovinSdkUtils.dpToPx(context, AppLovinAdSize.MREC.getWidth()), AppLovinSdkUtils.dpToPx(context, AppLovinAdSize.MREC.getHeight()));
						adView.setLayoutParams(frameLayout);
						
						adView.setAdLoadListener(loadListener);
						adView.setAdDisplayListener(displayListener);
						adView.setAdClickListener(clickListener);
						adView.setAdVideoPlaybackListener(videoPlaybackListener);

						// With a zone id the ad is fetched through the ad service and arrives in
						// loadListener; without one the view loads its own next ad.
						if(zoneId != null) {
							sdk.getAdService().loadNextAdForZoneId(zoneId, loadListener);
						} else {
							adView.loadNextAd();
						}
						
						break;
					case STATIC_BANNER:
						sdk = AppLovinSdk.getInstance( appKey, new AppLovinSdkSettings(), context );		
						
						AppLovinAdSize bannerSize = null;
						// Tablets get the LEADER size and other devices get BANNER; the view spans
						// the parent's width and takes that size's height, converted from dp.
						if(config.isTablet()) {
							bannerSize = AppLovinAdSize.LEADER;
						} else {
							bannerSize = AppLovinAdSize.BANNER;
						}
						adView = new AppLovinAdView(sdk, bannerSize, context);
						
						frameLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, AppLovinSdkUtils.dpToPx(context, bannerSize.getHeight()));
						adView.setLayoutParams(frameLayout);
						
						adView.setAdLoadListener(loadListener);
						adView.setAdDisplayListener(displayListener);
						adView.setAdClickListener(clickListener);
						adView.setAdVideoPlaybackListener(videoPlaybackListener);
						
						if(zoneId != null) {
							sdk.getAdService().loadNextAdForZoneId(zoneId, loadListener);
						} else {
							adView.loadNextAd();
						}
						
						break;
					case STATIC_INTERSTITIAL:		
						// The dialog is only configured here; the ad itself arrives through
						// loadListener into loadedAd and is shown later by showAd.
						interstitialAd = AppLovinInterstitialAd.create( AppLovinSdk.getInstance(appKey, new AppLovinSdkSettings(), context), context);
						interstitialAd.setAdDisplayListener(displayListener);
						interstitialAd.setAdClickListener(clickListener);
						interstitialAd.setAdVideoPlaybackListener(videoPlaybackListener);
						
						if(zoneId != null) {
							//target a specific zone
							AppLovinSdk.getInstance(appKey, new AppLovinSdkSettings(), context).getAdService().loadNextAdForZoneId(zoneId, loadListener);
						} else {
							AppLovinSdk.getInstance(appKey, new AppLovinSdkSettings(), context).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, loadListener);
						}
						break;
					case VIDEO:
					case VIDEO_TABLET:		
						// A zone id targets that zone; otherwise the SDK's default rewarded
						// placement is used. preload reports back through the same loadListener.
						if(zoneId != null) {
							incentivizedAd = AppLovinIncentivizedInterstitial.create(zoneId, AppLovinSdk.getInstance(appKey, new AppLovinSdkSettings(), context));
						} else {
							incentivizedAd = AppLovinIncentivizedInterstitial.create(AppLovinSdk.getInstance(appKey, new AppLovinSdkSettings(), context));
						}
						
						incentivizedAd.preload(loadListener);
						break;
					}
				}
			});
	}
	
	/**
	 * Wraps the loaded ad in a session object and returns null when no ad has arrived. It
	 * dereferences adView, which only the banner and med-rect branches of loadAd create.
	 */
	AppLovinAd2 showBanner() {
		
		if(loadedAd == null) {
			return null;
		}
		
		log.debug("applovin show banner " + loadedAd);
		
		final RelativeLayout layout = new RelativeLayout(context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(layoutParams);
		
		// Runs when the session is presented: on the main thread it adds adView to the full-size
		// layout and renders the stored ad into it.
		Callback2 presenter = new Callback2<Void, PlacementType>() {

			@Override
			public Void apply(PlacementType param) {
				
				log.debug("native onStart applovin");
				
				new SafeHandler(Looper.getMainLooper()).post(new Runnable() {
					
					@Override
					public void run() {
						log.debug("applovin adding view " + adView);
						
						
						// Banner auto-destroy is turned off while the ad is shown, then turned
						// back on in onClosed just before the view is destroyed.
						if(adSpec == adSpec.STATIC_BANNER) {
							adView.setAutoDestroy(false);
						}
						
						layout.addView(adView);
						
						adView.renderAd(loadedAd);
					}
				});
				
				return null;
			}
		};
		
		
		// The current time in milliseconds becomes the session's id.
		long idToUse = System.currentTimeMillis();
		
		// A per-session copy of params, so the flags set below leave this wrapper's params map
		// unchanged.
		PropertyStates propertiesPerAds = new PropertyStates(new HashMap<String, String>(params));
		
		final AppLovinAd2 session = new AppLovinAd2(idToUse, presenter, new ViewAdView(config, layout), propertiesPerAds, new AdEventListener2() {
						
						@Override
						public void onShown() {
							
						}
						
						@Override
						public void onClosed() {
							log.debugTagged("WelreNex AppLovin", "onDismissed called");
							// Dismissal is recorded first; the view teardown is posted to the main
							// thread because Android views may only be changed there.
							propertiesPerAds.setProperty("ON_DISMISSED", "true");
							//we no longer need the view so lets destroy it
							if(layout != null) {
								final RelativeLayout layoutInTheClosure = layout;
								new MainThreadHandler(Looper.getMainLooper()).post(new Runnable() {
									
									@Override
									public void run() {
										if(adSpec == adSpec.STATIC_BANNER) {
											if(adView != null) {
												adView.setAutoDestroy(true); //time to destroy the view
											}
										}
										
										// Child views are removed from the layout before the ad
										// view is destroyed.
										layoutInTheClosure.removeAllViews();
										if(adView != null) {
											adView.destroy();
										}
									}
								});
							}
							
						}
					});
		
		
		// These listeners are attached after the session exists because they write click and
		// dismiss flags into its property states.
		adView.getAdViewController().setAdClickListener(new AppLovinAdClickListener() {
			
			@Override
			public void adClicked(AppLovinAd arg0) {
				session.getPropertyStates().setProperty("AD_CLICKED", "true");
			}
		});
		
		adView.getAdViewController().setAdDisplayListener(new AppLovinAdDisplayListener() {
			
			@Override
			public void adDisplayed(AppLovinAd arg0) {
				
			}
			
			@Override
			public void adHidden(AppLovinAd arg0) {
				session.getPropertyStates().setProperty("ON_DISMISSED", "true");
			}
		});
		
		adView.getAdViewController().setAdViewEventListener(new AppLovinAdViewEventListener() {
			
			// Opening full screen is counted as a click.
			@Override
			public void adOpenedFullscreen(AppLovinAd arg0, AppLovinAdView arg1) {
				//user clicked the ad
				session.getPropertyStates().setProperty("AD_CLICKED", "true");
			}
			
			@Override
			public void adLeftApplication(AppLovinAd arg0, AppLovinAdView arg1) {
				
			}
			
			@Override
			public void adFailedToDisplay(AppLovinAd arg0, AppLovinAdView arg1, AppLovinAdViewDisplayErrorCode arg2) {
				
			}
			
			@Override
			public void adClosedFullscreen(AppLovinAd arg0, AppLovinAdView arg1) {
				
			}
		});
		
		return session;
	}
	
	/**
	 * For banners and interstitials incentivizedAd is null, so readiness is just adLoaded. For
	 * rewarded video without directShow, the SDK must also report the ad ready. For example,
	 * adLoaded true with isAdReadyToDisplay false gives false.
	 */
	public boolean isAdReady() {
		//for interstitial/reward we have to check whether the ad is ready to display - banners are always ready
		if((incentivizedAd == null) || (directShow == true)) {
			return adLoaded;
		}
		return adLoaded && incentivizedAd.isAdReadyToDisplay();
	}
	
	/**
	 * True after a load error or an empty native result; nothing here resets it.
	 */
	public boolean hasFailed() {
		return adFailed;
	}
	
	/**
	 * Replaces the static listener for all wrappers. Null is accepted, and every forwarding
	 * callback then simply returns.
	 */
	public void setVideoListener2(AppLovinSessionManager.VideoListener listener) {
		
		String listenerName = listener == null ? null : listener.getClass().getName();
		
		log.debugTagged("AppLovin", "setVideoListener() video listener  type: " + listenerName);
		videoListener = listener;
	}
	
	/**
	 * Does nothing unless adLoaded is set; the show itself runs later on the main thread.
	 */
	public void showAd(final Activity activity) {
		log.debugTagged("AppLovin", "AppLovin ShowAd() Called");
		if(adLoaded) {
			Handler handler = new MainThreadHandler(Looper.getMainLooper());
			handler.post(new Runnable() {
						@Override
						public void run() {
							
							log.debugTagged("AppLovin", "AppLovin.showAndRender() internal called with adLoaded");
							log.debugTagged("AppLovin", "AppLovin.adSpec = " + adSpec);
							log.debugTagged("AppLovin", "AppLovin.interstitialAd = " + interstitialAd);
							log.debugTagged("AppLovin", "AppLovin.loadedAd = " + loadedAd);
							
							// The interstitial path needs both the dialog and the stored ad. Any
							// other case falls to the rewarded video, which is shown only if the
							// SDK reports it ready and is otherwise skipped without notice.
							if(adSpec == AdSpec.STATIC_INTERSTITIAL && interstitialAd != null && loadedAd != null) {
								interstitialAd.showAndRender(loadedAd);
							} else {

								log.debugTagged("AppLovin", "AppLovin.myIncent = " + incentivizedAd);
								if(incentivizedAd != null) {
									if( incentivizedAd.isAdReadyToDisplay() )
									{
										// Fresh click and display listeners forward to the static
										// VideoListener, just as the ones built in loadAd do.
										final AppLovinAdClickListener clickListener = new AppLovinAdClickListener() {
											
											@Override
											public void adClicked(AppLovinAd ad) {
												log.debug("applovin adClicked");

												AppLovinSessionManager.VideoListener localVideoListener = videoListener;
												if(localVideoListener == null) {
													return;
												}
												localVideoListener.onAdClicked();
											}
										};
				
										final 
										AppLovinAdDisplayListener displayListener = new AppLovinAdDisplayListener() {
											
											@Override
											public void adDisplayed(AppLovinAd arg0) {
												log.debug("applovin adDisplayed");
												
											}
											
											@Override
											public void adHidden(AppLovinAd arg0) {
												log.debug("applovin adHidden");
												AppLovinSessionManager.VideoListener localVideoListener = videoListener;
												if(localVideoListener == null) {
													return;
												}
												localVideoListener.onAdHidden();
											}
										};
				
										// Shows with the application context, no reward listener,
										// and the playback listener kept from loadAd.
										incentivizedAd.show(activity.getApplicationContext(), null, videoPlaybackListener, displayListener, clickListener);
									}
								}
								 
							}
						}
					});
		}
	}
	
	/**
	 * Uses the SDK instance obtained from the context alone; only the first ad in the returned
	 * list is kept.
	 */
	void loadNativeAd(int limit)
	{
		log.debug("AppLovinSession loadNativeAd 1");
	    AppLovinSdk sdk = AppLovinSdk.getInstance( context );
	    log.debug("AppLovinSession loadNativeAd 2");
	    sdk.getNativeAdService().loadNativeAds(limit, new AppLovinNativeAdLoadListener()
	    {
	      @Override
	      public void onNativeAdsLoaded(List<AppLovinNativeAd> appLovinNativeAds)
	      {
	        log.debug( "AppLovinSession onNativeAdsLoaded" );

	        // An empty list counts as a failure, the same as the error callback.
	        if(appLovinNativeAds.isEmpty()) {
	          log.debug( "AppLovinSession onNativeAdsLoaded isEmpty" );
	          adFailed = true;
	        } else {
		        nativeAd = appLovinNativeAds.get( 0 );
		        adLoaded = true;
		        log.debug( "AppLovinSession onNativeAdsLoaded ad exists" );
		        log.debug( "AppLovinSession appLovinNativeAd = " + nativeAd );
		        log.debug( "AppLovinSession appLovinNativeAd.getVideoUrl() = " + nativeAd.getVideoUrl()); 
	        }
	      }

	      @Override
	      public void onNativeAdsFailedToLoad(int errorCode)
	      {
	        log.debug( "AppLovinSession v" );
	        adFailed = true;
	      }
	    } );

	    log.debug("AppLovinSession loadNativeAd 3");
	  }
	
	/**
	 * Wraps whatever nativeAd holds, which is still null if the native load has not completed; the
	 * presenter does nothing and the event listener ignores both events.
	 */
	AppLovinRefreshedNativeAd showNative() {

		log.debug( "AppLovinSession showNative 1" );

		final RelativeLayout layout = new RelativeLayout(context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(layoutParams);
		
		log.debug( "AppLovinSession showNative 2" );

		long idToUse = System.currentTimeMillis();

		Callback2 presenter = new Callback2<Void, PlacementType>() {

			@Override
			public Void apply(final PlacementType param) {
				return null;
			}
		};

		
		log.debug( "AppLovinSession showNative 3" );

		// The current time in milliseconds again serves as the id, and params is passed as is.
		final AppLovinRefreshedNativeAd appLovinRefreshedNativeAd = new AppLovinRefreshedNativeAd(idToUse, presenter, new ViewAdView(config, layout), params, new AdEventListener2() {
							
							@Override
							public void onShown() {
								
							}
							
							@Override
							public void onClosed() {
							}
						}, nativeAd);
		
		log.debug( "AppLovinSession showNative 4" );
				
		return appLovinRefreshedNativeAd;
	}
	
}
