/*
 * Contract for a loaded ad: load details, expiry, view, properties and listener.
 */
package welrenex;

public interface LoadedAd2 extends AdResult {

	LoadedParams getLoadedParams();
	
	boolean expires();
	
	Promise adView();
	
	PropertyStates getPropertyStates();
	
	AdEventListener2 getListener();
}
