/*
 * Holds one loaded IronSource ad and exposes it through LoadedAd2: its creation time, its own copy
 * of the parameters, the view promise, a listener and the session it came from. Showing is
 * triggered from outside through notifyActivity, which passes the activity to the callback given
 * at construction. Clicks reported to the LoadedParams state listener invoke the impression
 * callback.
 */
package welrenex;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class IronSourceAd implements LoadedAd2 {


    private static final Logger log = LoggerFactory.getLogger(IronSourceAd.class);

    private final long timestamp;

    private final Map<String, String> params;


    private final Callback2<Void, PlacementType> impressionCallback;

    private final PropertyStates propertyStates;

    private final Promise adView;

    private final AdEventListener2 listener;

    private final Callback2<Void, Activity> activityCallback;

    private IronSourceSession session;

    public IronSourceAd(long time, Callback2<Void, PlacementType> impressionCallback, Promise viewAdView, Map<String, String> params, AdEventListener2 offerWallEventListenerListener2, Callback2<Void, Activity> onServe, IronSourceSession session) {
        this.session = session;
        this.activityCallback = onServe;
        this.listener = offerWallEventListenerListener2;
        // Both propertyStates and params are built from new HashMaps copied from the caller's map,
        // so later edits to the caller's map do not reach this ad.
        this.propertyStates = new PropertyStates(new HashMap<String, String>(params));
        this.adView = viewAdView;
        timestamp = time;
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
            public void onShown(PlacementType arg0) {
            }

            @Override
            public void onClicked(PlacementType placementType) {
                log.info("post impresssion");
                // The impression callback runs on a click, not in onShown, which does nothing.
                impressionCallback.call(placementType);
            }

            @Override
            public void onClosed(PlacementType arg0) {
            }
        });
    }

    @Override
    public boolean expires() {
        // An ad expires unless its params contain the NOT_EXPIRING_AD key. The key's value is
        // never read, so even "false" makes the ad non-expiring.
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

    public void notifyActivity(Activity activity) {
        this.activityCallback.call(activity);
    }

    public IronSourceSession getSession() {
        return session;
    }
}
