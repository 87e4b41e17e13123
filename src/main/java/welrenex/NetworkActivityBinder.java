package welrenex;

import android.app.Activity;

/**
 * The Activity hook that WelreNexInterstitialAd's attach and detach call for the InMobi module
 * (the one module attach reaches through no other hook): InMobi loads need an Activity, so the
 * module's pending and later loads get it here, and null clears it.
 */
public final class NetworkActivityBinder {

	private NetworkActivityBinder() {
	}

	/**
	 * The Activity is passed on unchanged, and null is passed through as well.
	 */
	public static void setActivity(Activity activity) {
		OtherAdProvider.setActivity(activity);
	}
}
