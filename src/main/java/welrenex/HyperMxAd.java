/*
 * Represents a loaded HyprMX ad as a LoadedAd2, holding its view promise, its own copy of the
 * parameters and the offer session it came from. Showing goes through onActivity, which hands the
 * activity to the callback supplied by the creator. Closing the ad, reported through the state
 * listener built in getLoadedParams, invokes the start callback with the placement.
 */
package welrenex;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class HyperMxAd implements LoadedAd2 {

	private static final Logger LOG = LoggerFactory
			.getLogger(HyperMxAd.class);


	private final PropertyStates propertyStates;
	private final Promise adView;
	private final Map<String, String> params;
	private final long timestamp;
	private final Callback2<Void, PlacementType> startCallback;
	private final AdEventListener2 listener;
	private final Callback2<Void, Activity> activityCallback;
	private HyprMxOfferSession session;

	public HyperMxAd(long timestamp, final Callback2<Void, PlacementType> startCallback,
			Promise adView, Map<String, String> params,
			final AdEventListener2 listener, Callback2<Void, Activity> assignActivity, HyprMxOfferSession session) {
		this.session = session;
		this.activityCallback = assignActivity;
		this.listener = listener;
		// The property states and params each get their own HashMap copy, so later changes to the
		// caller's map do not reach this ad.
		this.propertyStates = new PropertyStates(new HashMap<String, String>(
				params));
		this.adView = adView;
		this.timestamp = timestamp;
		this.startCallback = startCallback;
		this.params = new HashMap<String, String>(params);
	}
	
	@Override
	public AdEventListener2 getListener() {
		return this.listener;
	}
	
	@Override
	public LoadedParams getLoadedParams() {
		return new LoadedParams(this.timestamp, new AdStateListener() {

			/**
			 * not implementing this
			 */
			@Override
			public void onShown(PlacementType placement) {
			}

			@Override
			public void onClosed(PlacementType placement) {
				LOG.debug("post impresssion");
				// This close hook is the only state event that does anything; shown and clicked
				// are ignored.
				startCallback.call(placement);
			}

			/**
			 * not implementing this
			 */
			@Override
			public void onClicked(PlacementType placement) {
			}

		});
	}
	
	@Override
	public boolean expires() {
		// Ads expire unless the params contain the NOT_EXPIRING_AD key; its value is not checked.
		return !this.params.containsKey("NOT_EXPIRING_AD");
	}


	@Override
	public Promise adView() {
		return adView;
	}

	@Override
	public PropertyStates getPropertyStates() {
		return propertyStates;
	}

	public void onActivity(Activity activity) {
		activityCallback.call(activity);
	}

	public HyprMxOfferSession getSession() {
		return session;
	}
}
