/*
 * Wraps a loaded MoPub banner view as a LoadedAd2, holding its load time, view, listener and a
 * PropertyStates shared with the banner's click callback.
 */
package welrenex;

import java.util.Map;

public class MoPubBannerAd implements LoadedAd2 {

  private static final Logger logger = LoggerFactory.getLogger(MoPubBannerAd.class);  
  private final long timestamp;
  private final Callback2<Void, PlacementType> startCallback;
  private final Promise view;
  private final Map<String, String> params;
  private final PropertyStates propertyStates;
  private final AdEventListener2 listener;

  public MoPubBannerAd(long timestamp, Callback2<Void, PlacementType> start,
		      Promise view, PropertyStates ps, AdEventListener2 listener) {
	    this.listener = listener;
	    this.propertyStates = ps;
	    this.view = view;
	    this.timestamp = timestamp;
	    this.startCallback = start;
	    // The parameter map comes from the PropertyStates, so expiry depends on the properties it
	    // holds.
	    this.params = this.propertyStates.getProperties();
	  }

  @Override
  public AdEventListener2 getListener() {
    return listener;
  }

  @Override
  public LoadedParams getLoadedParams() {
    // Each call builds a new LoadedParams; only a click runs the start callback, with the
    // placement passed through.
    return new LoadedParams(timestamp, new AdStateListener() {

      @Override
      public void onShown(PlacementType placement) {
      }

      @Override
      public void onClicked(PlacementType placement) {
        logger.log("post impresssion");
    	  startCallback.call(placement);
      }

      @Override
      public void onClosed(PlacementType placement) {
      }
    });
  }

  @Override
  public boolean expires() {
    // Any NOT_EXPIRING_AD key, whatever its value, makes the ad non-expiring.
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
