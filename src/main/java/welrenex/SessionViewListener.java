package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

/**
 * {@link TapjoyController} under the names TapjoyAdFactory drives it by: prepare and start a
 * request, attach the activity, poll for failure or a loaded placement and hand out the loaded
 * {@link SessionView}.
 */
public class SessionViewListener extends TapjoyController {

	public SessionViewListener(Context context, String sdkKey, String placementName, boolean rewardOnVideo,
			Map<String, String> params, boolean skipConnect, boolean loggingEnabled, boolean limited) {
		// Every argument goes to TapjoyController unchanged. This class only renames its methods.
		super(context, sdkKey, placementName, rewardOnVideo, params, skipConnect, loggingEnabled, limited);
	}

	/**
	 * Drops the current adapter, so the next {@link #startRequest()} builds a fresh one.
	 */
	public void prepareRequest() {
		releaseAdapter();
	}

	/**
	 * Builds the adapter; it connects at once if an activity is attached, else on {@link #attach}.
	 */
	public void startRequest() {
		initAdapter();
	}

	public void attach(Activity activity) {
		// May come before or after startRequest. The adapter connects once both have happened.
		setActivity(activity);
	}

	/**
	 * Whether the current adapter's connect or content request failed (TapjoyController's
	 * {@link #isReady()} reports exactly that).
	 */
	public boolean hasFailed() {
		return isReady();
	}

	/**
	 * Whether the placement's content can be shown.
	 */
	public boolean isLoaded() {
		// Use this, not hasFailed, to decide whether show may be called.
		return isAdAvailable();
	}

	/**
	 * The current adapter, null before {@link #startRequest()}.
	 */
	public SessionView getSessionView() {
		// Check for null before calling show.
		return getAdapter();
	}
}
