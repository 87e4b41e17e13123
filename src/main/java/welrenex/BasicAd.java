/*
 * Wraps a loaded ad's load id, view promise and PropertyStates, reporting clicks to an impression
 * callback and deciding expiry from a property snapshot.
 */
package welrenex;

import java.util.HashMap;
import java.util.Map;

public class BasicAd implements LoadedAd2 {

	private static final Logger log = LoggerFactory.getLogger(BasicAd.class);

	private final long loadId;
	private final AdEventListener2 listener;
	private final Promise view;
	private final Map<String, String> properties;
	private final PropertyStates propertyStates;
	private final Callback2<Void, PlacementType> impressionListener;
	
	public BasicAd(long loadId, Callback2<Void, PlacementType> impressionListener, Promise view, PropertyStates propertyStates, AdEventListener2 listener) {
		this.listener = listener;
		// The given PropertyStates is stored and returned as is, so it stays shared with the
		// caller.
		this.propertyStates = propertyStates;
		this.view = view;
		this.loadId = loadId;
		this.impressionListener = impressionListener;
		// Snapshot taken once at construction; properties added to propertyStates later do not
		// change what expires() returns.
		this.properties = new HashMap<String, String>(propertyStates.getProperties());
	}
	@Override
	public AdEventListener2 getListener() {
		return listener;
	}


	@Override
	public LoadedParams getLoadedParams() {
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
