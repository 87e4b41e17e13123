/*
 * Builds a loaded ad for interstitial and video specs from a semicolon-separated key=value string
 * fetched from the data source. createAd parses that string and returns a NoAd when the device
 * type, validation, API level or a missing SDK key rules the ad out. Otherwise it reuses or
 * creates one SessionViewListener, attaches the activity last passed to setActivity, and blocks
 * the calling thread until the listener loads or fails. A loaded session view is wrapped in a
 * TapjoyLoadedAd whose activity callback shows it, and any Throwable also ends in a NoAd.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.widget.FrameLayout;

import com.welrenex.android.configuration.AdSpec;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TapjoyAdFactory implements AdFactory {

	private final static Logger LOG = LoggerFactory.getLogger(TapjoyAdFactory.class);

	/**
	 * Static, so one activity set through AdSourceImpl.setActivity serves every factory instance.
	 */
	private static Activity currentActivity;

	private final Context context;

	private final AdConfig3 adContext;

	private final DataSource adProvider;

	public SessionViewListener tapjoyAd;

	/**
	 * Each created SessionViewListener is registered here through a WeakReference, so the set does
	 * not keep it alive. Code that touches the set synchronizes on the set itself.
	 */
	public static Set<WeakReference<SessionViewListener>> activeAds = new HashSet<WeakReference<SessionViewListener>>();

	private String sdkKey;

	private String placementName;

	public TapjoyAdFactory(final Context context, final AdConfig3 adContext, final DataSource adProvider) {
		this.adProvider = adProvider;
		this.context = context;
		this.adContext = adContext;
	}

	private static final Object activityLock = new Object();

	public static synchronized void setActivity(final Activity activity) {
		LOG.info("setActivity " + activity);

		synchronized (activityLock) {
			currentActivity = activity;
		}

	}

	/**
	 * Example: "A=1;B=x;junk" gives {A=1, B=x}. Entries without '=' are skipped, and a later
	 * duplicate key overwrites an earlier one. A value containing '=' keeps only the text between
	 * the first and second '='. An entry such as "A=" splits into one part and throws
	 * ArrayIndexOutOfBoundsException, which createAd's catch turns into a NoAd.
	 */
	private static Map<String, String> parseParams(final String params) {

		LOG.debug("parsing params " + params);

		final Map<String, String> ret = new HashMap<String, String>();

		for (final String param : params.split(";")) {

			if (param.contains("=")) {

				final String[] parts = param.split("=");

				final String key = parts[0];

				final String value = parts[1];

				ret.put(key, value);

				LOG.info("key = " + key);

				LOG.info("value = " + value);

			}

		}

		return ret;

	}

	@Override
	public Ad createAd(final AdSpec spec, final Map<String, String> cache) {

		try {

			final AdUnit unit = adProvider.fetchResponse().getResult();

			final Map<String, String> params = parseParams(unit.getKey());

			final String ignoreOnPhones = params.get("IGNORE_ON_PHONE");
			// IGNORE_ON_PHONE drops the ad on non-tablets and IGNORE_ON_TABLET drops it on
			// tablets; only the exact string true triggers either filter.
			if ("true".equals(ignoreOnPhones) && !adContext.isTablet()) {
				return new NoAd() {
				};
			}

			final String ignoreOnTables = params.get("IGNORE_ON_TABLET");
			if ("true".equals(ignoreOnTables) && adContext.isTablet()) {
				return new NoAd() {
				};
			}

			if (!ParamsValidator.validate(params)) {
				return new NoAd() {
				};
			}

			sdkKey = params.get("TAPJOY_SDK_KEY");
			placementName = params.get("TAPJOY_PLACEMENT_NAME");
			// Flags missing from params default to false, and Boolean.parseBoolean treats anything
			// but a case-insensitive true as false.
			final boolean bunk;
			if (params.containsKey("TAPJOY_BUNK")) {
				bunk = Boolean.parseBoolean(params.get("TAPJOY_BUNK"));
			} else {
				bunk = false;
			}
			final boolean logs;
			if (params.containsKey("TAPJOY_LOGS")) {
				logs = Boolean.parseBoolean(params.get("TAPJOY_LOGS"));
			} else {
				logs = false;
			}
			LOG.info("TAPJOY SDK KEY = " + sdkKey);

			// Example: without SKIP_VERSIONS_LESS_THAN the floor is 10, so API level 9 gets a NoAd
			// while level 10 and above continue. A non-numeric value throws and ends in the outer
			// NoAd.
			String skipVerions = params.get("SKIP_VERSIONS_LESS_THAN");
			if (skipVerions == null) {
				skipVerions = "10";
			}

			if (Build.VERSION.SDK_INT < Integer.parseInt(skipVerions)) {
				LOG.info("skipping: " + skipVerions);
				return new NoAd() {
				};
			}

			if (sdkKey == null) {
				LOG.info("no sdkKey: " + sdkKey);
				return new NoAd() {
				};
			}

			// Unlike the other flags, LIMITED_MODE defaults to true when it is absent.
			final boolean limitedMode;
			if (params.containsKey("LIMITED_MODE")) {
				limitedMode = Boolean.parseBoolean(params.get("LIMITED_MODE"));
			} else {
				limitedMode = true;
			}

			switch (spec) {
			case VIDEO:
			case VIDEO_TABLET:
			case STATIC_INTERSTITIAL:

				LOG.info("interstitial");

				// The listener is created once per factory and reused by later calls, so params,
				// key or spec from later calls do not reach it. Only that first creation is
				// recorded in activeAds.
				if (tapjoyAd == null) {
					// The video flag is true for VIDEO and VIDEO_TABLET and false for
					// STATIC_INTERSTITIAL.
					tapjoyAd = new SessionViewListener(context, sdkKey, placementName, spec.equals(AdSpec.VIDEO)
							|| spec.equals(AdSpec.VIDEO_TABLET), params, bunk, logs, limitedMode);
					synchronized (activeAds) {
						activeAds.add(new WeakReference<SessionViewListener>(tapjoyAd));
					}
				}

				tapjoyAd.prepareRequest();
				tapjoyAd.startRequest();

				LOG.info("attaching " + currentActivity);

				if (currentActivity != null) {
					tapjoyAd.attach(currentActivity);
				}

				final Stopwatch2 sw = new Stopwatch2();
				sw.start();

				// Block until the ad has either loaded or failed.
				while (true) {
					// There is no timeout: the loop polls every 10 ms until hasFailed or isLoaded
					// turns true, so createAd blocks for the whole load, and an interrupt returns
					// a NoAd.
					LOG.info("tapjoy loop");

					if (tapjoyAd != null) {

						if (tapjoyAd.hasFailed()) {
							LOG.info("TAPJOY failed load");
							return new NoAd() {
							};
						} else if (tapjoyAd.isLoaded()) {
							break;
						}
					}

					try {
						Thread.sleep(10);
					} catch (final InterruptedException e) {
						return new NoAd() {
						};
					}
				}

				final FrameLayout layout = new FrameLayout(context);

				final Callback2<Void, PlacementType> impressionCallback = new Callback2<Void, PlacementType>() {

					@Override
					public Void call(final PlacementType param) {
						return null;
					}
				};

				final SessionView sessionView = tapjoyAd.getSessionView();

				LOG.info("TAPJOY loaded fine");

				// The activity callback shows the session view only when it is non-null and
				// reports ready.
				return new TapjoyLoadedAd(System.currentTimeMillis(), impressionCallback, new ViewAdView(adContext,
						layout), new HashMap<String, String>(params), new AdEventListener2() {

					@Override
					public void onShown() {

					}

					@Override
					public void onClosed() {

					}

				}, new Callback2<Void, Activity>() {

					@Override
					public Void call(final Activity activity) {
						if (sessionView != null && sessionView.isReady()) {
							sessionView.show(activity);
						}
						return null;
					}

				}, sessionView);
			// Any other spec falls out of the switch to the NoAd at the end.
			default:
				break;

			}
		} catch (final Throwable th) {
			// Every failure, parse errors included, is logged and becomes a NoAd rather than an
			// exception for the caller.
			LOG.error("failed to load hypermx ad " + th.getLocalizedMessage());
			LOG.error("ERROR: " + th.getMessage(), th);
		}

		return new NoAd() {
		};
	}

}
