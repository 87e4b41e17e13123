/*
 * Loaded-ad result for an AdMob interstitial or rewarded ad held by an AdLoadController. A click
 * reports an impression through impressionCallback, a close disposes the controller, and
 * setActivity() hands the activity to the supplied activityCallback.
 */
package welrenex;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class AdMobLoadedAd implements LoadedAd2 {

    private static final Logger LOG = LoggerFactory.getLogger(AdMobLoadedAd.class);
    private AdLoadController controller;
    private final Callback2<Void, Activity> activityCallback;
    private final AdEventListener2 listener;
    private final PropertyStates propertyStates;
    private final Promise adView;
    private final long timestamp;
    private final Callback2<Void, PlacementType> impressionCallback;
    private final Map<String, String>params;

    public AdMobLoadedAd(long timestamp, Callback2<Void, PlacementType> impressionCallback, Promise adView, Map<String, String>params, AdEventListener2 listener, Callback2<Void, Activity> activityCallback, AdLoadController controller){
        this.controller = controller;
        this.activityCallback = activityCallback;
        this.listener = listener;
        // The property states and params each get their own copy of the caller's map, so later
        // changes to that map, or to the states, do not change expires().
        this.propertyStates = new PropertyStates(new HashMap<String, String>(params));
        this.adView = adView;
        this.timestamp = timestamp;
        this.impressionCallback = impressionCallback;
        this.params = new HashMap<String, String>(params);
    }

    @Override
    public AdEventListener2 getListener() {
        return listener;
    }

    @Override
    public LoadedParams getLoadedParams() {
        return new LoadedParams(timestamp, new AdStateListener() {
            @Override
            public void onShown(PlacementType pt) {
            }

            @Override
            public void onClicked(PlacementType pt) {
                LOG.info("post impresssion");
                // The impression is posted on a click, not from onShown, which does nothing.
                impressionCallback.call(pt);
            }

            @Override
            public void onClosed(PlacementType pt) {
                // Closing destroys and drops the controller's loader, so the ad cannot be shown
                // again until load() builds a new one.
                controller.dispose();
            }
        });
    }

    @Override
    public boolean expires() {
        // Expires unless NOT_EXPIRING_AD is present; its value is ignored, so even "false" makes
        // the ad non-expiring.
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

    public void setActivity(Activity activity) {
        activityCallback.call(activity);
    }

    public AdLoadController getController() {
        return controller;
    }

}
