/*
 * Holds one loaded ad with its load id, view promise, property snapshot and callbacks, and adds an
 * Activity hook and a MintegralAdLoader reference on top of the common LoadedAd2 behaviour.
 * attachActivity hands an Activity to the stored callback, and the listener built in
 * getLoadedParams turns click events into impressionListener calls.
 */
package welrenex;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class ActivityBoundAd implements LoadedAd2 {

    private static final Logger log = LoggerFactory.getLogger(ActivityBoundAd.class);

    private final long loadId;
    private final AdEventListener2 listener;
    private final Promise view;
    private final Map<String, String> properties;
    private final PropertyStates propertyStates;
    private final Callback2<Void, PlacementType> impressionListener;
    private final Callback2<Void, Activity> activityCallback;
    private final MintegralAdLoader loader;

    public ActivityBoundAd(long loadId, Callback2<Void, PlacementType> impressionListener, Promise view, Map<String, String> properties, AdEventListener2 listener, Callback2<Void, Activity> activtyCallback, MintegralAdLoader loader) {
        this.loader = loader;
        this.activityCallback = activtyCallback;
        this.listener = listener;
        // PropertyStates gets its own copy of the map, separate from the copy kept in properties,
        // so changes through one are seen neither by the other nor by the caller's map.
        propertyStates = new PropertyStates(new HashMap<String, String>(properties));
        this.view = view;
        this.loadId = loadId;
        this.impressionListener = impressionListener;
        this.properties = new HashMap<String, String>(properties);
    }

    @Override
    public AdEventListener2 getListener() {
        return listener;
    }

    @Override
    public LoadedParams getLoadedParams() {
        return new LoadedParams(loadId, new AdStateListener() {

            @Override
            public void onShown(PlacementType type) {
            }

            @Override
            public void onClicked(PlacementType type) {
                log.debug("post impresssion");
                impressionListener.call(type);
            }

            @Override
            public void onClosed(PlacementType type) {
            }
        });
    }

    @Override
    public boolean expires() {
        return !properties.containsKey("NOT_EXPIRING_AD");
    }

    @Override
    public Promise adView() {
        return view;
    }

    @Override
    public PropertyStates getPropertyStates() {
        return propertyStates;
    }

    public void attachActivity(Activity activity) {
        activityCallback.call(activity);
    }

    public MintegralAdLoader getLoader() {
        return loader;
    }
}
