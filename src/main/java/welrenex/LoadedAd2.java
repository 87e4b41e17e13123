package welrenex;

/**
 * A successfully created ad, as opposed to NoAd.
 */
public interface LoadedAd2 extends AdResult {

	LoadedParams getLoadedParams();
	
	boolean expires();
	
	AdView2 adView();
	
	PropertyStates getPropertyStates();
	
	AdListener2 getListener();
}
