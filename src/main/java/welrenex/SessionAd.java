/*
 * Wraps a ready ad session as a LoadedAd2, holding its view promise, event listener, a private
 * copy of the configuration params and two callbacks. Clicks reported through the listener in
 * getLoadedParams go to the impression callback, and dispatchActivity hands an activity to the
 * activity callback.
 */
package welrenex;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class SessionAd implements LoadedAd2 {
	private static final Logger logger = LoggerFactory.getLogger(SessionAd.class);

    private final Callback2<Void, Activity> activityCallback;
	private final AdEventListener2 listener;
	private final PropertyStates propertyStates;
    private final Promise adView;
    private final Callback2<Void, PlacementType> impressionCallback;
    private final long timestamp;
    private final Map<String, String> params;
	private FlurryAdSession sessionizer;

    public SessionAd(long timestamp, Callback2<Void, PlacementType> impl,
                     Promise adView, Map<String, String> params, 
                     AdEventListener2 listener, Callback2<Void, Activity> activity, FlurryAdSession sessionizer) {
		this.sessionizer = sessionizer;
    	this.activityCallback = activity;
    	this.listener = listener;
        // Property states and params each get their own HashMap copy, so later changes to the
        // caller's map, or to one copy, do not reach the other.
        this.propertyStates = new PropertyStates(new HashMap<String, String>(params));				
        this.adView = adView;				
        this.timestamp = timestamp;
        this.impressionCallback = impl;
         this.params = new HashMap<String, String>(params);
    }

    @Override
    public AdEventListener2 getListener() {
            return listener;
    }

    @Override
    public LoadedParams getLoadedParams() {
        // A new LoadedParams is built on every call; of its three events only onClicked acts,
        // passing the placement to impressionCallback.
        return new LoadedParams(timestamp, new AdStateListener() {
        	@Override
			public void onShown(PlacementType evt) {
			}
			@Override
			public void onClosed(PlacementType evt) {
			}				
			@Override
			public void onClicked(PlacementType evt) {
				logger.debug("post impresssion");
				impressionCallback.call(evt);
			}
        });
    }

    @Override
    public boolean expires() {
        // Only the presence of the key counts, not its value: params holding NOT_EXPIRING_AD=false
        // still make expires() return false.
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
    
    public void dispatchActivity(Activity nResult) {
        activityCallback.call(nResult);
    }

	public FlurryAdSession getSessionizer() {
		return sessionizer;	
	}
	
}
