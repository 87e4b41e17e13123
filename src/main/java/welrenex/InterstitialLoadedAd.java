/*
 * Wraps a loaded interstitial as a LoadedAd2, adding the holder it came from and a show callback
 * that puts the ad on screen for a given activity. The constructor copies the param map twice,
 * once for its own PropertyStates and once for the expiry check, so neither aliases the caller's
 * map. Clicks reach the impression callback through the state listener built in getLoadedParams.
 */
package welrenex;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class InterstitialLoadedAd implements LoadedAd2 {

	private final long loadTime;
	private final Callback2<Void, PlacementType> impressionCallback;
	private final Promise adView;
	private final PropertyStates propertyStates;
	private final Map<String, String> params;
	private static final Logger log = LoggerFactory.getLogger(InterstitialLoadedAd.class);
	private final AdEventListener2 listener;
	private final Callback2<Void, Activity> showCallback;

	public SmaatoAdHolder getAdUnit() {
		return adUnit;
	}

	private final SmaatoAdHolder adUnit;

	public InterstitialLoadedAd(long time, Callback2<Void, PlacementType> callback, Promise adView, Map<String, String> params, AdEventListener2 listener,
								Callback2<Void, Activity> showCallback, SmaatoAdHolder adUnit) {
		this.adUnit = adUnit;
		this.showCallback = showCallback;
		this.listener = listener;
		this.propertyStates = new PropertyStates(new HashMap<String, String>(params));
		this.adView = adView;
		this.loadTime = time;
		this.impressionCallback = callback;
		this.params = new HashMap<>(params);
	}

	@Override
	public AdEventListener2 getListener() {
		return listener;
	}

	@Override
	public LoadedParams getLoadedParams() {
		return new LoadedParams(loadTime, new AdStateListener() {

			@Override
			public void onShown(PlacementType type) {
			}

			@Override
			public void onClicked(PlacementType type) {
				log.info("post impresssion");
				impressionCallback.call(type);
			}

			@Override
			public void onClosed(PlacementType type) {

			}
		});
	}

	@Override
	public boolean expires() {
		// Presence of NOT_EXPIRING_AD alone makes the ad non-expiring, whatever its value.
		return !params.containsKey("NOT_EXPIRING_AD");
	}

	@Override
	public Promise adView() {
		return adView;
	}

	@Override
	public PropertyStates getPropertyStates() {
		return propertyStates;
	}

	/**
	 * Delegates to the loader-supplied callback, which shows the holder only if it is ready at
	 * that moment, so a call before readiness does nothing.
	 */
	public void show(Activity activity) {
		showCallback.call(activity);
	}

}
