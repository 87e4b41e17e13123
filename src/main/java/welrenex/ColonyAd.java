/*
 * A loaded AdColony interstitial with its load time, view holder, copied parameters and listener.
 * The parameters are copied twice, once into PropertyStates and once for the expiry check, so
 * later property changes do not affect expires. Only the click phase of the impression listener
 * forwards its event to the callback, and show plays the interstitial directly.
 */
package welrenex;

import com.adcolony.sdk.AdColonyInterstitial;

import java.util.HashMap;
import java.util.Map;

public class ColonyAd implements LoadedAd2, AdColonyAd {
	
	private final static Logger log = LoggerFactory
			.getLogger(ColonyAd.class);
	private final long loadTime;
	private final Callback<Void, AdEvent> callback;
	private final AdView2 adView;
	private final PropertyStates propertyStates;
	private final Map<String, String> params;
	private final AdListener2 listener;
	
	private final AdColonyInterstitial interstitial;

	public ColonyAd(long loadTime, Callback<Void, AdEvent> callback, AdView2 adView, Map<String, String> params, AdListener2 adListener2, AdColonyInterstitial interstitial2) {
		this.interstitial = interstitial2;
		this.listener = adListener2;
		propertyStates = new PropertyStates(new HashMap<String, String>(params));
		this.adView = adView;
		this.loadTime = loadTime;
		this.callback = callback;
		this.params = new HashMap<String, String>(params);
	}

	@Override
	public AdListener2 getListener() {
		return listener;
	}

	@Override
	public LoadedParams getLoadedParams() {
		// Each call builds a new LoadedParams, and every one carries the same loadTime.
		return new LoadedParams(loadTime, new ImpressionListener() {
			
			@Override
			public void onShown(AdEvent event) {
				
				
			}
			
			@Override
			public void onClicked(AdEvent event) {
				log.info("post impresssion");
				callback.call(event);
			}

			@Override
			public void onClosed(AdEvent event) {
				
				
			}
		});
	}

	@Override
	public boolean expires() {
		// Only the presence of the key counts; any value, even "false", makes the ad non-expiring.
		return !params.containsKey("NOT_EXPIRING_AD");
	}

	@Override
	public AdView2 adView() {
		return adView;
	}

	@Override
	public PropertyStates getPropertyStates() {
		return propertyStates;
	}

	public void show() {
		// Requires a non-null interstitial.
		interstitial.show();
	}
	
	public AdColonyInterstitial getInterstitial() {
		return interstitial;
	}

}
