/*
 * Holds one loaded ad: its view promise, load time and private copies of its parameters. The
 * listener from getLoadedParams turns placement events into property changes and impression calls.
 */
package welrenex;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class LoadedAd3 implements LoadedAd2 {
	
	private static final Logger LOG = LoggerFactory.getLogger(LoadedAd3.class);

	public LoadedAd3(final long timestamp, final Callback2<Void, PlacementType> impressionCallback, final Promise adView, final Map<String, String> adParams, final AdEventListener2 listener, final Callback2<Void, Activity> activityCallback){
		this.activityCallback = activityCallback;
		this.listener = listener;
		// PropertyStates and adParams each get their own copy, so later changes to the caller's
		// map reach neither; a null map throws NullPointerException.
		this.propertyStates = new PropertyStates(new HashMap<String, String>(adParams));
		this.adView = adView;
		this.timestamp = timestamp;
		this.impressionCallback = impressionCallback;
		this.adParams = new HashMap<String, String>(adParams);
	}

	
	private final PropertyStates propertyStates;
	private final long timestamp;
	private final Promise adView;
	private final Map<String, String> adParams;
	private final AdEventListener2 listener;
	private final Callback2<Void, PlacementType> impressionCallback;
	private final Callback2<Void, Activity> activityCallback;
	
	@Override
	public AdEventListener2 getListener() {
		return listener;
	}

	@Override
	public LoadedParams getLoadedParams() {
		// A new state listener is made per call: closing records ON_DISMISSED as true, a click
		// fires the impression callback, and showing does nothing.
		return new LoadedParams(timestamp, new AdStateListener() {
			
			@Override
			public void onShown(PlacementType placement) {
			}
			
			@Override
			public void onClosed(PlacementType placement) {
				propertyStates.setProperty("ON_DISMISSED", "true");
			}

			@Override
			public void onClicked(PlacementType placement) {
				LOG.log("post impresssion");
				impressionCallback.call(placement);
			}
			
		});
	}

	@Override
	public boolean expires() {
		// Only the key's presence matters; any value marks the ad as non-expiring.
		return !adParams.containsKey("NOT_EXPIRING_AD");
	}

	@Override
	public Promise adView() {
		return adView;
	}

	@Override
	public PropertyStates getPropertyStates() {
		return propertyStates;
	}


}
