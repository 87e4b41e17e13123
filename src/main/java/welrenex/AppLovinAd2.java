package welrenex;

/**
 * Loaded-ad result for an AppLovin banner, holding the view promise, load time and property
 * states. A click fires impressionCallback, while shown and closed do nothing.
 */
public class AppLovinAd2 implements LoadedAd2 {

    private static final Logger LOG = LoggerFactory.getLogger(AppLovinAd2.class);
    private final Callback2<Void, PlacementType> impressionCallback;
    private final PropertyStates propertyStates;
    private final Promise adView;
    private final long timestamp;
    private final AdEventListener2 listener;

    public AppLovinAd2(long timestamp, Callback2<Void, PlacementType> impressionCallback, Promise adView, PropertyStates params, AdEventListener2 listener) {
        this.listener = listener;
        // Kept as passed, not copied, so later changes to these states alter expires().
        this.propertyStates = params;
        this.adView = adView;
        this.timestamp = timestamp;
        this.impressionCallback = impressionCallback;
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
                LOG.info("post impresssion applovin");
                // Impressions are reported on click; onShown and onClosed are empty.
                impressionCallback.call(pt);
            }

            @Override
            public void onClosed(PlacementType pt) {
            }
        });
    }

    @Override
    public boolean expires() {
        // Any NOT_EXPIRING_AD entry, whatever its value, makes the ad non-expiring.
        return !propertyStates.getProperties().containsKey("NOT_EXPIRING_AD");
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
