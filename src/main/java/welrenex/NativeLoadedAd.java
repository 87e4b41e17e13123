/*
 * Wraps a loaded native ad as a LoadedAd2 and exposes the underlying NativeAd. Its impression
 * callback, which the loader uses to bind the ad response to its view group and register the
 * impression, runs only from the onClicked hook of the state listener returned by getLoadedParams.
 * The property states and the expiry map are separate copies of the given params.
 */
package welrenex;

import com.smaato.soma.nativead.NativeAd;

import java.util.HashMap;
import java.util.Map;

public class NativeLoadedAd implements LoadedAd2 {

	private final long loadTime;
	private final Callback2<Void, PlacementType> impressionCallback;
	private final Promise view;
	private final PropertyStates propertyStates;
	private final Map<String, String> params;

	private static final Logger log = LoggerFactory.getLogger(NativeLoadedAd.class);

	private final AdEventListener2 listener;

	public NativeAd getNativeAd() {
		return nativeAd;
	}

	private final NativeAd nativeAd;

	public NativeLoadedAd(long time, Callback2<Void, PlacementType> callback, Promise view, Map<String, String> params, AdEventListener2 listener,
						  NativeAd nativeAd) {
		this.nativeAd = nativeAd;
		this.listener = listener;
		// Built from its own copy, so changes made through getPropertyStates reach neither params
		// nor the caller's map.
		propertyStates = new PropertyStates(new HashMap<String, String>(params));
		this.view = view;
		this.loadTime = time;
		this.impressionCallback = callback;
		this.params = new HashMap<>(params);
	}

	@Override
	public AdEventListener2 getListener() {
		return listener;
	}

	@Override
	public LoadedParams getLoadedParams() {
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
		// Returns true unless NOT_EXPIRING_AD is present; its value is not read.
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
