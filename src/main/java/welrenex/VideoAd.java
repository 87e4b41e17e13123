package welrenex;

import android.app.Activity;

/**
 * A loaded video ad that is shown on an Activity, with a player the presenters listen to for the
 * video's start and end ({@link VideoPlayerEvents}).
 */
public interface VideoAd extends LoadedAd2 {

	/**
	 * The ad's player, or null when it has none; the ad is still shown then, without video events.
	 */
	VideoPlayer getPlayer();

	/**
	 * Shows the ad on the given activity.
	 */
	void show(Activity activity);
}
