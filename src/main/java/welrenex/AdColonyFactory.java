/*
 * Builds AdColony interstitial ads from a semicolon-separated key=value configuration string.
 * createAd parses the string and returns a NoAd when the device-type flags, AdFilter or a missing
 * app id rule the ad out. Otherwise it makes a controller, starts its load and polls every 10 ms
 * until the interstitial is ready or has failed. Each controller is registered by weak reference
 * in the static activeAds set, so setActivity can push the current activity to every live
 * controller and drop those already collected. The static currentActivity gives controllers
 * created after setActivity that activity.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.adcolony.sdk.AdColonyInterstitial;
import com.welrenex.android.configuration.AdSpec;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AdColonyFactory implements AdProvider, AdFactory {

	private final static Logger log = LoggerFactory
			.getLogger(AdColonyFactory.class);
	
	/**
	 * Shared by every factory instance; createAd reads it without taking the lock.
	 */
	private static Activity currentActivity = null;

	private final Context context;
	private final AdEnvironment parent;
	private final DataSource adSource;
	
	/**
	 * Weak references let a controller be collected once no ad holds it; access is guarded by
	 * synchronizing on the set itself.
	 */
	public static Set<WeakReference<AdColonyController>> activeAds = new HashSet<WeakReference<AdColonyController>>();

	private final static Object lock = new Object();

	public AdColonyFactory(final Context context, AdEnvironment parentEnv, DataSource s) {
		adSource = s;
		this.context = context;
		parent = parentEnv;
	}
	
	public synchronized static void setActivity(Activity activity) {
		synchronized (lock) {
			
			currentActivity = activity;
			synchronized (activeAds) {
				// Cleared references are gathered here and removed after the loop, since removing
				// them from activeAds during the iteration would throw
				// ConcurrentModificationException.
				Set<WeakReference<AdColonyController>> set = new HashSet<WeakReference<AdColonyController>>();
				for (WeakReference<AdColonyController> wr : activeAds) {
					AdColonyController c = wr.get();
					if (c == null) {
						set.add(wr);
						continue;
					} 
					if (activity != null && c != null) {
						c.setActivity(activity);
					} else {
						log.info("YuMe activity null");
						if (c != null) {
							c.clearActivity();
						}
					}
					
				}
				activeAds.removeAll(set);
			}
		}
	}

	private static Map<String, String> parseParams(String string) {
		log.debug("parsing params " + string);
		Map<String, String> ret = new HashMap<String, String>();
		// For example "AD_COLONY_APP_ID=7;IGNORE_ON_PHONE=true" gives two entries, and a segment
		// without '=' is skipped.
		String[] lines = string.split(";");
		for (String line : lines) {
			if (line.contains("=")) {
				String[] parts = line.split("=");
				String key = parts[0];
				String value = parts[1];
				ret.put(key, value);
				log.info("key = " + key);
				log.info("value = " + value);
			}
		}

		return ret;
	}

	@Override
	public AdResult createAd(final AdSpec spec,
			final Map<String, String> uuids) {

		try {
			Map<String, String> myParams = parseParams(adSource
					.fetchResponse().getValue().getKey());
			// IGNORE_ON_PHONE skips non-tablets and IGNORE_ON_TABLET skips tablets; any value
			// other than exactly "true" has no effect.
			if ("true".equals(myParams.get("IGNORE_ON_PHONE")) && !parent.isTablet()) {
				return new NoAd() {
				};
			}
			if ("true".equals(myParams.get("IGNORE_ON_TABLET")) && parent.isTablet()) {
				return new NoAd() {
				};
			}

			if (!AdFilter.matches(myParams)) {
				return new NoAd() {
				};
			}

			String zoneId = myParams.get("AD_COLONY_ZONE_ID");
			String zoneIds = myParams.get("AD_COLONY_ZONE_IDS");
			String appId = myParams.get("AD_COLONY_APP_ID");
			
		
			// Only the app id is required; a null zone id still goes ahead.
			if (appId == null) {
				log.info("no ZONE_ID or APP_ID " + zoneId + " " + appId);
				return new NoAd() {
				};
			} else {
				log.info("ZONE_ID APP_ID " + zoneId + " "  + appId);
			}
			// parseBoolean returns false for a missing key, so GDPR counts as not applying and
			// consent as absent unless the map holds "true".
			boolean gdprConsent = Boolean.parseBoolean(uuids
					.get("GDPR_CONSENT_AVAILABLE"));
			boolean gdprApplies = Boolean.parseBoolean(uuids
					.get("GDPR_APPLIES"));
			
			
			
			final AdColonyController controller = new AdColonyController(context, zoneId,zoneIds,appId, gdprApplies, gdprConsent);
			synchronized (activeAds) {
				activeAds.add(new WeakReference<AdColonyController>(controller));
			}
			// A fresh controller has no loader for destroy to dispose, so the load that follows
			// always builds a new one.
			controller.destroy();
			controller.load();
			if (currentActivity != null) {
				controller.setActivity(currentActivity);
			}
			
			new OguryInitializer().initialize();
			
			// Blocks the calling thread. The request is posted to the main looper, so running this
			// loop on the main thread would stop that request from ever running. The loop ends
			// only when the interstitial is ready, the request reports no fill, or the thread is
			// interrupted.
			while(!controller.hasFailed()) {
				if (controller.isReady(false)) {
					
					final FrameLayout layout =  new FrameLayout(context);
					
					Callback<Void, AdEvent> o = new Callback<Void, AdEvent>(){

						@Override
						public Void call(AdEvent input) {
							log.info("starting " + input);
							return null;
						}};
						final ColonyAd ad = new ColonyAd(System.currentTimeMillis(), o ,new AdViewHolder(parent, layout), new HashMap<String,String>(myParams), new AdListener2(){

							@Override
							public void onShown() {
								
								
							}

							@Override
							public void onClosed() {
								
								
							}
						}, controller.getInterstitial());
					return ad;
					
				} else {
					try {
						Thread.sleep(10L);
					} catch (InterruptedException e) {
						return new NoAd(){};
					}
				}
			}
			
			return new NoAd() {};
		} catch (Throwable th) {
			log.error("ERROR:", th);
		}
		return new NoAd() {
		};

	}
}
