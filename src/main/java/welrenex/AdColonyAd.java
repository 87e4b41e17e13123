package welrenex;

import com.adcolony.sdk.AdColonyInterstitial;

/**
 * A loaded AdColony interstitial as the presenters see it ({@link ColonyAd} is the
 * implementation): shown through the SDK, with its interstitial for an
 * {@link AdColonyEventBinder} to listen on.
 */
public interface AdColonyAd extends LoadedAd2 {

	void show();

	AdColonyInterstitial getInterstitial();
}
