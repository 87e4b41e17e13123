/*
 * Turns the ad-unit key string from the data source into parameters. For video and interstitial
 * specs it then starts Chartboost, creates a manager and blocks until that manager reports ready
 * or failed. Managers are kept in a static set of weak references, so setActivity can attach each
 * live one to the current activity, detach it when the activity is null, and prune those already
 * collected. Any unmet condition, a banner or med-rect spec, or an exception yields a NoAd.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.widget.FrameLayout;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Libraries.CBLogging;
import com.welrenex.android.configuration.AdSpec;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ChartboostLoader implements AdFactory {
	/**
	 * Weak references keep registration from holding managers alive; cleared entries are removed
	 * on the next setActivity.
	 */
	public static Set<WeakReference<ChartboostAdManager>> loaders = new HashSet<>();
	private static final Logger log = LoggerFactory.getLogger(ChartboostLoader.class);
	/**
	 * Shared by all loaders; createAd returns NoAd while it is null.
	 */
	private static Activity activity = null;
	
	private final DataSource adRequest;
	private final AdConfig3 config;
	private final Context context;
	private static final Object lock = new Object();

	public ChartboostLoader(Context context, AdConfig3 config, DataSource adRequest) {
		this.adRequest = adRequest;
		this.context = context;
		this.config = config;
	}
	
	public static synchronized void setActivity(Activity activity) {
		// Logs the full call stack at debug level on every call.
		for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
		    log.debug("elem " + ste);
		}

		log.debug("CHARTBOOSTREFRESHABLE.setActivity() activity = " + activity);

		// Takes lock and then loaders, in that order; createAd locks loaders alone.
		synchronized(lock) {
			ChartboostLoader.activity = activity;

			synchronized(loaders) {
				Set<WeakReference<ChartboostAdManager>> toRemove = new HashSet();

				for (WeakReference<ChartboostAdManager> loader : loaders) {
					ChartboostAdManager theMan = loader.get();
					if(theMan == null) {
						//has been released
						toRemove.add( loader );
					}
					else
					{
						if ( activity != null && theMan != null ) {
							theMan.attach(activity);
						} else {
							log.debug("YuMe activity null");
							if(theMan != null) {
								theMan.detach();
							}
						}
					}
				}

				loaders.removeAll(toRemove);
			}
		}
	}
	
	/**
	 * Splits on ';' and then on '='; pieces without '=' are skipped. For example, "A=1;B;C=2"
	 * gives {A=1, C=2}, and for "K=a=b" the value is "a".
	 */
	private static Map<String, String> parseParams(String paramString) {
		
		log.info("parsing params "+paramString);
		
		Map<String, String> ret = new HashMap<String, String>();
		
		String[] parts = paramString.split(";");
		
		for(String keyValue : parts) {
			if(keyValue.contains("=")) {
				String[] keyAndValue = keyValue.split("=");
				String key = keyAndValue[0];
				String value = keyAndValue[1];
				ret.put(key, value);
				log.debug("key = " + key);
				log.debug("value = " + value);
			}
			
		}
		
		return ret;
	}

	@Override
	public Ad createAd(final AdSpec adSpec, Map<String, String> adSpecificParams) {


		try {
			boolean gdprConsentAvailable = Boolean.parseBoolean(adSpecificParams.get("GDPR_CONSENT_AVAILABLE"));
			boolean gdprApplies = Boolean.parseBoolean(adSpecificParams.get("GDPR_APPLIES"));
			
			this.setGdprConsent(gdprConsentAvailable, gdprApplies);
			
			
			// The key of the fetched ad unit holds the parameter string; any exception here ends
			// in the catch below.
			String keyValuePairs =  ((AdUnit) adRequest.fetchResponse().getResult()).getKey();
			final Map<String, String> params = parseParams(keyValuePairs);
			
			// The ignore flags need the exact lowercase text "true".
			if("true".equals(params.get("IGNORE_ON_PHONE")) && config.isTablet() == false) {
				return new NoAd() {};
			}
			
			if("true".equals(params.get("IGNORE_ON_TABLET")) && config.isTablet() == true) {
				return new NoAd() {};
			}
	
			if(!(ParamsValidator.isValid(params))) {
				return new NoAd() {};
			}
	
			String appId = params.get("CHARTBOOST_APP_ID");
			String chartboostSignature = params.get ("CHARTBOOST_APP_SIGNATURE");
			// TEST_MODE matches "true" in any letter case.
			boolean isTestMode = (params.get("TEST_MODE") != null) && (params.get("TEST_MODE").equalsIgnoreCase("true") == true);
			
			String skipVersionLessThan = params.get("SKIP_VERSIONS_LESS_THAN");
			if(skipVersionLessThan == null)
			{
				skipVersionLessThan = "19"; //default KitKat
			}

			String bannerModeStr = params.get("BANNER_MODE");
			boolean bannerMode = false;
			if(bannerModeStr != null) {
				bannerMode = Boolean.parseBoolean(bannerModeStr);			}
			
			String nativeModeStr = params.get("NATIVE_MODE");
			boolean nativeMode = false;
			if(nativeModeStr != null) {
				nativeMode = Boolean.parseBoolean(nativeModeStr);			}
			
			// With the default "19", a device on SDK 18 gets NoAd; a non-numeric value throws
			// NumberFormatException, which the catch turns into NoAd.
			if(Build.VERSION.SDK_INT < Integer.parseInt(skipVersionLessThan)) { //KitKat
				return new NoAd() {};
			}
	
			if(appId == null) {
				log.debug("no APP_ID " + appId);
				return new NoAd() {
				};
			}

			// Read once, so the check and the attach below use the same activity even if
			// setActivity changes it meanwhile.
			final Activity localActivity = activity;

			if (localActivity == null) {
				return new NoAd() {
				};
			}

			switch (adSpec) {
			case VIDEO:
			case VIDEO_TABLET:
			case STATIC_INTERSTITIAL:

				log.debug("starting appnext request");

				// The last flag marks the two video specs.
				ChartboostAdManager manager = new ChartboostAdManager(context, appId, chartboostSignature, adSpec == AdSpec.VIDEO || adSpec == AdSpec.VIDEO_TABLET, params);
				synchronized (loaders) {
					// Registered before Chartboost starts, so later setActivity calls can attach
					// or detach this manager.
					loaders.add(new WeakReference<ChartboostAdManager>(manager));
				}
				
				Chartboost.startWithAppId(localActivity, appId, chartboostSignature);
				
				// release runs before create on the freshly built manager.
				manager.release();
				manager.create();
				
				if("true".equals(params.get("SHOW_LOGS")) == true) {
					Chartboost.setLoggingLevel(CBLogging.Level.ALL);
				}

				
				if(localActivity != null) {
					manager.attach(localActivity);
				}

				Stopwatch2 sw = new Stopwatch2();
				sw.start();

				// poll until the manager reports a loaded or failed ad
				while (true) {
					log.debug("checking loaded " + manager.isReady());
					if (manager.hasLoadFailed()) {
						log.debug("failed to load ad");
						return new NoAd() {
						};
					}
		
					if (manager.isReady()) {
						log.debug("ad loaded correctly");
						
						FrameLayout layout = new FrameLayout(context);
		
						// The returned ad gets its own copy of params and the manager's Chartboost
						// ad; its listener ignores both events.
						return new ChartboostRefreshableAd(System.currentTimeMillis(), new ViewAdView(config, layout), new HashMap<String, String>(params), new AdEventListener2() {
							
							@Override
							public void onShown() {
								
							}
							
							@Override
							public void onClosed() {
								
							}
						}, manager.chartboostAd, adSpec == AdSpec.VIDEO || adSpec == AdSpec.VIDEO_TABLET);
					}
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						log.debug("interrupted returning no ad");
						return new NoAd() {
						};
					}
				}
			case STATIC_BANNER:
				return new NoAd() {
				};
		
			case STATIC_MED_RECT:
				return new NoAd() {};
			}

		} catch(Throwable t) {
			log.error("failed to load admob ad " + t.getLocalizedMessage());
			log.errorWithCause("ERROR: " + t.getMessage(), t);
		}

		log.debug("return no ad");


		return new NoAd() {};
	}

	public void setGdprConsent(boolean gdprConsentAvailible, boolean gdprApplies) {
		
	}

}
