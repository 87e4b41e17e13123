/*
 * Wraps an ad that its creator has already loaded. It keeps the load time, the view promise,
 * copies of the parameter map, a listener, a show callback and the underlying interstitial
 * session, and answers the loaded-ad interface from them. Showing does nothing itself but run the
 * show callback it was given.
 */
package welrenex;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class OguryAd implements LoadedAd2 {
	
	private static final Logger log = LoggerFactory.getLogger(OguryAd.class);

	private final long timestamp;
	private final Callback2<Void, PlacementType> impressionCallback;
	private final Promise adView;
	
	private final PropertyStates propertyStates;
	
	private final Map<String, String> params;
	private final OguryInterstitialSession session;
	private final Callback2<Void, Activity> showCallback;
	private final AdEventListener2 listener;
	
	public OguryAd(final long loadedTime,
			final Callback2<Void, PlacementType> start,
			final Promise promise,
			final Map<String, String> fields,
			AdEventListener2 listener, Callback2<Void, Activity> showCallback,
			OguryInterstitialSession ession) {
		this.session = ession;
		this.showCallback = showCallback;
		this.listener = listener;

		// Both maps are copies, so later changes to the caller's map affect neither expiry nor the
		// property states.
		this.propertyStates = new PropertyStates(new HashMap<String, String>(fields));
		this.adView = promise;
		this.timestamp = loadedTime;
		this.impressionCallback = start;
		
		params = new HashMap<String, String>(fields);
		
	}

	@Override
	public AdEventListener2 getListener() {
		return listener;
	}

	@Override
	public LoadedParams getLoadedParams() {
		// Builds a new LoadedParams on each call; of the three events only onClicked acts, passing
		// its placement type to the impression callback.
		return new LoadedParams(timestamp, new AdStateListener() {
			@Override
			public void onShown(PlacementType placementType) {
				
			}
			
			@Override
			public void onClosed(PlacementType placementType) {
				
			}
	
			@Override
			public void onClicked(PlacementType placementType) {
				log.info("post impresssion");
				impressionCallback.call(placementType);
			}
		});
	}
	
	@Override
	public boolean expires() {
		// Only the key's presence counts: a value of NOT_EXPIRING_AD=false still makes the ad
		// non-expiring.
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
	
	public void show(Activity activity) {
		showCallback.call(activity);
	}

	public OguryInterstitialSession getSession() {
		return session;
	}

}
