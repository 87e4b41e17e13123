/*
 * Loads ads from the SDK, one ad unit per request: createAd fetches the unit from the data source,
 * turns its key string into parameters, filters by device type, GDPR settings and required ids,
 * then dispatches to a banner, native or interstitial loader. Each loader starts the SDK request
 * elsewhere (a scheduler task, a main-looper task, or the holder's own load) and blocks the
 * caller, by waiting or polling, until a success or failure callback yields a loaded ad or a NoAd.
 * The current activity is static state set through setActivity, which also attaches or detaches
 * every live interstitial holder registered in activeAds. createAd needs setActivity to have been
 * called with an activity first, and must run off the main thread.
 */
package welrenex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.welrenex.android.configuration.AdSpec;
import com.smaato.soma.AdDimension;
import com.smaato.soma.AdDownloaderInterface;
import com.smaato.soma.AdListenerInterface;
import com.smaato.soma.BannerStateListener;
import com.smaato.soma.BannerView;
import com.smaato.soma.BaseView;
import com.smaato.soma.ErrorCode;
import com.smaato.soma.ReceivedBannerInterface;
import com.smaato.soma.SOMA;
import com.smaato.soma.bannerutilities.constant.BannerStatus;
import com.smaato.soma.internal.requests.settings.UserSettings;
import com.smaato.soma.nativead.NativeAd;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SmaatoAdLoader implements AdFactory {
	private final Context context;
	private final AdConfig3 config;
	private static final Logger log = LoggerFactory.getLogger(SmaatoAdLoader.class);

	/**
	 * Weak references let holders be collected once nothing else keeps them; cleared entries are
	 * pruned in setActivity. Iteration and adds are done while holding this set's own monitor.
	 */
	public static Set<WeakReference<AdHolder>> activeAds = new HashSet<WeakReference<AdHolder>>();

	private final DataSource adSource;

	public SmaatoAdLoader(Context context, AdConfig3 config, DataSource ds) {
		this.adSource = ds;
		this.context = context;
		this.config = config;
	}

	/**
	 * Read and written under activityLock so createAd and loadNative snapshot one consistent
	 * activity; setActivity takes activityLock before activeAds, the only place both are held.
	 */
	private static Activity currentActivity;
	private static final Object activityLock = new Object();

	public synchronized static void setActivity(Activity activity) {

		synchronized (activityLock) {
			currentActivity = activity;
			synchronized (activeAds) {
				// Cleared references are collected and removed after the loop, because removing
				// from a HashSet during for-each iteration throws ConcurrentModificationException.
				Set<WeakReference<AdHolder>> toRemove = new HashSet<WeakReference<AdHolder>>();
				for (WeakReference<AdHolder> ref : activeAds) {
					AdHolder adHolder = ref.get();
					if (adHolder == null) {
						toRemove.add(ref);
						continue;
					}
					// A null activity detaches every live holder; any other activity rebinds each
					// one to it.
					if (activity == null || adHolder == null) {
						log.info("YuMe activity null");
						if (adHolder != null) {
							adHolder.detach();
						}
					} else {
						adHolder.attach(activity);
					}
				}
				activeAds.removeAll(toRemove);
			}
		}
	}

	/**
	 * Splits on ';' then '=', skipping segments without '='. Example:
	 * "SMAATO_PUBLISHER=123;junk;SMAATO_ADSPACE=456" gives {SMAATO_PUBLISHER=123,
	 * SMAATO_ADSPACE=456}; for "a=b=c" only "b" is kept as the value, and a repeated key keeps its
	 * last value.
	 */
	private static Map<String, String> parseParams(String params) {
		log.debug("parsing params " + params);
		Map<String, String> ret = new HashMap<>();
		String[] splits = params.split(";");

		for (String curr : splits) {
			if (!curr.contains("=")) {
				continue;
			}
			String[] currSplit = curr.split("=");
			String key = currSplit[0];
			String val = currSplit[1];
			ret.put(key, val);
			log.info("key = " + key);
			log.info("value = " + val);
		}

		return ret;
	}

	@Override
	public Ad createAd(AdSpec spec, Map<String, String> adProperties) {
		try {
			// A missing key gives null, which Boolean.parseBoolean reads as false, so absent flags
			// mean GDPR does not apply and consent is not available.
			boolean GDPRConsentAvailable = Boolean.parseBoolean(adProperties.get("GDPR_CONSENT_AVAILABLE"));
			boolean GDPRApplies = Boolean.parseBoolean(adProperties.get("GDPR_APPLIES"));
			log.info("smaato refresh");
			AdUnit unit = adSource.fetchResponse().getValue();
			// Every decision below reads these parsed parameters; only the two GDPR flags above
			// come from adProperties.
			Map<String, String> params = parseParams(unit.getKey());
			// The ignore flags must equal "true" exactly; "TRUE" does not skip the ad.
			if ("true".equals(params.get("IGNORE_ON_PHONE")) && !config.isTablet()) {
				return new NoAd() {
				};
			}
			if ("true".equals(params.get("IGNORE_ON_TABLET")) && config.isTablet()) {
				return new NoAd() {
				};
			}
			// Runs before validation, so consent prefs can be written even when the parameters are
			// then rejected.
			applyGdprConsent(params, GDPRApplies, GDPRConsentAvailable);

			if (!ParamsValidator.validate(params)) {
				return new NoAd() {
				};
			}

			String APP_ID = params.get("SMAATO_PUBLISHER");
			final String ZONE_ID = params.get("SMAATO_ADSPACE");
			// Both ids are required; the loaders parse them as ints, and a non-numeric value
			// throws NumberFormatException, which the outer catch turns into NoAd.
			if (ZONE_ID == null || APP_ID == null) {
				log.info("no ZONE_ID or APP_ID " + APP_ID + " " + ZONE_ID);

				return new NoAd() {
				};
			}

			boolean nativeMode = false;
			String nativeModeString = params.get("NATIVE_MODE");
			if (nativeModeString != null) {
				nativeMode = Boolean.parseBoolean(nativeModeString);
			}

			// Snapshot under the lock so the activity cannot change between this null check and
			// its use in the interstitial branch.
			final Activity activity;
			synchronized (activityLock) {
				activity = currentActivity;
			}
			if (activity == null) {
				log.info("activity null 1");
				return new NoAd() {
				};
			}

			// The wait defaults to 500 ms; SMAATO_SLEEP_TIME=skip returns NoAd, "200" sleeps 200
			// ms, and a non-numeric value such as "abc" throws and ends as NoAd via the catch.
			long sleepTime = 500L;
			if (params.containsKey("SMAATO_SLEEP_TIME")) {
				String stString = params.get("SMAATO_SLEEP_TIME");
				if (stString.equalsIgnoreCase("skip")) {
					return new NoAd() {
					};
				}
				sleepTime = Long.parseLong(stString);
			}

			// Blocks the calling thread; an interrupt here throws InterruptedException, which the
			// outer catch turns into NoAd.
			Thread.sleep(sleepTime);

			log.info("ZONE_ID APP_ID " + ZONE_ID + " " + APP_ID);

			// Specs other than the four listed leave the switch and reach the NoAd at the end.
			switch (spec) {
				case STATIC_MED_RECT:
				case STATIC_BANNER: {
					Ad ret = loadBanner(params, spec, adProperties);
					return ret;
				}
				case STATIC_INTERSTITIAL:
				case VIDEO: {
					if (nativeMode) {
						return loadNative(params);
					}

					log.info("smaato interstitial load ");

					// Registered before attaching so a concurrent setActivity can already rebind
					// or detach it.
					// Non-numeric ids throw here, not on the main thread in the holder, where the poll
					// below would wait for them for ever.
					Integer.parseInt(APP_ID);
					Integer.parseInt(ZONE_ID);
					final AdHolder ad = new AdHolder(context, ZONE_ID, APP_ID, spec == AdSpec.VIDEO, params);

					synchronized (activeAds) {
						activeAds.add(new WeakReference<AdHolder>(ad));
					}

					ad.destroy();
					ad.attach(activity);

					// Polls every 10 ms with no deadline: a ready holder yields an
					// InterstitialLoadedAd, while a failed holder or an interrupt breaks out to
					// NoAd. hasFailed is checked first, so a holder reporting both is treated as
					// failed.
					ad.load();
					new Stopwatch2().start();
					while (true) {
						if (!ad.hasFailed()) {
							if (ad.isReady()) {
								// Nothing is added to this FrameLayout here; display goes through
								// the show callback, which calls the holder's show.
								FrameLayout layout = new FrameLayout(context);
								return new InterstitialLoadedAd(System.currentTimeMillis(), new Callback2<Void, PlacementType>() {
									@Override
									public Void call(PlacementType type) {
										log.info("starting " + type);
										return null;
									}
								}, new ViewAdView(config, layout), new HashMap<>(params), new AdEventListener2() {

									@Override
									public void onShown() {

									}

									@Override
									public void onClosed() {
										// Closing the loaded ad closes the holder it wraps.
										ad.close();
									}
								}, new Callback2<Void, Activity>() {

									@Override
									public Void call(Activity activity) {
										log.info("Showing ad " + ad);
										// Readiness is rechecked at show time, so a show call does
										// nothing unless the holder is ready at that moment.
										if (ad != null) {
											if (ad.isReady()) {
												log.info("Showing ad2 " + ad);
												ad.show(activity);
											}
										}
										return null;
									}
								}, ad.getAd());
							}
						} else {
							break;
						}
						try {
							Thread.sleep(10L);
						} catch (InterruptedException e) {
							break;
						}
					}
				}
			}
		} catch (Throwable t) {
			log.error("ERROR:", t);
		}
		return new NoAd() {
		};
	}

	/**
	 * Starts a BannerView request on the config's scheduler and blocks the caller, with no
	 * deadline, until the ad listener stores a BannerLoadedAd or, for an ERROR status, a NoAd.
	 */
	private Ad loadBanner(final Map<String, String> params, final AdSpec spec, Map<String, String> origParams) {

		final String APP_ID = params.get("SMAATO_PUBLISHER");
		final String ZONE_ID = params.get("SMAATO_ADSPACE");
		final int publisherId = Integer.parseInt(APP_ID);
		final int adspaceId = Integer.parseInt(ZONE_ID);
		// Overriding set to call notifyAll wakes the waiting caller at once; the notify sits in
		// finally so a throwing super.set still wakes it.
		final AdResultHolder<Ad> result = new AdResultHolder<Ad>() {
			@Override
			public synchronized void set(Ad t) {
				try {
					super.set(t);
				} finally {
					this.notifyAll();
				}
			}
		};

		final AdResultHolder<Boolean> interrupted = new AdResultHolder<Boolean>();
		interrupted.set(false);

		if (currentActivity == null) {
			log.debug("activity null returning no ad");
			return new NoAd() {
			};
		}

		this.config.getScheduler().execute(new Runnable() {

			@Override
			public void run() {
				log.info("doing request");

				final BannerView view = new BannerView(context);
				// Ids are parsed on the calling thread before scheduling, so a non-numeric id
				// never reaches this task.
				view.getAdSettings().setPublisherId(publisherId);
				view.getAdSettings().setAdspaceId(adspaceId);
				view.setLocationUpdateEnabled(true);
				// Medium rectangle takes precedence over the tablet check; a phone banner keeps
				// the SDK's default dimension.
				if (spec == AdSpec.STATIC_MED_RECT) {
					view.getAdSettings().setAdDimension(AdDimension.MEDIUMRECTANGLE);
				} else if (config.isTablet()) {
					view.getAdSettings().setAdDimension(AdDimension.LEADERBOARD);
				}
				view.setAutoReloadEnabled(false);

				// "m" and "f" match case-insensitively; any other value leaves the gender unset.
				if (params.containsKey("USER_DATA_GENDER")) {
					if (params.get("USER_DATA_GENDER").equalsIgnoreCase("m")) {
						view.getUserSettings().setUserGender(UserSettings.Gender.MALE);
					} else if (params.get("USER_DATA_GENDER").equalsIgnoreCase("f")) {
						view.getUserSettings().setUserGender(UserSettings.Gender.FEMALE);
					}
				}

				// One PropertyStates is shared by the landing-page listener and the loaded ad, so
				// AD_CLICKED=true becomes visible through getPropertyStates after a click.
				final PropertyStates propertyStates = new PropertyStates(new HashMap<>(params));
				view.setBannerStateListener(new BannerStateListener() {
					@Override
					public void onWillOpenLandingPage(BaseView baseView) {
						log.info("onWillOpenLandingPage");
						propertyStates.setProperty("AD_CLICKED", "true");
					}

					@Override
					public void onWillCloseLandingPage(BaseView baseView) {
						log.info("onWillCloseLandingPage");
					}
				});
				view.addAdListener(new AdListenerInterface() {
					@Override
					public void onReceiveAd(AdDownloaderInterface adDownloaderInterface, ReceivedBannerInterface receivedBannerInterface) {
						if (receivedBannerInterface.getStatus() == BannerStatus.ERROR) {
							result.set(new NoAd() {
							});
						} else {

							long time = System.currentTimeMillis();
							BannerLoadedAd ret = new BannerLoadedAd(time, new Callback2<Void,
									PlacementType>() {
								@Override
								public Void call(PlacementType type) {
									log.info("onStart");
									return null;
								}
							}, new ViewAdView(config, view), propertyStates, new AdEventListener2() {

								@Override
								public void onShown() {

								}

								@Override
								public void onClosed() {
									// The view is destroyed only when the loaded ad is closed, so
									// whoever holds the BannerLoadedAd controls the view's
									// lifetime.
									view.destroy();
								}
							});
							result.set(ret);
						}
					}
				});
				view.asyncLoadNewBanner();
			}
		});

		// Null means pending; each 20 ms timed wait rechecks it, and an interrupt returns NoAd at
		// once while the scheduled request may still complete later.
		synchronized (result) {
			while (result.get() == null) {
				try {
					result.wait(20L);
				} catch (InterruptedException e) {
					interrupted.set(true);
					log.error("Interrupted during refresh");
					return new NoAd() {
					};
				}
			}
		}

		Ad ret = result.get();
		log.info("returning ad unit " + ret);
		return result.get();
	}

	/**
	 * Loads a native APP_WALL ad: initialises the SDK once, then builds and loads a NativeAd on
	 * the main looper and blocks the caller until onAdResponse or onError stores a result. It must
	 * be called off the main thread, since the posted task cannot run while that thread waits
	 * here.
	 */
	private Ad loadNative(final Map<String, String> params) {

		//Initialize NativeSDK
		if (!SmaatoAdHolder.sdkInitialized) {
			UserSettings userSettings = new UserSettings();
			if (params.containsKey("USER_DATA_GENDER")) {
				if (params.get("USER_DATA_GENDER").equalsIgnoreCase("m")) {
					userSettings.setUserGender(UserSettings.Gender.MALE);
				} else if (params.get("USER_DATA_GENDER").equalsIgnoreCase("f")) {
					userSettings.setUserGender(UserSettings.Gender.FEMALE);
				}
			}
			try {
				// Reflection tries init(Application, UserSettings) first and falls back to
				// init(Application) if that overload is missing or throws.
				SOMA.class.getMethod("init", Application.class, UserSettings.class).invoke(null, currentActivity.getApplication(), userSettings);
			} catch (Exception e) {
				log.error("ERROR", e);
				try {
					SOMA.class.getMethod("init", Application.class).invoke(null, currentActivity.getApplication());
				} catch (Exception e2) {
					log.error("ERROR", e);
				}
			}
			// Set even when both init attempts fail, so a failed initialisation is not retried by
			// later calls here.
			SmaatoAdHolder.sdkInitialized = true;
		}

		final AdResultHolder<Ad> result = new AdResultHolder<Ad>() {
			@Override
			public synchronized void set(Ad t) {
				try {
					super.set(t);
				} finally {
					this.notifyAll();
				}
			}
		};
		final String APP_ID = params.get("SMAATO_PUBLISHER");
		final String ZONE_ID = params.get("SMAATO_ADSPACE");
		final int publisherId = Integer.parseInt(APP_ID);
		final int adspaceId = Integer.parseInt(ZONE_ID);
		final AdResultHolder<Boolean> interrupted = new AdResultHolder<Boolean>();
		interrupted.set(false);

		final Activity activity;
		synchronized (activityLock) {
			activity = currentActivity;
		}
		if (activity == null) {
			log.debug("activity null returning no ad");
			return new NoAd() {
			};
		}

		// The NativeAd is built and loaded on the main looper; this thread only waits for the
		// result.
		Handler handler = new SafeHandler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {

				final NativeAd nativeAd = new NativeAd(activity);
				nativeAd.setMainLayout(new RelativeLayout(activity));
				nativeAd.getAdSettings().setPublisherId(publisherId);
				nativeAd.getAdSettings().setAdspaceId(adspaceId);
				nativeAd.setTitleTextSize(15);
				nativeAd.setWidthWithoutDensity(80);
				nativeAd.setHeightWithoutDensity(80);
				nativeAd.asyncLoadNativeType(NativeAd.NativeType.APP_WALL, new NativeAd.NativeAdTypeListener() {
					@Override
					public void onAdResponse(final ViewGroup viewGroup) {
						nativeAd.getTitleView().setTextColor(Color.BLUE);
						log.info("Succeeded to load inmobi native");
						RelativeLayout layout = new RelativeLayout(context);
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout
								.LayoutParams.MATCH_PARENT);
						layout.setLayoutParams(layoutParams);
						NativeLoadedAd ret = new NativeLoadedAd(System.currentTimeMillis(), new Callback2<Void,
								PlacementType>() {
							@Override
							public Void call(PlacementType type) {
								// Binding and impression registration happen only when this
								// callback runs, which NativeLoadedAd triggers from its onClicked
								// hook, not when the response arrives.
								nativeAd.bindAdResponse(viewGroup);
								nativeAd.registerImpression();
								return null;
							}
						}, new ViewAdView(config, layout), params, new AdEventListener2() {
							@Override
							public void onShown() {

							}

							@Override
							public void onClosed() {

							}
						}, nativeAd);
						result.set(ret);
					}

					@Override
					public void onError(ErrorCode paramErrorCode, final String s) {
						log.error(s);
						// Any error code yields NoAd; only the message is logged.
						result.set(new NoAd() {
						});
					}
				});
				nativeAd.asyncLoadNewBanner();
			}
		});

		// Same wait as in loadBanner: null means pending, timed 20 ms waits recheck it, and an
		// interrupt returns NoAd.
		synchronized (result) {
			while (result.get() == null) {
				try {
					result.wait(20L);
				} catch (InterruptedException e) {
					interrupted.set(true);
					log.error("Interrupted during refresh");
					return new NoAd() {
					};
				}
			}
		}

		Ad ret = result.get();
		log.info("returning ad unit " + ret);
		return result.get();
	}

	/**
	 * Override keys and values come from params. Defaults are "gdpr_consent", "gdpr", "1" and "0".
	 * Example: applies and consented gives {"gdpr_consent":"1","gdpr":"1","welrenex_set":"true"}.
	 */
	public void applyGdprConsent(Map<String, String> params, boolean gdprApplies, boolean gdprConsentAvailable) {
		// Writes only in two cases: GDPR applies and the stored status is still unknown, which
		// sets it enabled and writes fresh JSON; or a nonblank stored consent string parses and
		// carries the marker, which resets the status from gdprApplies and rewrites the JSON.
		// Otherwise, for instance with GDPR not applying and no stored string, nothing is stored.
		String consentKey;
		if (params.containsKey("GDPR_CONSENT_KEY")) {
			consentKey = params.get("GDPR_CONSENT_KEY");
		} else {
			consentKey = "gdpr_consent";
		}
		String gdprKey;
		if (params.containsKey("GDPR_KEY")) {
			gdprKey = params.get("GDPR_KEY");
		} else {
			gdprKey = "gdpr";
		}
		String trueString;
		if (params.containsKey("TRUE_VALUE")) {
			trueString = params.get("TRUE_VALUE");
		} else {
			trueString = "1";
		}
		String falseString;
		if (params.containsKey("FALSE_VALUE")) {
			falseString = params.get("FALSE_VALUE");
		} else {
			falseString = "0";
		}
		// The else branch also covers GDPR applying when a status is already stored.
		if (gdprApplies && ConsentPrefs.getSubjectToGdpr(context) == GdprStatus.CMPGDPRUnknown) {
			ConsentPrefs.setSubjectToGdpr(context, GdprStatus.CMPGDPREnabled);
			try {
				JSONObject json = new JSONObject();
				json.put(consentKey, gdprConsentAvailable ? trueString : falseString);
				json.put(gdprKey, gdprApplies ? trueString : falseString);
				json.put("welrenex_set", "true");
				log.info("consentStringWrite " + json.toString());
				ConsentPrefs.setConsentString(context, json.toString());
			} catch (JSONException e) {
				log.info("JSON ERROR", e);
			}
		} else {
			// Example with default keys: gdprApplies false, consent true and a stored
			// {"welrenex_set":"true"} give a disabled status and
			// {"gdpr_consent":"1","gdpr":"0","welrenex_set":"true"}.
			String previousConsentString = ConsentPrefs.getConsentString(context);
			if (previousConsentString != null && !previousConsentString.trim().isEmpty()) {
				try {
					log.info("consentString " + previousConsentString);
					JSONObject json = new JSONObject(previousConsentString);
					// Only a consent string carrying the "welrenex_set" marker is overwritten, so
					// values stored by other writers are left untouched.
					if (json.has("welrenex_set")) {
						ConsentPrefs.setSubjectToGdpr(context, gdprApplies ? GdprStatus.CMPGDPREnabled : GdprStatus.CMPGDPRDisabled);
						json = new JSONObject();
						json.put(consentKey, gdprConsentAvailable ? trueString : falseString);
						json.put(gdprKey, gdprApplies ? trueString : falseString);
						json.put("welrenex_set", "true");
						ConsentPrefs.setConsentString(context, json.toString());
					}
				} catch (JSONException e) {
					log.error("ERROR", e);
				}
			}
		}
	}
}
