/*
 * Builds ads from a semicolon-separated key=value string fetched from the data source. createAd
 * parses that string into a map and returns a NoAd when a device-type, validation, minimum-SDK or
 * app-id check fails; otherwise the AdSpec and mode flags pick one of three paths. Those paths are
 * a native load, a banner load, or an AdLoadController that is polled until it is ready. The
 * native and banner loads post the SDK request to the main looper, then block the calling thread
 * on an AdResultHolder until a listener sets a result. The static activity and the set of weak
 * controller references are shared by all loaders, so updateActivity can pause or resume every
 * live controller.
 */
package welrenex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.welrenex.android.configuration.AdSpec;
import com.welrenex.android.context.module.admob.AdMobRefreshedBannerAd;
import com.welrenex.android_lib.R;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdMobAdLoader implements AdFactory
{
	
	/**
	 * Used to inflate layouts, create views and fetch system services.
	 */
	final  Context context; 
	/**
	 * Supplies the tablet check that chooses sizes and ignore rules, and is handed to every
	 * ViewAdView.
	 */
	final  AdConfig3 deviceInfo;
		
	/**
	 * Shared by all loaders; set only by updateActivity and read by createAd to resume a new
	 * controller at once.
	 */
	private static Activity currentActivity;
	
	/**
	 * Inflated once with no parent; every app-install ad from this loader is bound into this same
	 * view by AppInstallAddViewTask.
	 */
	final NativeAppInstallAdView installAdView;
	/**
	 * Same single shared instance for content ads, reused by ContentAdAddViewTask and given click
	 * listeners in ContentAdListener.
	 */
	final NativeContentAdView contentAdView;
	
	private final DataSource configProvider;
		
	/**
	 * Weak references let controllers be collected; cleared entries are pruned in updateActivity.
	 * All access synchronizes on the set itself.
	 */
	public static Set<WeakReference<AdLoadController>> activeAds = new HashSet<WeakReference<AdLoadController>>();
	
	
	/**
	 * Both native layouts are inflated here, once per loader, rather than per ad.
	 */
	public AdMobAdLoader(Context context, AdConfig3 deviceInfo, DataSource dataSource)
	{
		this.configProvider = dataSource;
		this.context = context;
		this.deviceInfo = deviceInfo;
		
		installAdView = (NativeAppInstallAdView) ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.ad_app_install, null);
		
		contentAdView = (NativeContentAdView) ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.ad_content, null);
	}
	
	/**
	 * Written by each createAd call and read later by loadNativeAd and loadBannerAd, so the most
	 * recent parameters decide test-device registration.
	 */
	private boolean testMode;
	
	private final static Object lock = new Object();
	
	/**
	 * Locks the class monitor, then lock, then activeAds; createAd takes only activeAds, so the
	 * two never wait on each other in opposite order. A null activity pauses each live controller
	 * and a non-null one resumes each with it.
	 */
	public static synchronized void updateActivity(Activity a)
	{
		synchronized (lock) {
			currentActivity = a;
			
	
			synchronized (activeAds) {
				// Cleared references are gathered here and removed after the loop, because
				// removing from a HashSet while iterating it would throw
				// ConcurrentModificationException.
				Set<WeakReference<AdLoadController>> remove = new HashSet<WeakReference<AdLoadController>>();
				
				for (WeakReference<AdLoadController> controller : activeAds) {
					AdLoadController toCall = controller.get();
					
					if (toCall == null) {
						remove.add(controller);
						continue;
					}
					
					// toCall is never null here, so the branch depends only on whether a is null.
					if (a == null || toCall == null) {
						log.info("YuMe activity null");
						if (toCall != null) {
							toCall.pause();
						}
					} else {
						toCall.resume(a);
					}
					
				}
				
				activeAds.removeAll(remove);
			}
			
		}
	}
	
	/**
	 * Example: "ADMOB_APP_ID=abc;TEST_MODE=true" gives {ADMOB_APP_ID=abc, TEST_MODE=true}. Pieces
	 * without '=' are skipped, a repeated key keeps its last value, and "a=b=c" stores a→b because
	 * only the first two split parts are used.
	 */
	private static Map<String, String> parseParams(String params)
	{
		log.debug("parsing params " + params);
		
	    Map<String, String> ret = new HashMap<String, String>();
	    List<String> list = Arrays.asList(params.split(";"));
	    for (String str: list) {
	      if (str.contains("=")) {
	        String[] pairs = str.split("=");
	        ret.put(pairs[0], pairs[1]);
	        log.info("key = " + pairs[0]);
	        log.info("value = " + pairs[1]);
	      }
	    }
	    return ret;
	}
	final static Logger log = LoggerFactory.getLogger(AdMobAdLoader.class);

	/**
	 * The ad unit's key string carries all parameters; any Throwable on the way is logged and
	 * turned into a NoAd.
	 */
	@Override
	public Ad createAd(AdSpec spec, Map<String, String> manifestValues)
	{
		try
		{
			AdUnit key = configProvider.fetchResponse().getResult();
			
			Map<String, String> pm = parseParams(key.getKey());
			
			// Only an exact lowercase "true" triggers these ignore rules, unlike TEST_MODE, which
			// is compared case-insensitively.
			if ("true".equals(pm.get("IGNORE_ON_PHONE")) && !deviceInfo.isTablet())
			{
				return new NoAd() {};
			}
			
			if ("true".equals(pm.get("IGNORE_ON_TABLET")) && deviceInfo.isTablet())
			{
				return new NoAd() {};
			}
			
			if (!ParamsValidator.validate(pm))
			{
				return new NoAd() {};
			}
			
			final String APP_ID = pm.get("ADMOB_APP_ID");
			
			if (!initialized) {
				initialized = true;
			}
			
			testMode = pm.get("TEST_MODE") != null && pm.get("TEST_MODE").equalsIgnoreCase("true");
			
			// Minimum SDK level, default 15. Example: "21" on an SDK 19 device returns NoAd below;
			// a non-numeric value throws and is caught as NoAd.
			String testString = pm.get("SKIP_VERSIONS_LESS_THAN");
			if (testString == null) {
				testString = "15";
			}
			
			// Boolean.parseBoolean treats anything other than a case-insensitive "true" as false,
			// so a missing or misspelled flag means off.
			boolean bannerMode = false;
			String banner = pm.get("BANNER_MODE");
			if (banner != null) {
				bannerMode = Boolean.parseBoolean(banner);
			}
			
			boolean nativeMode = false;
			
			String nativemode = pm.get("NATIVE_MODE");
			if(nativemode != null)
			{
				nativeMode = Boolean.parseBoolean(nativemode); 
			}
			
			
			if (Build.VERSION.SDK_INT < Integer.parseInt(testString)) {
				return new NoAd() {};
			}
			
			if (APP_ID == null) {
				log.info("no APP_ID " + APP_ID);
				return new NoAd() {};
			}

			// Any spec not listed here falls out of the switch to the NoAd at the end.
			switch (spec)
			{
				case STATIC_INTERSTITIAL:
				case VIDEO:
				case VIDEO_TABLET:
				{
					// Native mode wins over banner mode when both flags are true.
					if(nativeMode)
					{
						String x = pm.get("AD_WIDTH");
						String y = pm.get("AD_HEIGHT");
						
						boolean innerTest = pm.get("IGNORE_LAYOUT") != null;
						boolean ignoreLayout = false;
						
						if(innerTest)
						{
							ignoreLayout = Boolean.parseBoolean(pm.get("IGNORE_LAYOUT"));						
						}
						
						// Defaults of 320x480 apply to each dimension on its own; for example,
						// AD_WIDTH=300 with no AD_HEIGHT gives 300x480.
						int width = 320;
						int height = 480;
						
						if (x == null) {
							width = 320;
							
						} else {
							width = Integer.parseInt(x);
						}
						
						if (y == null) {
							height = 480;
							
						} else {
							height = Integer.parseInt(y);
						}						
						
						return loadNativeAd(pm, new AdSize(width, height), ignoreLayout);
					}
					// In banner mode, full-screen specs always request 320x480 and ignore AD_WIDTH
					// and AD_HEIGHT.
					if(bannerMode)
					{
						AdSize size = new AdSize(320, 480) ;
						Ad ret = loadBannerAd(pm, size, APP_ID);
						return ret;					
					}			
			
					// The controller is registered before loading so that an updateActivity call
					// during the load can already reach it.
					AdLoadController controller = new AdLoadController(context, APP_ID, testMode, pm);
					
					synchronized (activeAds) {
						activeAds.add(new WeakReference<AdLoadController>(controller));
					}
					
					controller.clear();
					controller.load();
					
					// Without this, a controller created after the last updateActivity would wait
					// for the next activity change.
					if (currentActivity != null) {
						controller.resume(currentActivity);
					}
					
					Stopwatch2 s = new Stopwatch2();
					s.start();
					
					// Poll until the controller has either failed or has an ad ready
					while (true) {
						if (controller != null) {
							if (controller.hasFailedToLoad()) {
								return new NoAd() {};
							}
							
							if (controller.isAdAvailable()) {
								
								// An empty frame is the ad's view; the actual display goes through
								// the show callback, which calls controller.showAd with the given
								// activity.
								final FrameLayout layer = new FrameLayout(context);
								
								Callback2<Void, PlacementType> onStart = new  Callback2<Void, PlacementType>() {

									@Override
									public Void call(PlacementType arg) {
										
										log.info("starting " + arg);
										
										return null;
									}
								};
								
								// The parameter map is copied so the loaded ad cannot change the
								// caller's map. The show callback re-checks availability because
								// the ad may have been used or expired since loading.
								AdMobLoadedAd ret = new AdMobLoadedAd(System.currentTimeMillis(), onStart, new ViewAdView(deviceInfo, layer), new HashMap<>(pm), new AdEventListener2() {
									
									@Override
									public void onShown() {
										
									}
									
									@Override
									public void onClosed() {
										
									}
								}, new Callback2<Void, Activity>() {
									
									@Override
									public Void call(Activity activity) {
										
										if (controller != null && controller.isAdAvailable()) {
											
											controller.showAd(activity);
										}
									
										return null;
									}
								}, controller);
								
								
								return ret;
							}
						}
						
						// Checks every 10 ms with no upper time limit; only a failure, a ready ad
						// or an interrupt ends the loop.
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							return new NoAd() {};
						}
					}
				}
				case STATIC_MED_RECT:

					AdSize size = AdSize.MEDIUM_RECTANGLE;

					Ad ret = loadBannerAd(pm, size, APP_ID);

					return ret;

				case STATIC_BANNER:
					
					AdSize size_reg = null;
					// Tablets get a leaderboard and phones get a standard banner.
					if (deviceInfo.isTablet()) {
						size_reg = AdSize.LEADERBOARD;
					} else {
						size_reg = AdSize.BANNER;
					}
					
					return loadBannerAd(pm, size_reg, APP_ID);
			}
		}
		catch (Throwable e)
		{
			log.error("failed to load admob ad " + e.getLocalizedMessage());
			log.error("ERROR: " + e.getMessage(), e);
			
			return new NoAd() {};
		}
		
		return new NoAd() {};
	}
	
	/**
	 * Registers each asset view on the ad view, fills text and images, and picks video or still
	 * image; setNativeAd comes last so the SDK sees every asset view already registered. Runs on
	 * the main looper through AppInstallAddViewTask.
	 */
	void bindAppInstallAd(NativeAppInstallAd ad, NativeAppInstallAdView adView) {
		
		VideoController vc = ad.getVideoController();
		
		vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
			@Override
			public void onVideoEnd() {
				
				log.info("Video status: Video playback has ended.");
				super.onVideoEnd();
			}
		});
		
		adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
		adView.setBodyView(adView.findViewById(R.id.appinstall_body));
		adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
		adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
		adView.setPriceView(adView.findViewById(R.id.appinstall_price));
		adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
		adView.setStoreView(adView.findViewById(R.id.appinstall_store));
		
		((TextView) adView.getHeadlineView()).setText(ad.getHeadline());
		((TextView) adView.getBodyView()).setText(ad.getBody());
		((Button) adView.getCallToActionView()).setText(ad.getCallToAction());
		((ImageView) adView.getIconView()).setImageDrawable(ad.getIcon().getDrawable());
		
		MediaView mediaView = (MediaView) adView.findViewById(R.id.appinstall_media);
		ImageView mainImageView = (ImageView) adView.findViewById(R.id.appinstall_image);
		
		if (vc.hasVideoContent()) {
			adView.setMediaView(mediaView);
			mainImageView.setVisibility(View.GONE);
			
			// Sets the device's music stream volume to zero, so video ads start silent.
			AudioManager aM = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			
			aM.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			
			log.info("Video status: Ad contains a %.2f:1 video asset.", vc.getAspectRatio());
			
		} else {
			// With no video, the first entry of getImages() fills the main image and the MediaView
			// is hidden.
			adView.setImageView(mainImageView);
			mediaView.setVisibility(View.GONE);

			mainImageView.setImageDrawable(
					ad.getImages().get(0).getDrawable());
			
			log.info("Video status: Ad does not contain a video asset.");
		}
		
		// INVISIBLE rather than GONE keeps the layout space of missing price, store and rating
		// fields, so the layout does not shift.
		if (ad.getPrice() == null) {
			adView.getPriceView().setVisibility(View.INVISIBLE);
			
		} else {
			adView.getPriceView().setVisibility(View.VISIBLE);
			((TextView) adView.getPriceView()).setText(ad.getPrice());
		}
		
		if (ad.getStore() == null) {
			adView.getStoreView().setVisibility(View.INVISIBLE);
			
		} else {
			adView.getStoreView().setVisibility(View.VISIBLE);
			((TextView) adView.getStoreView()).setText(ad.getStore());
		}
		
		if (ad.getStarRating() == null) {
			adView.getStarRatingView().setVisibility(View.INVISIBLE);
			
		} else {
			((RatingBar) adView.getStarRatingView()).setRating(ad.getStarRating().floatValue());
			adView.getStarRatingView().setVisibility(View.VISIBLE);
		}
		
		adView.setNativeAd(ad);
	}
	
	/**
	 * Same binding order as the app-install case; the main image is set only when the list is
	 * non-empty, and a missing logo is hidden.
	 */
	void bindContentAd(NativeContentAd ad, NativeContentAdView adView) {
		adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
		adView.setImageView(adView.findViewById(R.id.contentad_image));
		adView.setBodyView(adView.findViewById(R.id.contentad_body));
		adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));
		adView.setLogoView(adView.findViewById(R.id.contentad_logo));
		adView.setAdvertiserView(adView.findViewById(R.id.contentad_advertiser));
		
		((TextView) adView.getHeadlineView()).setText(ad.getHeadline());
		((TextView) adView.getBodyView()).setText(ad.getBody());
		((TextView) adView.getCallToActionView()).setText(ad.getCallToAction());
		((TextView) adView.getAdvertiserView()).setText(ad.getAdvertiser());
		
		List<NativeAd.Image> images = ad.getImages();
				
		if (images.size() > 0) {
			((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
		}
		
		NativeAd.Image logoImage = ad.getLogo();
		
		if (logoImage == null) {
			adView.getLogoView().setVisibility(View.INVISIBLE);
		} else {
			((ImageView) adView.getLogoView()).setImageDrawable(logoImage.getDrawable());
			adView.getLogoView().setVisibility(View.VISIBLE);
		}
		
		adView.setNativeAd(ad);
	}
	
	/**
	 * Must run off the main thread: the load is posted to the main looper while this thread waits
	 * for a listener. Whichever of the app-install, content or failure listeners answers first
	 * sets adResult; the size argument is not part of the request.
	 */
	private Ad loadNativeAd(final Map<String, String> params, final AdSize size, final boolean ignoreLayout)
	{
		// The override wakes the waiter below as soon as any listener sets a value, instead of
		// leaving it to the 20 ms timeout.
		final AdResultHolder adResult = new AdResultHolder<Ad>(){
			
			@Override
			public synchronized void set(Ad param)
			{
				try{
					super.set(param);
				}finally{
					
					notifyAll();
					
				}
				
			}
			
		};
		
		String APP_ID = params.get("ADMOB_APP_ID");
		// Set to true when the wait is abandoned after an interrupt.
		final AdResultHolder cancelled = new AdResultHolder<Void>();
		cancelled.setFlag(false);
		
		// One request may return either an app-install or a content ad; portrait image orientation
		// is requested for both.
		AdLoader builder1 = new AdLoader.Builder(context, APP_ID).forAppInstallAd(new AdMobNativeLoadListener(this, params, adResult, ignoreLayout))
			    .forContentAd(new ContentAdListener(this, ignoreLayout, params, adResult))
			    .withAdListener(new AdListener() {
			    	
			    	@Override
					public void onAdFailedToLoad(int i)
					{
						log.info("native ad failed to load " + i);
						adResult.set(new NoAd(){});
					}
			    	
			    	
			    }).withNativeAdOptions(new NativeAdOptions.Builder().setImageOrientation(NativeAdOptions.ORIENTATION_PORTRAIT)
			    		.build()).build();
		
		AdRequest.Builder arbuilder = new AdRequest.Builder();

		// The same targeting steps run for banner requests; each one reads its own keys from
		// params and does nothing when they are absent, except family targeting, which always sets
		// a value.
		addBirthdayTargeting(arbuilder, params);
		addGenderTargeting(arbuilder, params);
		addFamilyTargeting(arbuilder, params);
		addLocationTargeting(context, arbuilder, params);
		
		// The test-device id is the uppercase MD5 hex of ANDROID_ID, which is what registers this
		// device as a test device.
		if (testMode) {
			
			String android_id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID); 

			String deviceId = md5Hex(android_id).toUpperCase();
			
			arbuilder.addTestDevice(deviceId);
		}
		
		final AdRequest ar = arbuilder.build();
		final AdLoader builder = builder1;
		
		SafeHandler sH = new SafeHandler(Looper.getMainLooper());
		
		sH.post(new Runnable() {
			
			@Override
			public void run() {
				builder.loadAd(ar);
			}
		});
		
		
				// Wait until one of the listeners delivers a result
				synchronized (adResult)
				{
					// Re-checks at least every 20 ms, and earlier when notifyAll fires from set.
					while(adResult.get() == null)
					{
						boolean interruped = false;
						

						try{
							adResult.wait(20);
						}
						catch(InterruptedException e)
						{
							interruped = true; 
						}
						
						if(interruped)
						{
							cancelled.setFlag(true);
							
							log.error("Interrupted during refresh");
							return new NoAd()
							{};
							
						}
						
					}					
				}
		
		Ad ret = (Ad) adResult.get();
		
		log.info("returning ad unit " + ret);
		
		return (Ad) adResult.get();
		
	}
	

	/**
	 * Loads a banner of the given size with APP_ID as the ad unit. On success it returns an
	 * AdMobRefreshedBannerAd wrapping the AdView; on failure or interrupt it returns a NoAd. Same
	 * threading rule as loadNativeAd.
	 */
	private Ad loadBannerAd(final Map<String, String> params, AdSize size, String APP_ID)
	{
		final AdResultHolder<Ad> adResult = new AdResultHolder<Ad>()
		{

			@Override
			public synchronized void set(Ad param)
			{
				try
				{
					super.set(param);
				}
				finally
				{
					notifyAll();
				}
			}
			
		};
		
		// On interrupt, any CompleteCallback held here is told to complete before returning.
		final AdResultHolder callbackHolder = new AdResultHolder<>();
		final AdResultHolder cancelled = new AdResultHolder<Void>();
		cancelled.setFlag(false);
		
		final AdView adView = new AdView(context);
		// Copied so the AD_CLICKED flag written on click lives only in this ad's state.
		final PropertyStates states = new PropertyStates(new HashMap<>(params));
		
		adView.setAdListener(new AdListener()
		{
			@Override
			public void onAdClicked() {
			
				super.onAdClicked();
				
				states.setProperty("AD_CLICKED", "true");
				
			}
			
			@Override 
			public void onAdClosed() {
				super.onAdClosed();
			}
			
			@Override
			public void onAdFailedToLoad(int i)
			{
				super.onAdFailedToLoad(i);
				
				log.info("banner to load " + i);
				
				adResult.set(new NoAd() {});
			}
			
			@Override
			public void onAdLeftApplication()
			{
				
				super.onAdLeftApplication();
			}
			@Override
			public void onAdOpened()
			{
				
				super.onAdOpened();
			}
			
			@Override
			public void onAdLoaded()
			{
				
				super.onAdLoaded();

				// Placement start only logs; the AdView already holds the loaded banner.
				Callback2<Void, PlacementType> callback = new Callback2<Void, PlacementType>() {

					@Override
					public Void call(PlacementType arg) {
						
						log.info("onStart");
						
						return null;
					}
				};
				
				long recentRefresh = System.currentTimeMillis();

				AdMobRefreshedBannerAd ad = new AdMobRefreshedBannerAd(recentRefresh, callback, new ViewAdView(deviceInfo, adView), states, new AdEventListener2() {
					
					@Override
					public void onShown() {
					
						
						
					}
					
					@Override
					public void onClosed() {
						
						// The AdView is destroyed when the ad closes, so a closed banner cannot be
						// shown again.
						adView.destroy();						
					}
				}, null);
				
				// Wakes the waiting thread through the overridden set.
				adResult.set(ad);
				
				
			}
		});
		
		
		
		AdRequest.Builder arbuilder = new AdRequest.Builder();

		addBirthdayTargeting(arbuilder, params);
		addGenderTargeting(arbuilder, params);
		addFamilyTargeting(arbuilder, params);
		addLocationTargeting(context, arbuilder, params);

		if (testMode)
		{
			
			String android_id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID); 

			String deviceId = md5Hex(android_id).toUpperCase();
			
			arbuilder.addTestDevice(deviceId);
		}
		
		final AdRequest ar = arbuilder.build();
		
		
		// The ADMOB_APP_ID value is used as the ad unit id.
		adView.setAdUnitId(APP_ID);
		adView.setAdSize(size);
		
		SafeHandler sH = new SafeHandler(Looper.getMainLooper());
		
		sH.post(new Runnable() {
			
			@Override
			public void run() {
				adView.loadAd(ar);
				
			}
		});
		
		
		Stopwatch2 s = new Stopwatch2();
		s.start();
		
		// Wait until the banner listener delivers a result
		synchronized (adResult)
		{
			while(adResult.get() == null)
			{
				boolean interruped = false;
				
				try{
					adResult.wait(20);
				}
				catch(InterruptedException e)
				{
					interruped = true; 
				}
				// On interrupt, the flag is set and NoAd is returned at once; a late listener
				// callback can still set adResult, but nothing reads it afterwards.
				if(interruped)
				{
					cancelled.setFlag(true);
					
					CompleteCallback hold = (CompleteCallback) callbackHolder.get();
					
					if (hold != null) {
						hold.onComplete();
					}
					
					log.error("Interrupted during refresh");
					return new NoAd(){};
				}
			}
		}
		
		Ad toRet =  adResult.get();
		
		log.info("returning ad unit " + toRet);
		
		return (Ad) adResult.get();
		
			
	}

	private static boolean initialized;
	
	/**
	 * Uses the last known GPS fix only when fine or coarse location is granted; that fix may be
	 * null. Any error is logged and the request is still built.
	 */
	static void addLocationTargeting(Context c, AdRequest.Builder builder, Map<String, String> params)
	{
		try
		{
			String provider = LocationManager.GPS_PROVIDER;
			
			LocationManager locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
			
			if (ActivityCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				
				builder.setLocation(loc);
			}
		}
		catch (Throwable e)
		{
			
			log.error("ERROR from getLocation(): ", e);
		}
	}

	/**
	 * Always sets the flag, so an absent key explicitly sends false.
	 */
	static void addFamilyTargeting(
		AdRequest.Builder builder, Map<String, String> params) {
		
		boolean isChild = false;
		
		if(params.containsKey("USER_DATA_FOR_FAMILIES"))
		{
			isChild = Boolean.parseBoolean(params.get("USER_DATA_FOR_FAMILIES"));
		}
		
		builder.setIsDesignedForFamilies(isChild);
	}

	/**
	 * "m" or "f", in any case, sets the gender; any other value leaves it unset.
	 */
	static void addGenderTargeting(
		AdRequest.Builder builder, Map<String, String> params)
	{
		if (params.containsKey("USER_DATA_GENDER"))
		{
			if (params.get("USER_DATA_GENDER").equalsIgnoreCase("m")) 
			{
				builder.setGender(AdRequest.GENDER_MALE);
				
			} 
			else if (params.get("USER_DATA_GENDER").equalsIgnoreCase("f"))
			{
				builder.setGender(AdRequest.GENDER_FEMALE);
			}
		}
	}
	
	/**
	 * Returns 32 lowercase hex digits of the MD5 of the string's default-charset bytes, or "" if
	 * MD5 is unavailable. The 0xFF mask avoids sign extension: byte -1 becomes "ff", and byte 10
	 * becomes "a", padded to "0a".
	 */
	public final static String md5Hex(String normal)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(normal.getBytes());

			byte[] hash = md.digest();

			StringBuffer sb = new StringBuffer(); for (int i = 0; i < hash.length; i++)
			{
				String hex = Integer.toHexString(0xFF & hash[i]);

				while (hex.length() < 2) {
					hex = "0" + hex;
				}

				sb.append(hex);
			}
			String md5 = sb.toString(); 

			return md5;

		}
		catch (NoSuchAlgorithmException e)
		{
			return "";
		}
	}
	
	/**
	 * USER_DATA_BIRTH_DATE takes priority over USER_DATA_AGE. A date such as "05/3/1990" parses as
	 * 5 March 1990. An age of 30 sets the birthday to today's day and month, 30 years back. Parse
	 * errors are logged and the birthday is left unset.
	 */
	public static void addBirthdayTargeting(
		AdRequest.Builder builder, Map<String, String> params) {

		if (params.containsKey("USER_DATA_BIRTH_DATE")) {
			SimpleDateFormat formatter = new SimpleDateFormat("dd/M/yyyy");
			try {
				Date startDate = (Date) formatter
						.parse(params.get("USER_DATA_BIRTH_DATE"));

				builder.setBirthday(startDate);

			} catch (ParseException e) {

				log.error("ERROR", e);
			}
		} else if (params.containsKey("USER_DATA_AGE")) {
			try {
				int age = Integer.parseInt(params.get("USER_DATA_AGE"));
			
				Calendar now = Calendar.getInstance();
				
				now.set(Calendar.YEAR, now.get(Calendar.YEAR) - age);
				
				builder.setBirthday(now.getTime());

			} catch (Throwable e) {

				log.error("ERROR", e);
			}
		}
	}
}
