/*
 * Builds ads from a semicolon-separated key=value configuration string fetched from the DataSource
 * on every createAd call. Static state shared by all instances is the current activity and a set
 * of weak references to live SessionAdManagers, which setActivity keeps in step with that
 * activity. createAd filters by device type, validity, activity and SDK level. It then routes on
 * the spec and the NATIVE_MODE and BANNER_MODE flags, either to a Flurry native loader that posts
 * its fetch to the main looper and blocks until the listener reports, or to a SessionAdManager
 * polled every 10 ms.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeListener;
import com.flurry.android.ads.FlurryAdTargeting;
import com.welrenex.android.configuration.AdSpec;
import com.welrenex.android.context.module.flurry.FlurryRefreshedBannerAd;
import com.welrenex.android_lib.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class ZplayAdProvider implements AdFactory {
	
	private static final Logger logger = LoggerFactory.getLogger(ZplayAdProvider.class);
	
	/**
	 * Weak references let managers be garbage-collected once nothing else holds them; cleared
	 * entries are pruned only in setActivity. Reads and writes synchronize on the set itself.
	 */
	public static Set<WeakReference<SessionAdManager>> liveAds = new HashSet<WeakReference<SessionAdManager>>();

	private final Context context;
	private final AdConfig3 deviceProfile;
	private final DataSource configProvider;
	/**
	 * Written by setActivity and read by createAd under activityLock; when it is null, createAd
	 * and each loader return NoAd.
	 */
	private static Activity currentActivity;
	/**
	 * Set to true on the UI thread inside initFlurry before the agent is built, so a build that
	 * throws is not retried.
	 */
	private static boolean flurryInitialized = false;
	private static final Object activityLock = new Object();
	
	private final ExecutorService executor;
	
	public ZplayAdProvider(Context context, AdConfig3 deviceProfile, DataSource provider, 
			ExecutorService executor) {
		this.configProvider = provider;
		this.context = context;
		this.deviceProfile = deviceProfile;
		this.executor = executor;
	}
	
	/**
	 * Records the activity and pushes it to every live manager: a non-null activity goes to
	 * setActivity, null goes to clearActivity. Locks are taken in the order class monitor,
	 * activityLock, liveAds.
	 */
	public static synchronized void setActivity(final Activity activity) {
		synchronized (activityLock) {
			currentActivity = activity;
			synchronized (liveAds) {
				// Dead references are gathered here and removed after the loop, because removing
				// from the HashSet while iterating it would throw ConcurrentModificationException.
				Set<WeakReference<SessionAdManager>> antiPatterPlease = new HashSet<WeakReference<SessionAdManager>>();
				for (WeakReference<SessionAdManager> ad : liveAds) {
					SessionAdManager rler = ad.get();
					if (rler == null) {
						antiPatterPlease.add(ad);
					} else if (activity != null) {
						if (rler != null) {
							rler.setActivity(activity);
						}
					} else {
						logger.debug("YuMe activity null");
						if (rler != null) {
							rler.clearActivity();
						}
					}
				}

				liveAds.removeAll(antiPatterPlease);
			}
		}
	}
	
	/**
	 * Splits on ';' and keeps only pieces containing '='; the value is the text between the first
	 * and second '='. For "A=1;B;C=x=y" the result maps A to 1 and C to x, and B is dropped. A
	 * later duplicate key overwrites an earlier one. A piece such as "k=" splits to a single
	 * element, so split[1] throws, and createAd turns that into a NoAd.
	 */
	private static Map<String, String> parseParams(String params) {
		logger.info("parsing params " + params);
		Map<String, String> params2 = new HashMap<String, String>();
		for (String keyVal : params.split(";")) {
			if (keyVal.contains("=")) {
				String[] split = keyVal.split("=");
				String key = split[0];
				String value = split[1];
				params2.put(key, value);
				logger.debug("key = " + key);
				logger.debug("value = " + value);
			}
		}
		return params2;
	}

	@Override
	public Ad createAd(AdSpec spec, Map<String,String> properties) {

		try {
			// The configuration is fetched again on every call; the unit's key carries the
			// parameter string.
			AdUnit unit = configProvider.fetchResponse().getValue();
			final Map<String, String> params = parseParams(unit.getKey());

			// These flags match only the exact lowercase string "true", unlike the mode flags
			// below, which use Boolean.parseBoolean and so also accept "TRUE".
			if ("true".equals(params.get("IGNORE_ON_PHONE")) && !deviceProfile.isTablet()) {
				return new NoAd() {};
			}
			if ("true".equals(params.get("IGNORE_ON_TABLET")) && deviceProfile.isTablet()) {
				return new NoAd() {};
			}
			

			if (!ParamsValidator.isValid(params)) {
				return new NoAd() {};
			}

			
		
			
			String apiKey = params.get("FLURRY_API_KEY");
			String adUnitId = params.get("FLURRY_ADSPACE_ID");
			logger.debug("FLURRY_API_KEY = " + apiKey);
			logger.debug("FLURRY_AD_UNIT_ID = " + adUnitId);
			
			
			
			logger.debug("myActivity = " + currentActivity);
			Activity myActivity = null;
			
			// Snapshot taken under the lock, so a concurrent setActivity cannot change the
			// activity between the null check and its use below.
			synchronized (activityLock) {
				myActivity = currentActivity;
			}
			
			
			
			if (myActivity == null) {
				logger.error("no activity set for ZPLAY");
				return new NoAd() {};
			}
			
			// Runs before the SDK check, so even a request later rejected for its SDK level starts
			// Flurry, and the first call blocks for two seconds.
			initFlurry(myActivity, apiKey);
			
			String lowestSdkVersion = params.get("SKIP_VERSIONS_LESS_THAN");
			// The default minimum API level is 16; with it, a device on level 15 gets NoAd. A
			// non-numeric value makes parseInt throw, which the outer catch turns into NoAd.
			if (lowestSdkVersion == null) {
				lowestSdkVersion = "16";
			}
			if (Build.VERSION.SDK_INT < Integer.parseInt(lowestSdkVersion)) {
				return new NoAd() {};
			}

			boolean nativeMode = false;
			String nativeModeValue = params.get("NATIVE_MODE");
			if (nativeModeValue != null) {
				nativeMode = Boolean.parseBoolean(nativeModeValue);
			}
			
			boolean bannerMode = false;
			String bannerModeValue = params.get("BANNER_MODE");
			if (bannerModeValue != null) {
				bannerMode = Boolean.parseBoolean(bannerModeValue);		
			}

			// STATIC_BANNER goes to loadBannerAd when both flags are true and to loadNativeAd when
			// only NATIVE_MODE is. Medium rect and video specs do the same with loadMediumRectAd.
			// STATIC_INTERSTITIAL uses loadNativeAd in native mode and a SessionAdManager
			// otherwise. Without NATIVE_MODE the non-interstitial specs get NoAd, as does every
			// other spec.
			switch(spec) {
				case STATIC_BANNER:
					if (nativeMode) {
						if(bannerMode) {
							return loadBannerAd(params);
						} else {
							return loadNativeAd(params);
						}
					}
					else {
						return new NoAd(){};
					}
				case STATIC_MED_RECT:
				case VIDEO:
				case VIDEO_TABLET:
					if (nativeMode) {					
						if(bannerMode) {
							return loadMediumRectAd(params);
						} else {
							return loadNativeAd(params);
						}
					}
					else {
						return new NoAd(){};
					}					
				case STATIC_INTERSTITIAL:
					if (nativeMode) {
						return loadNativeAd(params);
					}

					logger.debug("MoPub refresh sessionizer == null");
					logger.debug("activity = " + myActivity);

					// The manager is registered weakly in liveAds so later setActivity calls reach
					// it, then given the current activity, and its session is cleared before being
					// started.
					final SessionAdManager sessionizer = new SessionAdManager(deviceProfile, context, apiKey, adUnitId,  params, spec, executor);
				          	 
			        synchronized (liveAds) {
			                liveAds.add(new WeakReference<SessionAdManager>(sessionizer));
			        }

					if (myActivity != null) {
						logger.debug("MoPub refresh  activity != null");
						sessionizer.setActivity(myActivity);
					}
					sessionizer.clearSession();
					sessionizer.startSession();
					final Stopwatch2 timer = new Stopwatch2();
					timer.start();
					// Poll until the session either fails or has an ad available
					while (true) {
						logger.debug("MoPub  refresh while (true)");
						if (sessionizer == null) {
							break;
						}
						logger.debug("MoPub  refresh sessionizer != null");
						// An isAdReady result of true ends polling and falls through to the NoAd
						// after the loop; if isReady turns true first, the ad is built and
						// returned. Besides an exception, an interrupt during the sleep is the
						// only other way out.
						if (sessionizer.isAdReady()) {
							logger.debug("MoPub  refresh sessionizer.failedLoad()");
							break;
						}
						logger.debug("MoPub  refresh before sessionizer.isAdAvailable()");
						if (sessionizer.isReady()) {
							logger.debug("MoPub  refresh after sessionizer.isAdAvailable()");
							// isAdReady is checked again because it may have changed since the
							// first check, and this happens before any view is built.
							if (sessionizer.isAdReady()) {
								logger.debug("MoPub refresh  sessionizer.failedLoad()");
								break;
							}						
							// The SessionAd wraps this empty FrameLayout. Its impression callback
							// only logs, its onClosed releases the session and its activity
							// callback shows the session on the given activity, the last two only
							// while isReady holds.
							final FrameLayout layout = new FrameLayout(context);
							logger.debug("MoPub  refresh new FrameLayout(context)");
							final SessionAd unit1 = new SessionAd(System.currentTimeMillis(), new Callback2<Void, PlacementType>() {
								public Void call(PlacementType newEvent) {
									logger.debug("starting " + newEvent);
									return null;
								}
							}, new ViewAdView(deviceProfile, layout), 
									new HashMap<String, String>(params), new AdEventListener2() {
								
								@Override
								public void onShown() {

								}
								
								@Override
								public void onClosed() {
									if (sessionizer != null && sessionizer.isReady()) {							
										logger.debug("MoPub  refresh sessionizer.isAdAvailable()");
										sessionizer.releaseSession();							
									}
								}
							}, new Callback2<Void, Activity>() {

								@Override
								public Void call(Activity t) {
									logger.debug("MoPub  refresh callback b4 adavail");
									if (sessionizer != null && sessionizer.isReady()) {							
										logger.debug("MoPub  refresh sessionizer.isAdAvailable()");
										sessionizer.showSession(t);							
									}									
									return null;
								}
								
							},sessionizer.getSession());
							return unit1;
						}
						// Sleeping 10 ms between checks keeps the poll from spinning; an interrupt
						// ends it with NoAd.
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							return new NoAd() {};
						}
					}
					return new NoAd() {};
				default:
					return new NoAd() {};
			}
		} catch (Throwable t) {
			// Any Throwable, including parse and configuration errors above, is logged and ends in
			// the NoAd below.
			logger.error("failed to load Zplay ad " + t.getLocalizedMessage());
			logger.error("ERROR: " +t.getMessage(), t);
		}
		return new NoAd() {};
	}
	
	/**
	 * Posts a FlurryAdNative fetch to the main looper and blocks the calling thread until the
	 * listener stores a FlurryRefreshedBannerAd or a NoAd, then returns it. Because the caller
	 * waits on a runnable posted to the main looper, it must not run on the main thread, or the
	 * fetch never starts.
	 */
	private Ad loadNativeAd(final Map<String, String> params) {

		// set is synchronized on the holder and calls notifyAll in a finally block, so the waiting
		// thread wakes as soon as a result arrives instead of at its next 10 ms timeout.
		@SuppressWarnings("serial")
		final AdResultHolder<Ad> result = new AdResultHolder<Ad>() {
			@Override
			public synchronized void set(Ad nResult) {
				try {
					super.set(nResult);
				} finally {
					notifyAll();
				}
			}
		};
		
		final String apiKey = params.get("FLURRY_API_KEY");
		final String adUnitId = params.get("FLURRY_ADSPACE_ID");
		final boolean testMode = Boolean.parseBoolean(params.get("TEST_MODE"));
		
		final AdResultHolder<CompleteCallback> callbackHolder = new AdResultHolder<CompleteCallback>();

		final AdResultHolder<Boolean> finished = new AdResultHolder<Boolean>();
		finished.set(false);

		

		// A null activity returns NoAd before anything is posted.
		final Activity activity = currentActivity;
		if (activity == null) {
			return new NoAd() {};
		}

		final SafeHandler handler = new SafeHandler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				// Created and fetched on the main looper thread; each listener callback runs there
				// and reports through result.
				FlurryAdNative ad = new FlurryAdNative(activity, adUnitId);
				if (testMode) {
					FlurryAdTargeting adTargeting = new FlurryAdTargeting();
					adTargeting.setEnableTestAds(true);
					ad.setTargeting(adTargeting);					
				}
				// Shared by the listener's onClicked and the returned ad, so a click shows up as
				// AD_CLICKED=true in the ad's property states.
				final PropertyStates propertyStates = new PropertyStates(new HashMap<String, String>(params));
				ad.setListener(new FlurryAdNativeListener() {
					
					@Override
					public void onShowFullscreen(FlurryAdNative arg0) {
						
						
					}

					@Override
					public void onFetched(final FlurryAdNative fetched) {		
						logger.debug("flurry fetched");

						final Callback2<Void, PlacementType> adStatistics = new Callback2<Void, PlacementType>() {
							public Void call(PlacementType newEvent) {
								return null;
							}
						};

						final long timestamp = System.currentTimeMillis();
						// This variant hands over an empty RelativeLayout and a statistics
						// callback that does nothing; no assets are bound here.
						final Promise viewAdView = new ViewAdView(deviceProfile, new RelativeLayout(context));
						final AdEventListener2 evl = new AdEventListener2() {

							@Override
							public void onShown() {
							}

							@Override
							public void onClosed() {
								deviceProfile.getScheduler().execute(
										new Runnable() {

											@Override
											public void run() {
											}
										});
							}
						};
						FlurryRefreshedBannerAd unit = new FlurryRefreshedBannerAd(timestamp, adStatistics, viewAdView, 
								propertyStates, evl, fetched);
						result.set(unit);						
					}

					@Override
					public void onExpanded(FlurryAdNative arg0) {
						
						
					}

					@Override
					public void onError(FlurryAdNative arg0,
							FlurryAdErrorType arg1, int arg2) {

						logger.debug("flurry error " + arg2 + " " + arg1);
						// An error still sets a result, a NoAd, so the waiting loop below ends.
						result.set(new NoAd() {});						
					}
					
					@Override
					public void onImpressionLogged(FlurryAdNative arg0) {
						
					}
					
					@Override
					public void onCloseFullscreen(FlurryAdNative arg0) {
						
						
					}
					
					@Override
					public void onClicked(FlurryAdNative arg0) {
						propertyStates.setProperty("AD_CLICKED", "true");
					}
					
					@Override
					public void onCollapsed(FlurryAdNative arg0) {
						
					}
					
					@Override
					public void onAppExit(FlurryAdNative arg0) {
						
					}
				});
				ad.fetchAd();
			}
		});

		Stopwatch2 timer = new Stopwatch2();
		timer.start();
		// wait releases the holder's monitor, letting set acquire it from the main thread; a null
		// result means nothing has arrived yet.
		synchronized(result) {
			while (true) {
				if (result.get() != null) {
					break;
				} else {
					try {
						result.wait(10L);
					} catch (InterruptedException e) {
						// On interrupt, finished is marked, any stored completion callback is run,
						// and NoAd is returned, so a result set later is not returned.
						finished.set(true);
						CompleteCallback callback = callbackHolder.get();
						if (callback != null) {
							callback.onComplete();
						}
						logger.error("Interrupted during refresh");
						return new NoAd() {};
					}
				}
			}
			logger.debug("returning ad unit " + result.get());
		}
		return result.get();
	}
	
	/**
	 * Same fetch-and-wait flow as loadNativeAd, but the ad's view is an inflated flurry_banner
	 * layout whose assets are bound only when the statistics callback is called. The image asset
	 * id comes from FLURRY_ASSET_ID, with a fixed default.
	 */
	private Ad loadBannerAd(final Map<String, String> params) {

		@SuppressWarnings("serial")
		final AdResultHolder<Ad> result = new AdResultHolder<Ad>() {
			@Override
			public synchronized void set(Ad nResult) {
				try {
					super.set(nResult);
				} finally {
					notifyAll();
				}
			}
		};
		
		final String apiKey = params.get("FLURRY_API_KEY");
		final String adUnitId = params.get("FLURRY_ADSPACE_ID");
		String assetId1 = params.get("FLURRY_ASSET_ID"); 
		if (assetId1 == null) { assetId1 = "secHqBrandingLogo"; }
		final String assetId = assetId1;
		final boolean testMode = Boolean.parseBoolean(params.get("TEST_MODE"));

		final AdResultHolder<CompleteCallback> callbackHolder = new AdResultHolder<CompleteCallback>();

		final AdResultHolder<Boolean> finished = new AdResultHolder<Boolean>();
		finished.set(false);


		final Activity activity = currentActivity;
		if (activity == null) {
			return new NoAd() {};
		}

		final SafeHandler handler = new SafeHandler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				FlurryAdNative ad = new FlurryAdNative(activity, adUnitId);
				if (testMode) {
					FlurryAdTargeting adTargeting = new FlurryAdTargeting();
					adTargeting.setEnableTestAds(true);
					ad.setTargeting(adTargeting);					
				}
				
				final PropertyStates propertyStates = new PropertyStates(new HashMap<String, String>(params));
				ad.setListener(new FlurryAdNativeListener() {

					@Override
					public void onFetched(final FlurryAdNative fetched) {		
						logger.debug("flurry fetched");
						final int layoutId = R.layout.flurry_banner;
						// Inflated with a null root and attachToRoot false, so the container has
						// no parent until the code showing the ad adds it.
						final ViewGroup container = (ViewGroup) activity.getLayoutInflater().inflate(layoutId, null, false);
						
						// Binding is deferred to this callback: the icon becomes the tracking
						// view, the configured asset, headline and summary fill their views, and
						// the call-to-action gets its default text and click handlers.
						final Callback2<Void, PlacementType> adStatistics = new Callback2<Void, PlacementType>() {
							public Void call(PlacementType newEvent) {

								logger.debug("onStart ");

								final ImageView bannerIcon = (ImageView) container.findViewById(R.id.icon_image);
								final TextView title = (TextView) container.findViewById(R.id.title_view);
								final ImageView privacyIcon = (ImageView) container.findViewById(R.id.privacy_icon_image);
								final TextView ctaView = (TextView) container.findViewById(R.id.call_to_action_view);
								
								
								final TextView description = (TextView) container.findViewById(R.id.text_view);
								
								fetched.setTrackingView(bannerIcon);
								fetched.getAsset(assetId).loadAssetIntoView(bannerIcon);
								fetched.getAsset("headline").loadAssetIntoView(title);
								logger.debug("headline " + fetched.getAsset("headline"));
								fetched.getAsset("summary").loadAssetIntoView(description);
								logger.debug("summary " + fetched.getAsset("summary"));
								
								ctaView.setText(context.getString(R.string.welrenex_native_default_cta_text));
								
								ctaView.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(final View v) {
										
										// The click is recorded before the synthetic touches; the
										// down and then the up at (0,0) of the icon form a single
										// tap.
										propertyStates.setProperty("AD_CLICKED", "true");
										// Forward the click to the tracking view so Flurry registers it
										bannerIcon.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
										bannerIcon.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
										
									}
								});
								
								privacyIcon.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										
										String url = "https://developer.yahoo.com/flurry/legal-privacy/terms-service/";
										// ACTION_VIEW opens a fixed terms page;
										// FLAG_ACTIVITY_NEW_TASK is needed because the activity is
										// started from a Context that need not be an Activity.
										Intent i = new Intent(Intent.ACTION_VIEW);
										i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										i.setData(Uri.parse(url));
										context.startActivity(i);
										
									}
								});
								
								return null;
							}
						};		

						long timestamp = System.currentTimeMillis();
						ViewAdView viewAdView = new ViewAdView(deviceProfile, container);

						final AdEventListener2 evl = new AdEventListener2() {

							@Override
							public void onShown() {
							}

							@Override
							public void onClosed() {
								deviceProfile.getScheduler().execute(
										new Runnable() {

											@Override
											public void run() {
											}
										});
							}
						};
						result.set(new FlurryRefreshedBannerAd(timestamp, adStatistics, viewAdView, propertyStates, evl, fetched));						
					}

					@Override
					public void onExpanded(FlurryAdNative arg0) {
						
					}

					@Override
					public void onError(FlurryAdNative arg0,
							FlurryAdErrorType arg1, int arg2) {

						logger.debug("flurry error " + arg2 + " " + arg1);
						result.set(new NoAd() {});						
					}

					@Override
					public void onShowFullscreen(FlurryAdNative nativeAd) {
						
					}
					
					@Override
					public void onImpressionLogged(FlurryAdNative arg0) {
						
					}
					
					@Override
					public void onCloseFullscreen(FlurryAdNative arg0) {
						
					}
					
					@Override
					public void onClicked(FlurryAdNative arg0) {
						propertyStates.setProperty("AD_CLICKED", "true");
					}
					
					@Override
					public void onCollapsed(FlurryAdNative arg0) {
						
					}
					
					@Override
					public void onAppExit(FlurryAdNative arg0) {
						
					}
				});
				ad.fetchAd();
			}
		});
		Stopwatch2 timer = new Stopwatch2();
		timer.start();
				
		synchronized(result) {
			while (true) {
				if (result.get() != null) {
					break;
				} else {
					try {
						result.wait(10L);
					} catch (InterruptedException e) {
						finished.set(true);
						CompleteCallback callback = callbackHolder.get();
						if (callback != null) {
							callback.onComplete();
						}
						logger.error("Interrupted during refresh");
						return new NoAd() {};
					}
				}
			}
			logger.debug("returning ad unit " + result.get());
		}
		return result.get();
	}
	
	/**
	 * Same fetch-and-wait flow as loadBannerAd with the flurry_med_recrt layout. Here the tracking
	 * view is an ImageView made at bind time, filled with the configured asset and added to the
	 * layout's main_content container, while the branding logo always uses a fixed asset id.
	 */
	private Ad loadMediumRectAd(final Map<String, String> params) {

		@SuppressWarnings("serial")
		final AdResultHolder<Ad> result = new AdResultHolder<Ad>() {
			@Override
			public synchronized void set(Ad nResult) {
				try {
					super.set(nResult);
				} finally {
					notifyAll();
				}
			}
		};
		
		final String apiKey = params.get("FLURRY_API_KEY");
		final String adUnitId = params.get("FLURRY_ADSPACE_ID");
		final boolean testMode = Boolean.parseBoolean(params.get("TEST_MODE"));
		String assetId1 = params.get("FLURRY_ASSET_ID"); 
		if (assetId1 == null) { assetId1 = "secHqImage"; }
		final String assetId = assetId1;
		
		final AdResultHolder<CompleteCallback> callbackHolder = new AdResultHolder<CompleteCallback>();

		final AdResultHolder<Boolean> finished = new AdResultHolder<Boolean>();
		finished.set(false);


		final Activity activity = currentActivity;
		if (activity == null) {
			return new NoAd() {};
		}

		final SafeHandler handler = new SafeHandler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				FlurryAdNative ad = new FlurryAdNative(activity, adUnitId);
				if (testMode) {
					FlurryAdTargeting adTargeting = new FlurryAdTargeting();
					adTargeting.setEnableTestAds(true);
					ad.setTargeting(adTargeting);					
				}
				
				final PropertyStates propertyStates = new PropertyStates(new HashMap<String, String>(params));
				ad.setListener(new FlurryAdNativeListener() {

					@Override
					public void onFetched(final FlurryAdNative fetched) {		
						logger.debug("flurry fetched");
						final int layoutId = R.layout.flurry_med_recrt;
						final ViewGroup container = (ViewGroup) activity.getLayoutInflater().inflate(layoutId, null, false);
						
						final Callback2<Void, PlacementType> adStatistics = new Callback2<Void, PlacementType>() {
							public Void call(PlacementType newEvent) {										
								
								// MATCH_PARENT width with CENTER_INSIDE scaling fits the whole
								// image inside the container's width without cropping.
								final ImageView mediaView = new ImageView(context);
								mediaView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

								mediaView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

								fetched.setTrackingView(mediaView);
								fetched.getAsset(assetId).loadAssetIntoView(mediaView);
								ImageView bannerIcon = (ImageView) container.findViewById(R.id.icon_image);
								TextView title = (TextView) container.findViewById(R.id.title_view);
								TextView privacyTitle = (TextView) container.findViewById(R.id.privacy_call_to_action_view);
								final ImageView privacyIcon = (ImageView) container.findViewById(R.id.privacy_icon_image);
								TextView ctaView = (TextView) container.findViewById(R.id.call_to_action_view);
								TextView description = (TextView) container.findViewById(R.id.text_view);
								RelativeLayout mediaContainer = (RelativeLayout) container.findViewById(
										R.id.main_content);
								mediaContainer.addView(mediaView);
								fetched.getAsset("secHqBrandingLogo").loadAssetIntoView(bannerIcon);
								fetched.getAsset("headline").loadAssetIntoView(title);
								fetched.getAsset("summary").loadAssetIntoView(description);
								
								
								ctaView.setText(context.getString(
										R.string.welrenex_native_default_cta_text));
								
								ctaView.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(final View v) {
										
										// The call-to-action forwards a tap to the tracking view
										// but, unlike the banner, does not set AD_CLICKED itself;
										// here that flag is set only when Flurry calls onClicked.
										mediaView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                                        mediaView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
										
									}
								});
								
								// The privacy text and the privacy icon open the same page.
								privacyTitle.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										
										String url = "https://developer.yahoo.com/flurry/legal-privacy/terms-service/";
										Intent i = new Intent(Intent.ACTION_VIEW);
										i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										i.setData(Uri.parse(url));
										context.startActivity(i);
										
									}
								});
								
								privacyIcon.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										
										String url = "https://developer.yahoo.com/flurry/legal-privacy/terms-service/";
										Intent i = new Intent(Intent.ACTION_VIEW);
										i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										i.setData(Uri.parse(url));
										context.startActivity(i);
										
									}
								});
								
								return null;
							}
						};		

						long timestamp = System.currentTimeMillis();
						ViewAdView viewAdView = new ViewAdView(deviceProfile, container);

						final AdEventListener2 evl = new AdEventListener2() {

							@Override
							public void onShown() {
							}

							@Override
							public void onClosed() {
								deviceProfile.getScheduler().execute(
										new Runnable() {

											@Override
											public void run() {
											}
										});
							}
						};
						result.set(new FlurryRefreshedBannerAd(
								timestamp, adStatistics, viewAdView, 
								propertyStates, evl, fetched));						
					}

					@Override
					public void onExpanded(FlurryAdNative arg0) {
						
					}

					@Override
					public void onError(FlurryAdNative arg0,
							FlurryAdErrorType arg1, int arg2) {

						logger.debug("flurry error " + arg2 + " " + arg1);
						result.set(new NoAd() {});						
					}
					
					@Override
					public void onImpressionLogged(FlurryAdNative arg0) {
						
					}
					
					@Override
					public void onCloseFullscreen(FlurryAdNative arg0) {
						
					}
					
					@Override
					public void onClicked(FlurryAdNative arg0) {
						propertyStates.setProperty("AD_CLICKED", "true");
					}
					
					@Override
					public void onCollapsed(FlurryAdNative arg0) {
					}
					
					@Override
					public void onAppExit(FlurryAdNative arg0) {
					}

					@Override
					public void onShowFullscreen(FlurryAdNative nativeAd) {
					}
				});
				ad.fetchAd();
			}
		});

		Stopwatch2 timer = new Stopwatch2();
		timer.start();
				
		synchronized(result) {
			while (true) {
				if (result.get() != null) {
					break;
				} else {
					try {
						result.wait(10L);
					} catch (InterruptedException e) {
						finished.set(true);
						CompleteCallback callback = callbackHolder.get();
						if (callback != null) {
							callback.onComplete();
						}
						logger.error("Interrupted during refresh");
						return new NoAd() {};
					}
				}
			}
			logger.debug("returning ad unit " + result.get());
		}
		return result.get();
	}
	
	/**
	 * Reads flurryInitialized before posting, and only a caller that saw it false sleeps two
	 * seconds. The check-and-set runs on the UI thread, where runnables execute one at a time, so
	 * only the first to run builds the agent. For example, two first calls racing both see false
	 * and both sleep, but only one builds.
	 */
	private void initFlurry(final Activity activity, final String apiKey) {
		logger.debug("flurry init");
		final Stopwatch2 stopwatch = new Stopwatch2();
		stopwatch.start();
		final boolean initialized = flurryInitialized;
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				logger.debug("flurry init 2");
				try {
					if (!flurryInitialized) {
						logger.debug("flurry init 3");
						
						// Set before building, so a later runnable skips even if the build below
						// throws.
						flurryInitialized = true;
						FlurryAgent.Builder builder = 
								new FlurryAgent.Builder()
			        	          .withLogEnabled(false)
			        	          .withCaptureUncaughtExceptions(true);

					    FlurryAgent.addOrigin("Flurry_Mopub_Android", "6.5.0");
					    builder.withListener(new FlurryAgentListener() {

							@Override
							public void onSessionStarted() {
								logger.debug("flurry session started " + stopwatch.elapsed());
							}});
					
			        	  // The agent is built and its session started with the Context given to
			        	  // the constructor, not with the activity.
			        	  builder.build(context, apiKey);
			                  
					    FlurryAgent.onStartSession(context);
					}
				} catch(Exception e) {
					logger.error("ERRRO", e);
				}
			}});
		// Give the first Flurry initialisation time to complete
		if (!initialized) {
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				logger.error("ERROR", e);
			}
		}
	}

}
