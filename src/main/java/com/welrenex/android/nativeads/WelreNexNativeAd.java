/*
 * Manages one native ad request from construction to cancel. The constructors wrap the caller's
 * listener, set up an engine context and a NativeAdPresenter, and register the presenter in a
 * result holder. loadAd or loadVerifiedPreloadedAd starts a single load through the AdEngineImpl
 * singleton, and any later call does nothing because loadRequested stays set. getAdView pairs the
 * presenter's view with assets that buildAssets takes from whichever network's ad is current, and
 * buildAssets queues impression trackers for fireImpressions to run. renderAd and
 * renderVerifiedPreloadedAd present a loaded ad and mark it rendered, which stops cancel from
 * cancelling the request.
 */
package com.welrenex.android.nativeads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.applovin.nativeAds.AppLovinNativeAd;
import com.flurry.android.ads.FlurryAdNative;
import com.inmobi.ads.InMobiNative;
import com.welrenex.android.AdEventsListener;
import com.welrenex.android.GDPR;
import com.welrenex.android.GDPRConsent;
import com.welrenex.android.WelreNexInterstitialAd;
import com.welrenex.android.context.module.admob.AdMobRefreshedBannerAd;
import com.welrenex.android.context.module.applovin.AppLovinRefreshedNativeAd;
import com.welrenex.android.context.module.flurry.FlurryRefreshedBannerAd;
import com.welrenex.android.context.module.inmobi.InMobiRefreshedNativeAd;
import com.welrenex.android.context.module.mopub.MoPubRefreshedNativeAd;
import com.welrenex.engine.AdEngineImpl;
import com.welrenex.engine.loader.LoadedAd;
import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.StaticNativeAd;
import com.mopub.nativeads.VideoNativeAd;

import welrenex.ActivityBoundAd;
import welrenex.AdException;
import welrenex.AdLoader3;
import welrenex.AdResult;
import welrenex.AdResultHolder;
import welrenex.AdSlot2;
import welrenex.AdEventsForwarder;
import welrenex.ConfiguredAd;
import welrenex.ConnectivityChecker;
import welrenex.ContextHolder;
import welrenex.ExecutorHolder;
import welrenex.ExecutorWrapper;
import welrenex.LoadedAd2;
import welrenex.Logger;
import welrenex.LoggerFactory;
import welrenex.MacroExpander;
import welrenex.NativeAdPresenter;
import welrenex.Stopwatch;
import welrenex.TimeProvider;
import welrenex.TrackingUrls;
import welrenex.UrlPinger;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class WelreNexNativeAd {
	
	
	private static final Logger logger = LoggerFactory.getLogger(WelreNexNativeAd.class);
	/**
	 * Last activity passed to onAttached. onDetached clears it, and the Context-based constructor
	 * never sets it.
	 */
	private Activity activity;
	/**
	 * Presenter that owns the request; most public methods delegate to it.
	 */
	private NativeAdPresenter adRequest;
	private Context context;
	/**
	 * Large shared pool from ExecutorHolder. The render methods also use it to build a fresh
	 * ContextHolder.
	 */
	private ExecutorWrapper environment;
	/**
	 * Engine context built by the constructor and passed to AdEngineImpl.getInstance on each call,
	 * rather than keeping an engine reference.
	 */
	private ContextHolder adEngine;
	/**
	 * Each constructor sets this to a ListenerWrapper around the caller's listener, so preloaded
	 * loads are reported only after presentation.
	 */
	private AdEventsListener listener;
	/**
	 * Created lazily by addImpressionTracker and stays null until an AppLovin or generic ad has
	 * been built. Entries are never removed, so fireImpressions reruns every tracker added so far.
	 */
	private ArrayList<Runnable> impressionTrackers;
	/**
	 * Set once a render method finds the ad loaded. From then on cancel leaves the request alone.
	 */
	private boolean rendered;
	private String adUnitId;
	private BaseWelreNexNativeViewBinder viewBinder;
	/**
	 * True when the current load came from loadVerifiedPreloadedAd. ListenerWrapper.adLoaded reads
	 * it to decide whether to present before reporting.
	 */
	private boolean preloadVerified;
	/**
	 * Guards both load methods so only the first call starts a load; nothing in this class resets
	 * it.
	 */
	private boolean loadRequested;
	/**
	 * Ad whose impression tracker was registered most recently, compared by identity in
	 * firstBuildFor.
	 */
	private LoadedAd2 trackedAd;

	/**
	 * Forwards each callback to the caller's listener unchanged, except adLoaded, which depends on
	 * whether the load was a verified preload.
	 */
	class ListenerWrapper implements AdEventsListener{
		private final AdEventsListener listener;
		/**
		 * One background thread per wrapper, used only to present preloaded ads.
		 */
		private final Executor executor = Executors.newSingleThreadExecutor();
		public ListenerWrapper(AdEventsListener listener) {
			this.listener=listener;
		}
		
		@Override
		public void adLoaded() {
			// preloadVerified is read when the callback fires, so it reflects whichever load
			// method ran.
			if (preloadVerified ){
				// Present the preloaded ad off the caller thread, then report the load on the engine's executor.
				executor.execute(new Runnable() {
					@Override
					public void run() {
						adRequest.presentLoadedAd();
						// The caller's adLoaded runs only after presentLoadedAd has returned on
						// the background thread.
						adEngine.getUiExecutor().post(new Runnable() {
							@Override
							public void run() {
								listener.adLoaded();
							}
						});
					}
				});
			}else{
				// Plain loads report at once on the thread that delivered the callback.
				listener.adLoaded();
			}
		}

		@Override
		public void adImpression() {
			listener.adImpression();
		}

		@Override
		public void adFailedToLoad() {
			listener.adFailedToLoad();
		}

		@Override
		public void videoStarted() {
			listener.videoStarted();
		}

		@Override
		public void videoCompleted(boolean skipped) {
			listener.videoCompleted(skipped);
		}

		@Override
		public void adDismissed() {
			listener.adDismissed();
		}

		@Override
		public void adClicked() {
			listener.adClicked();	
		}
	}
	
	
	/**
	 * Convenience constructor that passes a no-op test runnable.
	 */
	public WelreNexNativeAd(Activity activity,String adUnitID,final AdEventsListener listener2,Map<String, String> metaData,BaseWelreNexNativeViewBinder viewBinder2){
		this(activity, adUnitID, listener2, metaData, viewBinder2 , new Runnable(){
			@Override
			public void run() {
			}
		});
	}
	
	/**
	 * Builds the engine context with the view binder, creates the presenter, stores it in a fresh
	 * result holder and attaches the activity. Any exception is logged, which can leave later
	 * fields such as adRequest null.
	 */
	public WelreNexNativeAd(Activity activity,String adUnitID,AdEventsListener listener2,Map<String, String> metaData,BaseWelreNexNativeViewBinder nativeViewBinder,Runnable testRunnable){
		try{ 
		this.listener=new ListenerWrapper(listener2);
		environment = ExecutorHolder.getInstance().getLargePool();
		this.viewBinder=nativeViewBinder;
		adEngine = new ContextHolder(activity.getApplicationContext(), environment,viewBinder);
		// The returned engine is not kept; later calls fetch it again with the same context.
		AdEngineImpl.getInstance(adEngine);
		context = activity.getApplicationContext();
		
		adUnitId=adUnitID;

		Stopwatch.startGlobal();
		AdSlot2 results = new AdResultHolder<>();

		// Presenter events go through AdEventsForwarder to the wrapped listener, so the preload
		// handling in ListenerWrapper applies to them.
		adRequest = new NativeAdPresenter(adEngine, context,adUnitID,new AdEventsForwarder(this.listener, results),metaData,nativeViewBinder,testRunnable);
		
		// A failure to register the presenter is only logged; construction continues and still
		// attaches the activity.
		try {
			results.set(adRequest);
		} catch (AdException e) {
			logger.error("ERROR" ,e);
		}
		
		// Attaching also registers the activity with WelreNexInterstitialAd.
		onAttached(activity);
		}catch(Exception e){
			logger.error("ERROR", e);
		}
	}
	
	/**
	 * Context-based variant that builds ContextHolder without the binder and never calls
	 * onAttached. As a result activity stays null and WelreNexInterstitialAd is not attached.
	 */
	public WelreNexNativeAd(Context context2,String adUnitID,final AdEventsListener listener2,Map<String, String> metaData,WelreNexNativeViewBinder nativeViewBinder,Runnable testRunnable, boolean forTesting){
		try{ 
		this.listener=new ListenerWrapper(listener2);
		environment = ExecutorHolder.getInstance().getLargePool();
		this.viewBinder=nativeViewBinder;
		adEngine = new ContextHolder(context2.getApplicationContext(), environment);
		AdEngineImpl.getInstance(adEngine);
		context = context2.getApplicationContext();
		
		adUnitId=adUnitID;

		Stopwatch.startGlobal();
		AdSlot2 results = new AdResultHolder<>();

		adRequest = new NativeAdPresenter(adEngine, context,adUnitID,new AdEventsForwarder(this.listener, results),metaData,nativeViewBinder,testRunnable);
		
		try {
			results.set(adRequest);
		} catch (AdException e) {
			logger.error("ERROR" ,e);
		}
		}catch(Exception e){
			logger.error("ERROR", e);
		}
	}
	
	/**
	 * Starts a plain load with no asset preloading, so ListenerWrapper reports adLoaded straight
	 * away. A second call, or a call after loadVerifiedPreloadedAd, does nothing.
	 */
	public void loadAd(){
		try{
		if (!loadRequested){
			// The flags are set before the engine call, so a callback fired during the load
			// already sees them.
			preloadVerified=false;
			loadRequested=true;
			adRequest.setPreloadAssets(false);
			AdEngineImpl.getInstance(adEngine).loadAd(adRequest);
		}
		}catch(Exception e){
			logger.error("ERROR", e);
		}
	}
	
	/**
	 * Same single-shot guard as loadAd. It asks the presenter to preload assets and sets
	 * preloadVerified, so ListenerWrapper presents the ad before reporting adLoaded.
	 */
	public void loadVerifiedPreloadedAd(){
		try{
		if (!loadRequested){
			preloadVerified=true;
			loadRequested=true;
			adRequest.setPreloadAssets(true);
			AdEngineImpl.getInstance(adEngine).loadAd(adRequest);
		}
		}catch(Exception e){
			logger.error("ERROR", e);
		}
	}
	
	/**
	 * Turns the presenter's current ad into NativeAdAssets by testing its type in a fixed order:
	 * ActivityBoundAd, InMobi, AppLovin, MoPub, Flurry, then a generic branch that reads named
	 * properties. It returns null when there is no loader, when the current result is not a
	 * LoadedAd, or when anything throws. Every branch passes arguments in the same positional
	 * order. The final boolean is true only for MoPub video ads and for AppLovin ads with a
	 * non-empty video URL.
	 */
	private NativeAdAssets buildAssets(){
		try{
		if (adRequest.getAd2()==null){
			return null;
		}
		
		AdResult result = adRequest.getAd2().getCurrentAd();
		
		if (!(result instanceof LoadedAd)){
			return null;
		}
		
		LoadedAd loadedAd = (LoadedAd) result;
		
		final LoadedAd2 ad = loadedAd.getRefreshedAd();
		
        // Every field comes from the ad config. The click runnable does nothing, and the privacy
        // runnable opens a fixed policy page.
        if (ad instanceof ActivityBoundAd){
        	final ConfiguredAd cad = (ConfiguredAd) ad;
        
    		NativeAdAssets nativeAdAssets = new NativeAdAssets(
    				cad.getAdConfig().getTitle(), 
    				cad.getAdConfig().getDescription(),
    				cad.getAdConfig().getClickUrl(), "Click",
    				cad.getAdConfig().getIconUrl(),
    				cad.getAdConfig().getImageUrl(),
    				null, 
    				"https://www.mintegral.com/en/privacy", 
    				new Runnable(){
    					@Override
						public void run() {
							
						}
    				},
    				new Runnable(){
						@Override
						public void run() {
							String privacyUrl="https://www.mintegral.com/en/privacy";
							Intent intent = new Intent(Intent.ACTION_VIEW);
			                // FLAG_ACTIVITY_NEW_TASK is required because context is the
			                // application context, not an activity.
			                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						    intent.setData(Uri.parse(privacyUrl));
						    context.startActivity(intent);
						}
    				}, false);
    		return nativeAdAssets;
        }
		
		// imageUrl holds the icon URL, so the icon and image slots receive the same value. Clicks
		// go through the InMobi object itself, and no impression tracker is registered.
		if (ad instanceof InMobiRefreshedNativeAd) {
			final InMobiNative inMobiNativeAd = ((InMobiRefreshedNativeAd) ad)
					.getInMobiNative();
			
			final String imageUrl = inMobiNativeAd.getAdIconUrl();
			
			NativeAdAssets nativeAdAssets = new NativeAdAssets(
					inMobiNativeAd.getAdTitle(), 
					inMobiNativeAd.getAdDescription(),
					inMobiNativeAd.getAdLandingPageUrl(), 
					inMobiNativeAd.getAdCtaText(),
					inMobiNativeAd.getAdIconUrl(), 
					imageUrl, 
					null, 
					"", 
					new Runnable(){
						@Override
						public void run() {
							inMobiNativeAd.reportAdClickAndOpenLandingPage();
						}
					},
					new Runnable(){
						@Override
						public void run() {
							String privacyUrl="https://www.inmobi.com/privacy-policy/";
							Intent intent = new Intent(Intent.ACTION_VIEW);
			                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						    intent.setData(Uri.parse(privacyUrl));
						    context.startActivity(intent);
						}
					},false);

			return nativeAdAssets;
		}

		// Logs each asset at debug level, then builds the assets and registers a tracker that
		// calls trackImpression.
		if (ad instanceof AppLovinRefreshedNativeAd) {
			
			final AppLovinNativeAd appLovinNativeAd = ((AppLovinRefreshedNativeAd) ad)
					.getAppLovinNative();
			
			final String imageUrl = appLovinNativeAd.getImageUrl();
			
			logger.debug("AppLovin imageURL = " + imageUrl);
			logger.debug("AppLovin getIconUrl = " + appLovinNativeAd.getIconUrl());
			logger.debug("AppLovin getVideoUrl = " + appLovinNativeAd.getVideoUrl());
			logger.debug("AppLovin getCtaText = " + appLovinNativeAd.getCtaText());
			logger.debug("AppLovin getDescriptionText = " + appLovinNativeAd.getDescriptionText());
			logger.debug("AppLovin getTitle = " + appLovinNativeAd.getTitle());
			logger.debug("AppLovin getZoneId = " + appLovinNativeAd.getZoneId());
			logger.debug("AppLovin getCaptionText = " + appLovinNativeAd.getCaptionText());
			
			NativeAdAssets nativeAdAssets = new NativeAdAssets(
					appLovinNativeAd.getTitle(), 
					appLovinNativeAd.getDescriptionText(),
					appLovinNativeAd.getClickUrl(), 
					appLovinNativeAd.getCtaText(),
					appLovinNativeAd.getIconUrl(), 
					imageUrl,
					null, 
					"", 
					new Runnable(){
						@Override
						public void run() {
							appLovinNativeAd.launchClickTarget(context);
						}
					},
					new Runnable(){
						@Override
						public void run() {
							String privacyUrl="https://www.applovin.com/privacy";
							Intent intent = new Intent(Intent.ACTION_VIEW);
			                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						    intent.setData(Uri.parse(privacyUrl));
						    context.startActivity(intent);
						}
					},appLovinNativeAd.getVideoUrl() != null && !appLovinNativeAd.getVideoUrl().isEmpty());
			

			// The impression tracker is added once per loaded ad, however many times getAdView
			// builds its assets.
			if (firstBuildFor(ad)) addImpressionTracker(new Runnable() {

				@Override
				public void run() {
					appLovinNativeAd.trackImpression();
				}
			});
			
			return nativeAdAssets;
		}
        
		// The wrapped BaseNativeAd decides the branch. A VideoNativeAd gets a click runnable that
		// opens its click URL; any other ad is cast to StaticNativeAd, whose click runnable only
		// logs. If that cast fails, the outer catch turns the result into null, and neither branch
		// registers an impression tracker.
		if (ad instanceof MoPubRefreshedNativeAd) {
			final NativeAd nativeAd = ((MoPubRefreshedNativeAd) ad).getMoPubNativeAd();
			final BaseNativeAd baseNativeAd = nativeAd.getBaseNativeAd();

			// is it a video?
			if (baseNativeAd instanceof VideoNativeAd) {

				final VideoNativeAd videoNativeAd = (VideoNativeAd) baseNativeAd;
				
				NativeAdAssets nativeAdAssets = new NativeAdAssets(
				videoNativeAd.getTitle(),
				videoNativeAd.getText(),
				videoNativeAd.getClickDestinationUrl(), 
				videoNativeAd.getCallToAction(), 
				videoNativeAd.getIconImageUrl(), 
				videoNativeAd.getMainImageUrl(), 
				videoNativeAd.getPrivacyInformationIconImageUrl(), 
				videoNativeAd.getPrivacyInformationIconClickThroughUrl(),
				new Runnable() {
					
					@Override
					public void run() {
						final String clickUrl = videoNativeAd.getClickDestinationUrl();
						
						Intent intent = new Intent(Intent.ACTION_VIEW);
		                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    intent.setData(Uri.parse(clickUrl));
					    context.startActivity(intent);
		                logger.debug("mopub clicked iqzonenativead video");
					}
				},
				new Runnable(){
					@Override
					public void run() {
						final String privacyUrl = videoNativeAd.getPrivacyInformationIconClickThroughUrl();

						Intent intent = new Intent(Intent.ACTION_VIEW);
		                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    intent.setData(Uri.parse(privacyUrl));
					    context.startActivity(intent);
					}
				},true);
				return nativeAdAssets;
			}
			
			final StaticNativeAd staticNativeAd = (StaticNativeAd) baseNativeAd;
			
			NativeAdAssets nativeAdAssets = new NativeAdAssets(
					staticNativeAd.getTitle(),
					staticNativeAd.getText(),
					staticNativeAd.getClickDestinationUrl(), 
					staticNativeAd.getCallToAction(), 
					staticNativeAd.getIconImageUrl(), 
					staticNativeAd.getMainImageUrl(), 
					staticNativeAd.getPrivacyInformationIconImageUrl(), 
					staticNativeAd.getPrivacyInformationIconClickThroughUrl(),
					new Runnable() {
						
						@Override
						public void run() {
			                logger.debug("mopub clicked iqzonenativead static");
						}
					},
					new Runnable(){
						@Override
						public void run() {
							final String privacyUrl = staticNativeAd.getPrivacyInformationIconClickThroughUrl();

							Intent intent = new Intent(Intent.ACTION_VIEW);
			                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						    intent.setData(Uri.parse(privacyUrl));
						    context.startActivity(intent);
						}
					},false);
					return nativeAdAssets;
		}
		
		// Fields come from named assets, with secOrigImg used for both icon and image and an empty
		// click URL. The click runnable reports adClicked through the wrapper instead of opening a
		// URL, and the privacy runnable catches its own failures.
		if (ad instanceof FlurryRefreshedBannerAd) {
			final FlurryAdNative flurryNativeAd = ((FlurryRefreshedBannerAd) ad).getAd();
			
			final String imageUrl = flurryNativeAd.getAsset("secOrigImg").getValue();
			
			NativeAdAssets nativeAdAssets = new NativeAdAssets(
					flurryNativeAd.getAsset("headline").getValue(), 
					flurryNativeAd.getAsset("summary").getValue(),
					"", 
					"Click",
					flurryNativeAd.getAsset("secOrigImg").getValue(), 
					imageUrl, 
					null, 
					"", 
					new Runnable(){
						@Override
						public void run() {
							logger.debug("ad clicked 2");
							listener.adClicked();
						}
					},
					new Runnable(){
						@Override
						public void run() {
							try{
							String privacyUrl="https://developer.yahoo.com/flurry/legal-privacy/terms-service/";
							Intent intent = new Intent(Intent.ACTION_VIEW);
			                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						    intent.setData(Uri.parse(privacyUrl));
						    context.startActivity(intent);
						    } catch (Exception e) {
								logger.error("ERROR" , e);
							}
						}
					},false);
					return nativeAdAssets;
		}
		
		
		// Any other ad is read from its property states by fixed keys. Missing title, text,
		// call-to-action text or URLs get placeholder text or a fixed fallback URL, a missing main
		// image becomes an empty string, and the icon and privacy icon URLs stay null when absent.
		String nativeTitle = ad.getPropertyStates().getProperty("NATIVE_TITLE_PROPERTY");
		String nativeText = ad.getPropertyStates().getProperty("NATIVE_TEXT_PROPERTY");
		final String clickUrl = ad.getPropertyStates().getProperty("NATIVE_CALL_TO_ACTION_PROPERTY");
		String nativeCallToActionText = ad.getPropertyStates().getProperty("NATIVE_CALL_TO_ACTION_TEXT_PROPERTY");
		String nativeIconUrl = ad.getPropertyStates().getProperty("NATIVE_ICON_PROPERTY");
		String mainImageUrl = ad.getPropertyStates().getProperty("MAIN_IMAGE_PROPERTY");
		String nativePrivacyUrl = ad.getPropertyStates().getProperty("NATIVE_PRIVACY_ICON_PROPERTY");
		final String privacyClickUrl = ad.getPropertyStates().getProperty("NATIVE_PRIVACY_ACTION_PROPERTY");
		
		// Time origin for the macro expander: the TimeProvider reports milliseconds since these
		// assets were built, so a click 1500 ms later supplies 1500.
		final long startTimeMillis = System.currentTimeMillis();
		
		final MacroExpander macroExpander = new MacroExpander(ad.getPropertyStates().getProperties(), new TimeProvider() {
			
			public Long elapsedMillis() {
				long currentTime = System.currentTimeMillis();
				return currentTime - startTimeMillis;
			}

			@Override
			public Object get() {
				return elapsedMillis();
			}
		});
		
		
		NativeAdAssets nativeAdAssets = new NativeAdAssets(
                nativeTitle == null ? "nativeTitle" : nativeTitle,
                nativeText == null ? "nativeText" : nativeText,
                clickUrl == null ? "http://www.google.com" : clickUrl, 
                nativeCallToActionText == null ? "Follow Link" : nativeCallToActionText,
                nativeIconUrl,
                mainImageUrl == null ? "" : mainImageUrl, 
                nativePrivacyUrl,
                privacyClickUrl == null ? "http://www.google.com" : privacyClickUrl,
                new Runnable() {
					
					@Override
					public void run() {
						// Repeats the fallback used for the displayed URL so the opened page
						// matches it. After opening, the expanded click tracking URLs are handed
						// to UrlPinger with a connectivity checker.
						final String adClickUrl = clickUrl == null ? "http://www.google.com" : clickUrl;
						Intent intent = new Intent(Intent.ACTION_VIEW);
		                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    intent.setData(Uri.parse(adClickUrl));
					    context.startActivity(intent);
					    
					    final TrackingUrls trackingUrls = new TrackingUrls(ad.getPropertyStates().getProperties());

						UrlPinger.pingWhenReady(
								new ConnectivityChecker(context),
								macroExpander.expandAll(trackingUrls.getClickUrls()));
					}
				},
				new Runnable(){
					@Override
					public void run() {
						final String privacyUrl = privacyClickUrl == null ? "http://www.google.com" : privacyClickUrl;

						Intent intent = new Intent(Intent.ACTION_VIEW);
		                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    intent.setData(Uri.parse(privacyUrl));
					    context.startActivity(intent);
					}
				},false);
		
		
		// Impression URLs are pinged unless IMPRESSIONS_ON_LOAD equals "true" ignoring case. A
		// null or any other value lets the ping run, and "TRUE" suppresses it just as "true" does.
		if (firstBuildFor(ad)) addImpressionTracker(new Runnable() {
			@Override
			public void run() {
				
				if(!"true".equalsIgnoreCase(ad.getPropertyStates().getProperty(
						"IMPRESSIONS_ON_LOAD")))
			         {
						final TrackingUrls trackingUrls = new TrackingUrls(ad.getPropertyStates().getProperties());

						UrlPinger.pingWhenReady(
								new ConnectivityChecker(context),
								macroExpander.expandAll(trackingUrls.getImpressionUrls()));
						
			         }
				
			}
		});
		return nativeAdAssets;
		}catch(Exception e){
			logger.error("ERROR", e);
			return null;
		}
	}
	
	/**
	 * Creates the list on first use; trackers accumulate across ads because none is ever removed.
	 */
	private void addImpressionTracker(Runnable impRunnable) {	
		try{
		if (impressionTrackers == null) {
			impressionTrackers  = new ArrayList<Runnable>();
		}
		
		impressionTrackers.add(impRunnable);
		}catch(Exception e){
			logger.error("ERROR", e);
		}
	}

	/**
	 * Returns true and records the ad the first time it sees a given object, and false on repeat
	 * calls with the same object. Only the latest ad is remembered, so the sequence A, B, A
	 * returns true three times.
	 */
	private boolean firstBuildFor(LoadedAd2 ad) {
		if (trackedAd == ad) {
			return false;
		}
		trackedAd = ad;
		return true;
	}

	/**
	 * Runs each registered tracker in order on the calling thread. An exception from one tracker
	 * skips the rest and is logged, and calling this twice runs every tracker twice.
	 */
	public void fireImpressions(){
		try{
		if (impressionTrackers != null) {
			for (Runnable runnable : impressionTrackers) {
				runnable.run();
			}
		}
		}catch(Exception e){
			logger.error("ERROR", e);
		}
	}
	
	/**
	 * Any exception, such as fields left null by a failed constructor, reads as not loaded.
	 */
	public boolean isAdLoaded(){
		try{
		return AdEngineImpl.getInstance(adEngine).isAdLoaded(adRequest);
		}catch(Exception e){
			logger.error("ERROR", e);
			return false;
		}
	}
	
	
	/**
	 * Bundles the presenter's view, freshly built assets and the current LoadedAd, which is null
	 * while nothing is loaded. Assets are rebuilt on every call, but firstBuildFor keeps the same
	 * ad's tracker from being added again.
	 */
	public AdViewHolder getAdView(){
		try{
		AdLoader3 ad = adRequest.ad;
		LoadedAd currentLoadedAd=null;
		if (ad != null && ad.getCurrentAd()!=null && ad.getCurrentAd() instanceof LoadedAd) {
		     currentLoadedAd = (LoadedAd) ad.getCurrentAd();
		}
		return new AdViewHolder(adRequest.getAdView(), buildAssets(), currentLoadedAd);
		}catch(Exception e){
			logger.error("ERROR", e);
			return null;
		}
	}


	/**
	 * Returns the holder's refreshed ad as an InMobi ad, or null for any other type. It also
	 * returns null when the holder or its LoadedAd is null, because the resulting
	 * NullPointerException is caught.
	 */
	public static InMobiRefreshedNativeAd isInMobiNative(
			AdViewHolder adView) {
		try{
		LoadedAd2 loadedAd = adView.getLoadedAd().getRefreshedAd();
		if (!(loadedAd instanceof InMobiRefreshedNativeAd)){
			return null;
		}
		return (InMobiRefreshedNativeAd) loadedAd;
		}catch(Exception e){
			logger.error("ERROR", e);
			return null;
		}
	}

	/**
	 * Same pattern as isInMobiNative, for AdMob banner ads.
	 */
	public static AdMobRefreshedBannerAd isAdMob(AdViewHolder adView) {
		try{
		LoadedAd2 loadedAd = adView.getLoadedAd().getRefreshedAd();
		if (!(loadedAd instanceof AdMobRefreshedBannerAd)){
			return null;
		}
		return (AdMobRefreshedBannerAd) loadedAd;
		}catch(Exception e){
			logger.error("ERROR", e);
			return null;
		}
	}
	
	/**
	 * Same pattern, for AppLovin native ads.
	 */
	public static AppLovinRefreshedNativeAd isAppLovin(AdViewHolder adView) {
		try{
		LoadedAd2 loadedAd = adView.getLoadedAd().getRefreshedAd();
		if (!(loadedAd instanceof AppLovinRefreshedNativeAd)){
			return null;
		}
		return (AppLovinRefreshedNativeAd) loadedAd;
		}catch(Exception e){
			logger.error("ERROR", e);
			return null;
		}
	}
	
	/**
	 * Same pattern, for MoPub native ads.
	 */
	public static MoPubRefreshedNativeAd isMoPubSDKNative(AdViewHolder adView) {
		try{
		LoadedAd2 loadedAd = adView.getLoadedAd().getRefreshedAd();
		if (!(loadedAd instanceof MoPubRefreshedNativeAd)){
			return null;
		}
		return (MoPubRefreshedNativeAd) loadedAd;
		}catch(Exception e){
			logger.error("ERROR", e);
			return null;
		}
	}
	
	/**
	 * Same pattern, for Flurry ads.
	 */
	public static FlurryRefreshedBannerAd isFlurrySDKNative(AdViewHolder adView) {
		try{
		LoadedAd2 loadedAd = adView.getLoadedAd().getRefreshedAd();
		if (!(loadedAd instanceof FlurryRefreshedBannerAd)){
			return null;
		}
		return (FlurryRefreshedBannerAd) loadedAd;
		}catch(Exception e){
			logger.error("ERROR", e);
			return null;
		}
	}

	/**
	 * Does nothing until the ad is loaded. rendered is set before presenting, so a later cancel
	 * skips the request even if presentIfLoaded throws. The ContextHolder used here carries no
	 * view binder.
	 */
	public void renderAd() {
		try{
		Stopwatch.startGlobal();
		if (isAdLoaded()){
			rendered=true;
			AdEngineImpl.getInstance(new ContextHolder(context, environment)).presentIfLoaded(adRequest);
		}
		}catch(Exception e){
			logger.error("ERROR", e);
		}
	}
	
	/**
	 * Like renderAd, but first replaces the presenter's view binder so the ad is shown in the
	 * layout given here instead of the one from construction.
	 */
	public void renderVerifiedPreloadedAd(BaseWelreNexNativeViewBinder nativeViewBinder){
		try{
		Stopwatch.startGlobal();
		if (isAdLoaded()){
			rendered=true;
			adRequest.setViewBinder(nativeViewBinder);
			AdEngineImpl.getInstance(new ContextHolder(context, environment)).presentIfLoaded(adRequest);
		}
		}catch(Exception e){
			logger.error("ERROR", e);
		}
	}
	

	/**
	 * A null activity is ignored, which keeps the previous activity and interstitial attachment.
	 */
	public void onAttached(Activity incoming) {
		try{
		if (incoming!=null){
			logger.debug("attaching");
			WelreNexInterstitialAd.attach(incoming);
			activity = incoming;
		}
		}catch(Exception e){
			logger.error("ERROR", e);
		}
	}

	/**
	 * Sends adDismissed through the wrapper even when no ad was shown, then detaches, drops the
	 * activity and cancels unless the ad was rendered.
	 */
	public void onDetached(){
		try{
		logger.debug("onDetached");
		if (listener!=null){ 
			listener.adDismissed();
		}
		WelreNexInterstitialAd.detach();
		activity = null;
		cancel();
		}catch(Exception e){
			logger.error("ERROR", e);
		}
	}
	
	/**
	 * Cancels only unrendered requests. Throwable is caught inside, so even an Error from the
	 * engine is logged instead of escaping.
	 */
	public void cancel() {
		try{
		if (!rendered){
			try{
			if (adRequest!=null){
				AdEngineImpl.getInstance(adEngine).cancel(adRequest);
			}
			}catch (Throwable t){
				logger.error("ERROR");
			}
		}
		}catch(Exception e){
			logger.error("ERROR", e);
		}
	}

	/**
	 * Forwards GDPR applicability and consent to the presenter; failures are logged, not thrown.
	 */
	public void setGDPRApplies(GDPR gdpr,GDPRConsent consent){
		try{
		adRequest.setGdpr(gdpr, consent);
		}catch(Exception e){
			logger.error("ERROR", e);
		}
	}
	
	/**
	 * Replaces the presenter's extra parameters; failures are logged, not thrown.
	 */
	public void setMetaData(Map<String, String> metaData){
		try{
		adRequest.setExtraParams(metaData);
		}catch(Exception e){
			logger.error("ERROR", e);
		}
	}

	public void enableTimingsAnalysis() {
		adRequest.markDestroyed();
	}
}
