/*
 * Loaded-ad result wrapping an AppLovinAdWrapper. It copies params, posts impressions on click,
 * and leaves showing to setActivity(), whose callback decides when to show. Unlike the AdMob
 * result, closing does not release the controller.
 */
package welrenex;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class AppLovinLoadedAd implements LoadedAd2 {

    private static final Logger LOG = LoggerFactory.getLogger(AppLovinLoadedAd.class);
    private AppLovinAdWrapper controller;
    private final Callback2<Void, Activity> activityCallback;
    private final AdEventListener2 listener;
    private final PropertyStates propertyStates;
    private final Promise adView;
    private final long timestamp;
    private final Callback2<Void, PlacementType> impressionCallback;
    private final Map<String, String>params;

    public AppLovinLoadedAd(long timestamp, Callback2<Void, PlacementType> impressionCallback, Promise adView, Map<String, String>params, AdEventListener2 listener, Callback2<Void, Activity> activityCallback, AppLovinAdWrapper controller){
        this.controller = controller;
        this.activityCallback = activityCallback;
        this.listener = listener;
        // Each field gets its own copy of the caller's map, so later changes to that map, or to
        // the states, do not change expires().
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
                // The impression callback fires on click; onShown and onClosed are empty.
                impressionCallback.call(pt);
            }

            @Override
            public void onClosed(PlacementType pt) {
            }
        });
    }

    @Override
    public boolean expires() {
        // Present with any value, NOT_EXPIRING_AD makes the ad non-expiring.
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
        // In createAd() this callback shows the ad on the given activity when the wrapper reports
        // it ready, and does nothing otherwise.
        activityCallback.call(activity);
    }

    public AppLovinAdWrapper getController() {
        return controller;
    }

}
