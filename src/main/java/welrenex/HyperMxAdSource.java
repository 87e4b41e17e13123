/*
 * Builds HyprMX ads on demand from a semicolon-separated key=value config string, filtering on
 * device type, parameter validity and API level before creating a session manager and polling it
 * until an offer loads or fails. Every manager created is tracked by weak reference in the static
 * sessions set, so setActivity can push the current activity to all live managers and prune
 * collected ones. createAd blocks its calling thread and sleeps 10 ms between checks. It returns
 * either a HyperMxAd wired to show through the manager or a NoAd.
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

public class HyperMxAdSource implements AdFactory {

	private static final Logger LOG = LoggerFactory
			.getLogger(HyperMxAdSource.class);

	/**
	 * Weak references let managers be garbage collected once no ad holds them; entries whose
	 * referent is gone are removed on the next setActivity.
	 */
	public static Set<WeakReference<HyprMxSessionManager>> sessions = new HashSet<WeakReference<HyprMxSessionManager>>();

	private String countryCode = null;
	private String distributorId = null;
	private String propertyId = null;
	private final Context context;
	private final AdConfig3 env;

	/**
	 * Shared by all instances; createAd hands it to each new manager before starting its session.
	 */
	private static Activity activity;
	private final DataSource adConfig;
	private static final Object LOCK = new Object();

	public HyperMxAdSource(Context context, AdConfig3 env,DataSource dataSource) {
		this.adConfig = dataSource;
		this.context = context;
		this.env = env;
	}

	public static synchronized void setActivity(Activity activity){
		// A null activity clears the activity on every live manager instead of setting it.
		synchronized (LOCK) {
			
			HyperMxAdSource.activity = activity;
			synchronized(sessions){
				// Collected references are gathered here and removed after the loop, since
				// removing them during the for-each would throw ConcurrentModificationException.
				Set<WeakReference<HyprMxSessionManager>> toRemove = new HashSet<WeakReference<HyprMxSessionManager>>();
				for(WeakReference<HyprMxSessionManager> session:sessions){
					HyprMxSessionManager ses = session.get();
					if(ses == null){
						toRemove.add(session);
						continue;
					}
					if(activity != null && ses != null){
						ses.setActivity(activity);
					}else{
						LOG.debug("HyperMX activity null");
						if(ses != null){
							ses.clearActivity();
						}
					}
				}
				
				
				sessions.removeAll(toRemove);
			}
			
		}
		
		
	}
	
	/**
	 * Splits on ';' and then on '=', keeping only segments that contain '='; "A=1;B=x" gives {A=1,
	 * B=x}. With duplicate keys the last one wins, and "a=b=c" keeps only b as the value. A
	 * segment like "K=" splits to one element and throws ArrayIndexOutOfBoundsException, which
	 * createAd's catch turns into NoAd.
	 */
	private static Map<String, String> parseParams(String params) {
		LOG.info("parsing params " + params);

		Map<String, String> values = new HashMap<String, String>();
		String[] pairs = params.split(";");
		for (String pair : pairs) {
			if (pair.contains("=")) {
				String[] kv = pair.split("=");
				String k = kv[0];
				String v = kv[1];
				values.put(k, v);
				LOG.debug("key = " + k);
				LOG.debug("value = " + v);

			}
		}

		return values;
	}



	@Override
	public Ad createAd(AdSpec adSpec,
			Map<String, String> paramsFromNetworkPage) {

		try {

			// The config value is cast to AdUnit, whose key holds the parameter string; any
			// failure here, including the cast, falls through to the catch and yields NoAd.
			AdUnit adUnit = (AdUnit) adConfig.fetchResponse().getValue();
		

			final Map<String, String> params = parseParams(adUnit.getKey());

			// An ignore flag must be exactly "true": IGNORE_ON_PHONE=true returns NoAd on a phone
			// and passes on a tablet.
			if ("true".equals(params.get("IGNORE_ON_PHONE")) && !env.isTablet()) {
				return new NoAd() {};
			}

			if ("true".equals(params.get("IGNORE_ON_TABLET"))
					&& env.isTablet()) {
				return new NoAd() {};
			}

			boolean passParamCheck = ParamsValidator.isValid(params);

			if (!passParamCheck) {
				return new NoAd() {};
			}


			distributorId = (String) params
					.get("HYPERMX_DISTRIBUTOR_ID");

			propertyId = (String) params.get("HYPERMX_PROPERTY_ID");			

			if (propertyId != null) {
				// Turns encoded spaces back into spaces, so "My%20App" becomes "My App".
				propertyId = propertyId.replace("%20", " ");
			}


			// The user agent is stored in countryCode and passed to the manager as its user id.
			countryCode = env.getUserAgent();


			LOG.debug("HYPERMX distributorID = " + distributorId);
			LOG.debug("HYPERMX propertyID = " + propertyId);

			String skipVersions = (String) params.get("SKIP_VERSIONS_LESS_THAN");

			if(skipVersions == null){
				// Defaults the minimum API level to 16. SKIP_VERSIONS_LESS_THAN=21 on API 19
				// returns NoAd, and a non-numeric value throws NumberFormatException, which ends
				// in NoAd through the catch.
				skipVersions = "16";
			}

			if (Build.VERSION.SDK_INT < Integer.parseInt(skipVersions)) {
				return new NoAd() {};
			}

			if (distributorId == null || propertyId == null) {
				LOG.debug("no distributorID: " + distributorId + "  or propertyID: "
						+ propertyId);
				return new NoAd() {};
			}

			// Only video, tablet video and static interstitial specs build an ad; any other spec
			// leaves the switch and returns NoAd.
			switch (adSpec) {
			case VIDEO:
			case VIDEO_TABLET:
			case STATIC_INTERSTITIAL:
				LOG.debug("HyperMX refresh sessionizer == null");
				final HyprMxSessionManager sessionizer = new HyprMxSessionManager(context, distributorId, propertyId, countryCode, params);
				synchronized(sessions){
					sessions.add(new WeakReference<HyprMxSessionManager>(sessionizer));
				}
				
				if (activity != null) {
					LOG.debug("HyperMX refresh  activity != null");
					sessionizer.setActivity(activity);
				}

				// releaseSession on a fresh manager finds no session, so startSession then creates
				// one and requests offers if the activity was set just above.
				sessionizer.releaseSession();
				sessionizer.startSession();

				Stopwatch2 sw = new Stopwatch2();
				sw.start();

				while (true) {
					LOG.debug("HyperMX  refresh while (true)");

					if (sessionizer != null) {
						// isAdReady turns true once the offer request has failed, so a failure
						// returns NoAd before the loaded check.
						if(sessionizer.isAdReady()){
							return new NoAd() {};
						}
						
						if (sessionizer.isReady()) {
							LOG.debug("HyperMX  refresh sessionizer.isAdAvailable()");
							if(sessionizer.isAdReady()){
								LOG.debug("HyperMX refresh  sessionizer.failedLoad()");
								return new NoAd() {};
							}
							
							final FrameLayout adView = new FrameLayout(context);
							
							LOG.debug("HyperMX  refresh new FrameLayout(context)");
							Callback2<Void, PlacementType> onStart = new Callback2<Void, PlacementType>() {

								public Void call(PlacementType placement) {
									LOG.debug("starting "+ placement );

									return null;
								}
							};

							LOG.debug("HyperMX  refresh after onStart");	

							// The returned ad shows its offer only when onActivity is called while
							// the manager still reports a loaded session; showSession then drops
							// that session from the manager.
							return new HyperMxAd(System.currentTimeMillis(),
									onStart, new ViewAdView(env, adView), new HashMap<String, String>(params),
									new AdEventListener2() {

							public void onShown() {
								
							}

							public void onClosed() {
								
							}}, new Callback2<Void, Activity>() {

									public Void call(Activity activity) {
										LOG.debug("HyperMX  refresh callback b4 adavail");
										if (sessionizer != null) {
											if(sessionizer.isReady()){
												LOG.debug("HyperMX  refresh sessionizer.isAdAvailable()");
												sessionizer.showSession(activity);
											}
										}
										return null;
									}
								}, sessionizer.getSession()

									);

						}
					}


					try {
						Thread.sleep(10);

					} catch (InterruptedException e) {
						// An interruption ends the wait with NoAd.
						return new NoAd() {
						};
					}
				}
			}

		} catch (Throwable e) {
			LOG.error("failed to load hypermx ad " + e.getLocalizedMessage());
			LOG.error("ERROR: " + e.getMessage(), e);


		}

		return new NoAd() {
		};

	}
}
