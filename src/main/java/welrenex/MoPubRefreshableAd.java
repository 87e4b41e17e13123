/*
 * Wraps a session-based MoPub full-screen ad as a LoadedAd2, keeping its load time, view,
 * listener, a callback that receives an activity when the ad should be shown, and the
 * MoPubAdRequest of its session.
 */
package welrenex;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class MoPubRefreshableAd implements LoadedAd2 {

  private static final Logger logger = LoggerFactory.getLogger(MoPubRefreshableAd.class);  
  private final long timestamp;
  private final Callback2<Void, PlacementType> startCallback;
  private final Promise view;
  private final Map<String, String> params;
  private final PropertyStates propertyStates;
  private final AdEventListener2 listener;
  private final Callback2<Void, Activity> activityCallback;
  
  private MoPubAdRequest adRequest;


  public MoPubRefreshableAd(long timestamp, Callback2<Void, PlacementType> start,
      Promise view, Map<String, String> params, AdEventListener2 listener, Callback2<Void, Activity> activityCallback, MoPubAdRequest adRequest) {
    this.adRequest = adRequest;
	  this.activityCallback = activityCallback;
    this.listener = listener;
    // The properties and params each take their own copy of the map, so later changes to the
    // caller's map do not change expiry or properties.
    this.propertyStates = new PropertyStates(new HashMap<String, String>(params));
    this.view = view;
    this.timestamp = timestamp;
    this.startCallback = start;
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
      public void onShown(PlacementType placement) {
      }

      @Override
      public void onClicked(PlacementType placement) {
        logger.log("post impresssion");
    	  // Clicks run the start callback with the placement.
    	  startCallback.call(placement);
      }

      @Override
      public void onClosed(PlacementType placement) {
      }
    });
  }

  @Override
  public boolean expires() {
    // Present NOT_EXPIRING_AD key, with any value, means the ad never expires.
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
  
  /**
   * Hands the activity to the callback given at construction; in MoPubAdProvider that callback
   * shows the ad through its session manager.
   */
  public void notifyActivity(Activity activity) {
	  activityCallback.call(activity);
  }
  
  public MoPubAdRequest getAdRequest() {
	  return this.adRequest;
  }

}
