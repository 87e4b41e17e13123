/*
 * Represents an ad returned before its content has loaded, holding the root view promise, creation
 * time, start callback and a property-state map. Its state listener runs the start callback on a
 * click and marks ON_DISMISSED on close, forwarding the close to whichever event listener is
 * current.
 */
package welrenex;

import java.util.HashMap;
import java.util.Map;

public class LoadedAd4 implements LoadedAd2{
	
	/**
	 * No-op default until setListener replaces it.
	 */
	private AdEventListener2 listener=new AdEventListener2(){

		@Override
		public void onShown() {
			
		}

		@Override
		public void onClosed() {
			
		}};
	
    private static final Logger LOG=LoggerFactory.getLogger(LoadedAd4.class);
	private final Promise view;
	private final long createdAt;
	private final PropertyStates propertyStates;
	private final Callback2<Void, PlacementType> startCallback;
	private final Map<String, String> params;
	private MacroExpander adCallbacks;
	
	public LoadedAd4(long createdAt,Callback2<Void, PlacementType> start,Promise view,Map<String,String> params){
		// Property states and params each get their own copy, so property changes never alter
		// params or what expires() sees.
		this.propertyStates=new PropertyStates(new HashMap(params));
		this.view=view;
		this.createdAt=createdAt;
		this.startCallback=start;
		this.params=new HashMap(params);
	}
	
	@Override
	public AdEventListener2 getListener() {
		return listener;
	}
	
	public void setListener(AdEventListener2 listener){
		this.listener=listener;
	}
	
	@Override
	public LoadedParams getLoadedParams() {
		// Each call builds a new LoadedParams and listener; onClosed reads the listener field at
		// close time, so a later setListener still takes effect.
		return new LoadedParams(createdAt,new AdStateListener() {
			@Override
			public void onShown(PlacementType type) {
	    		
			}
			
			@Override
			public void onClicked(PlacementType type) {
				LOG.debug("post impresssion");
				startCallback.call(type);
			}

			@Override
			public void onClosed(PlacementType type) {
				getPropertyStates().setProperty("ON_DISMISSED", "true");
				listener.onClosed();
			}});
	}

	@Override
	public boolean expires() {
		// Expires unless NOT_EXPIRING_AD was a key in the constructor params.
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

	public MacroExpander getAdCallbacks() {
		return adCallbacks;
	}

	public void setAdCallbacks(MacroExpander adCallbacks) {
		this.adCallbacks = adCallbacks;
	}

}
