package welrenex;

import android.app.Activity;

/**
 * A loaded Tapjoy placement as the presenters see it: whether its content can be shown, showing it
 * on an activity, and the listener that hears how the shown content ends. {@link TapjoyAdapter} is
 * the implementation.
 */
public interface SessionView {

	/**
	 * Whether the placement's content is ready or available to show.
	 */
	boolean isReady();

	/**
	 * Shows the placement's content once it can be shown (see {@link TapjoyAdapter#show(Activity)}).
	 */
	void show(Activity activity);

	/**
	 * Sets the listener that hears the video start, finish (skipped or rewarded), dismissal and
	 * purchase requests of the shown content.
	 */
	void setListener(TapjoyController.AdListener listener);
}
