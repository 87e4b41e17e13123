/*
 * Presents a loaded InMobi interstitial as a VideoAd. Showing goes through the supplied show
 * callback, and clicks reported through the loaded params reach the impression callback.
 * getPlayer() rewires the loader's listener so that the loader's events drive the player's
 * listener.
 */
package welrenex;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class InterstitialLoadedAd2 implements VideoAd {

    private static final Logger LOG = LoggerFactory.getLogger(InterstitialLoadedAd2.class);
    
    private final Map<String, String> params;
    private final Promise view;
    private final long timestamp;
    private final PropertyStates propertyStates;
    private final Callback2<Void, PlacementType> impressionCallback;
    private final Callback2<Void, Activity> showCallback;

    public InterstitialLoadedAd2(long timestamp,Callback2<Void, PlacementType> impressionCallback,Promise create, Map<String,String> params, 
    		final AdEventListener2 listener,
    		Callback2<Void, Activity> showCallback,
            InMobiInterstitialLoader interstitial) {
    	this.interstitial = interstitial;
    	this.showCallback=showCallback;
    	this.listener = listener;
        // propertyStates and params are built from two separate copies of the incoming map, so
        // setting a property never changes what expires() reads.
        this.propertyStates = new PropertyStates(new HashMap<String,String>(params));
        this.view = create;
        this.timestamp= timestamp;
        this.impressionCallback=impressionCallback;
        this.params = new HashMap<String,String>(params);
    }
    
    private final AdEventListener2 listener;
	private final InMobiInterstitialLoader interstitial;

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
            public void onClicked(PlacementType fromTracking) {
                LOG.debug("post impresssion");
                // Only a click forwards to the impression callback; shown and closed are ignored.
                impressionCallback.call(fromTracking);

            }

            @Override
            public void onClosed(PlacementType placementType) {

            }
        });
    }

    @Override
    public boolean expires() {
        // The ad is non-expiring only when the NOT_EXPIRING_AD key is present, whatever its value.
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

	public void show(Activity activity) {
		// The callback decides whether anything is shown; the one built in OtherAdSource first
		// checks that the holder is still loaded.
		showCallback.call(activity);		
	}
	
	public InMobiInterstitialLoader getInterstitial(){
		// Returns the loader this ad was built with, the same one getPlayer() attaches its
		// listener to.
		return interstitial;
	}

	/**
	 * The loader's events under the player's names (displayed is the video's start, rewarded its
	 * end); the player tracks no VAST video.
	 */
	@Override
	public VideoPlayer getPlayer() {
		// Only setListener is overridden, and every constructor argument is null.
		return new VideoPlayer(null, null, null, null, null, null, null) {
			@Override
			public void setListener(final VideoPlayerEvents.Listener events) {
				// This replaces the loader's current listener, so only the most recently set
				// player listener receives events.
				interstitial.setListener(new InterstitialHolder.InterstitialListener() {
					@Override
					public void onRewarded(boolean skipped) {
						events.onVideoCompleted(skipped);
					}

					@Override
					public void onDisplayed() {
						events.onVideoStarted();
					}

					@Override
					public void onDismissed() {
						events.onDismissed();
					}

					@Override
					public void onClicked() {
						events.onClicked();
					}
				});
			}
		};
	}

}
