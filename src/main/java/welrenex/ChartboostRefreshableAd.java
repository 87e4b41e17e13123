/*
 * Holds a loaded Chartboost ad with its view, a timestamp and private copies of its parameters;
 * when the ad is closed, the session is asked to load again.
 */
package welrenex;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class ChartboostRefreshableAd implements LoadedAd2 {

	private final static Logger log = LoggerFactory.getLogger(ChartboostRefreshableAd.class);

	private final long timestamp;
	private final Promise adView;
	private final PropertyStates propertyStates;
	private final AdEventListener2 listener;
	private final Map<String, String> params;
	private ChartboostAdapter session;
	private final boolean isVideo;
	
	public ChartboostRefreshableAd(long timestamp, Promise adView, Map<String, String> params, AdEventListener2 listener, ChartboostAdapter session, boolean isVideo) {
		this.isVideo = isVideo;
		this.session = session;
		this.listener = listener;
		// Property states and params get separate copies, so flags set on one never appear in the
		// other or in the caller's map.
		this.propertyStates = new PropertyStates(new HashMap<>(params));
		this.adView = adView;
		this.timestamp = timestamp;
		this.params = new HashMap<>(params);
	}
	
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
			public void onClosed(PlacementType placementType) {
				// On close, the session is asked to load again with no activity.
				session.load( (Activity) null );
			}
			
			@Override
			public void onClicked(PlacementType placementType) {
				
			}
		});
	}

	@Override
	public boolean expires() {
		// The ad expires unless the key NOT_EXPIRING_AD is present, whatever its value.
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

	public ChartboostAdapter getSession() {
		return session;
	}

}
