/*
 * Wraps a loaded banner as a LoadedAd2, holding its load time, view promise, click callback and
 * listener. getLoadedParams pairs the load time with a state listener whose onClicked hook
 * forwards the placement type to the impression callback. expires reads a snapshot of the property
 * map taken at construction.
 */
package welrenex;

import java.util.HashMap;
import java.util.Map;

public class BannerLoadedAd implements LoadedAd2 {

    private final PropertyStates propertyStates;
    private final long loadTime;
    private final Callback2<Void, PlacementType> impressionCallback;
    private final Promise view;

    private static final Logger log = LoggerFactory.getLogger(BannerLoadedAd.class);

    private final Map<String, String> params;
    private final AdEventListener2 listener;

    public BannerLoadedAd(long time, Callback2<Void, PlacementType> callback, Promise view, PropertyStates propertyStates, AdEventListener2 listener) {
        this.listener = listener;
        this.propertyStates = propertyStates;
        this.view = view;
        this.loadTime = time;
        this.impressionCallback = callback;
        // Copied once here, so properties set later on the shared propertyStates, such as
        // AD_CLICKED, never change what expires returns.
        this.params = new HashMap<>(propertyStates.getProperties());
    }

    @Override
    public AdEventListener2 getListener() {
        return listener;
    }

    @Override
    public LoadedParams getLoadedParams() {
        // A new LoadedParams and listener are built on every call; the shown and closed hooks do
        // nothing, only the click hook calls out.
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
        // Only the key's presence counts: NOT_EXPIRING_AD=false still makes the ad non-expiring.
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
