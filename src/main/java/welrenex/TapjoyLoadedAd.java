/*
 * Holds a loaded session view together with its load time, view promise, listener and a copy of
 * the params, and exposes them through LoadedAd2. Showing goes through onActivity, which runs the
 * callback supplied by TapjoyAdFactory. getLoadedParams builds a new LoadedParams on each call,
 * and its only active hook forwards clicks to the impression callback.
 */
package welrenex;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class TapjoyLoadedAd implements LoadedAd2 {

	private final static Logger LOG = LoggerFactory.getLogger(TapjoyLoadedAd.class);

	private final Callback2<Void, PlacementType> impressionCallback;
	private final long loadedTime;
	private final Promise adView;

	private final Map<String, String> params;

	private final PropertyStates propertyStates;

	private final AdEventListener2 listener;

	private SessionView tapjoyAd;

	private final Callback2<Void, Activity> activityCallback;

	public TapjoyLoadedAd(final long loadedTime, final Callback2<Void, PlacementType> impressionCallback,
			final Promise adView, final Map<String, String> params, final AdEventListener2 listener,
			final Callback2<Void, Activity> activityCallback, final SessionView tapjoyAd) {

		this.tapjoyAd = tapjoyAd;
		this.activityCallback = activityCallback;
		this.listener = listener;
		// The params are copied twice, once for PropertyStates and once for the field, so neither
		// shares the caller's map or the other's.
		propertyStates = new PropertyStates(new HashMap<String, String>(params));
		this.adView = adView;
		this.loadedTime = loadedTime;
		this.impressionCallback = impressionCallback;
		this.params = new HashMap<String, String>(params);
	}

	@Override
	public AdEventListener2 getListener() {
		return listener;
	}

	@Override
	public LoadedParams getLoadedParams() {
		return new LoadedParams(loadedTime, new AdStateListener() {

			@Override
			public void onShown(final PlacementType placement) {
			}

			@Override
			public void onClicked(final PlacementType type) {
				LOG.info("post impresssion");
				// Clicks, not shows, trigger the impression callback.
				impressionCallback.call(type);
			}

			@Override
			public void onClosed(final PlacementType type) {

			}

		});
	}

	@Override
	public boolean expires() {
		// The presence of NOT_EXPIRING_AD with any value, even an empty one, makes the ad
		// non-expiring.
		return !(params.containsKey("NOT_EXPIRING_AD"));
	}

	@Override
	public Promise adView() {
		return adView;
	}

	@Override
	public PropertyStates getPropertyStates() {
		return propertyStates;
	}

	public void onActivity(final Activity activity) {
		activityCallback.call(activity);
	}

	public SessionView getAd() {
		return tapjoyAd;
	}

}
