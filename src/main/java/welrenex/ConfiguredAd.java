/*
 * Wraps a loaded ad's id, view promise and properties for the LoadedAd2 contract and carries an
 * AdConfig2 for callers to read back. Clicks reported through the LoadedParams listener are
 * forwarded to the impression callback, and expiry depends on a marker property.
 */
package welrenex;

import java.util.HashMap;
import java.util.Map;

public class ConfiguredAd implements LoadedAd2 {

	private static final Logger log = LoggerFactory.getLogger(ConfiguredAd.class);

	private final long loadId;
	private final AdEventListener2 listener;
	private final Promise view;
	private final Map<String, String> properties;
	private final PropertyStates propertyStates;
	private final Callback2<Void, PlacementType> impressionListener;
	private final AdConfig2 config;
	public ConfiguredAd(long loadId, Callback2<Void, PlacementType> impressionListener, Promise view, Map<String, String> properties, AdEventListener2 listener, AdConfig2 config) {
		this.config = config;
		this.listener = listener;
		// Two independent copies of properties are made: one backs PropertyStates, the other is
		// kept for the expiry check.
		propertyStates = new PropertyStates(new HashMap<String, String>(properties));
		this.view = view;
		this.loadId = loadId;
		this.impressionListener = impressionListener;
		this.properties = new HashMap<String, String>(properties);
	}
	
	
	public AdConfig2 getAdConfig() {
		return config;
	}


	@Override
	public AdEventListener2 getListener() {
		return listener;
	}


	@Override
	public LoadedParams getLoadedParams() {
		// A new listener is built on each call, all sharing the same impressionListener.
		return new LoadedParams(loadId, new AdStateListener(){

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
			}});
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
}
