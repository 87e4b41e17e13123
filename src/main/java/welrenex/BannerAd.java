package welrenex;

import android.app.Activity;

/**
 * A loaded ad that is shown by its network on an Activity, with a session view the presenters
 * listen to ({@link BannerView2}).
 */
public interface BannerAd extends LoadedAd2 {

	/**
	 * The session to listen to, or null when the ad has none.
	 */
	BannerView2 getView();

	/**
	 * The same as {@link #getView()} (the name InterstitialAdHandler uses).
	 */
	default BannerView2 getBannerView() {
		return getView();
	}

	/**
	 * Shows the ad on the given activity.
	 */
	void show(Activity activity);
}
