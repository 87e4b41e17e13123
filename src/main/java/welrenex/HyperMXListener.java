package welrenex;

import android.app.Activity;
import android.content.Intent;

import com.hyprmx.android.sdk.HyprMXHelper;

/**
 * Hears how a HyprMX offer shown from InterstitialActivity ended. The offer's screen returns its
 * outcome to the activity as an activity result, which the activity hands to
 * {@link #handleActivityResult}.
 */
public abstract class HyperMXListener implements HyprMXHelper.HyprMXListener {

	private static final Logger LOG = LoggerFactory.getLogger(HyperMXListener.class);

	/**
	 * Turns the result of an offer's screen into the listener's callback: {@link Activity#RESULT_OK}
	 * means the offer was completed, any other result that it was cancelled. The result carries no
	 * offer, so the callbacks get null.
	 */
	public static void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data,
			HyperMXListener listener) {
		// Logged before the null check, so every result reaches the log even without a listener.
		LOG.debug("hypermx activity result " + requestCode + " " + resultCode + " on " + activity);
		if (listener == null) {
			return;
		}
		// Every code but RESULT_OK, RESULT_CANCELED included, counts as cancelled. onUserOptedOut
		// and onNoContentAvailable are never called from here.
		if (resultCode == Activity.RESULT_OK) {
			listener.onOfferCompleted(null);
		} else {
			listener.onOfferCancelled(null);
		}
	}
}
