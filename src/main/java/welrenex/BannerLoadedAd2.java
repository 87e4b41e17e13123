/*
 * Wraps a loaded banner as a LoadedAd2. It hands back the view promise, the listener and the
 * shared property states it was built with. It reports a click through the impression callback and
 * decides expiry from a copy of the properties taken at construction.
 */
package welrenex;

import java.util.HashMap;
import java.util.Map;

public class BannerLoadedAd2 implements LoadedAd2 {

    private static final Logger LOG = LoggerFactory.getLogger(BannerLoadedAd2.class);
    
    private final Map<String, String> params;
    private final Promise view;
    private final long timestamp;
    private final PropertyStates propertyStates;
	private final Callback2<Void, PlacementType> impressionCallback;

    public BannerLoadedAd2(long timestamp,Callback2<Void, PlacementType> impressionCallback,Promise create,PropertyStates states, 
    		final AdEventListener2 listener) {
    	this.listener = listener;
        this.propertyStates = states;
        this.view = create;
        this.timestamp= timestamp;
        this.impressionCallback=impressionCallback;
        // This is a snapshot, so properties set on the shared states later never reach this map,
        // and expires() sees only keys present now.
        this.params = new HashMap<String,String>(states.getProperties());
    }
    
    private final AdEventListener2 listener;

    @Override
    public AdEventListener2 getListener() {
        return listener;
    }

    @Override
    public LoadedParams getLoadedParams() {
        return new LoadedParams(timestamp, new AdStateListener() {
            @Override
            public void onShown(PlacementType placementType) {

            }

            @Override
            public void onClicked(PlacementType fromTracking) {
                LOG.debug("post impresssion");
                // Only a click forwards to the impression callback; shown and closed do nothing.
                impressionCallback.call(fromTracking);

            }

            @Override
            public void onClosed(PlacementType placementType) {

            }
        });
    }

    @Override
    public boolean expires() {
        // Any value counts: only the presence of the key makes the ad non-expiring.
        return !params.containsKey("NOT_EXPIRING_AD");
    }

    @Override
    public Promise adView() {
        return view;
    }

	@Override
	public PropertyStates getPropertyStates() {
		return propertyStates;
	}

}
