package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.Set;

/**
 * Trigger for the user leaving a tagged screen of the app. A screen is tagged when one of the
 * tags names its activity class (full or simple name). When such an activity pauses the decision
 * is open; it is settled by the next {@link #reset(Activity)}: another activity means the user
 * moved on from the tagged screen (show), the same activity again means they came back to it (no
 * show).
 */
public class ActivityWatcher {

	private final ConfigProvider<Set<String>> tags;

	private final TriggerListener listener;

	private String pausedTagged;

	public ActivityWatcher(Context context, ConfigProvider<Set<String>> tags, TriggerListener listener) {
		this.tags = tags;
		this.listener = listener;
	}

	public void onPaused(Activity activity) {
		if (activity == null || !isTagged(activity)) {
			return;
		}
		synchronized (this) {
			pausedTagged = activity.getClass().getName();
		}
		listener.onDetermining();
	}

	/**
	 * An activity of the app is in front again.
	 */
	public void reset(Activity activity) {
		String paused;
		synchronized (this) {
			paused = pausedTagged;
			pausedTagged = null;
		}
		if (paused == null) {
			return;
		}
		if (activity != null && !paused.equals(activity.getClass().getName())) {
			listener.onShow();
		} else {
			listener.onNoShow();
		}
	}

	private boolean isTagged(Activity activity) {
		Set<String> current = tags.get();
		if (current == null) {
			return false;
		}
		String name = activity.getClass().getName();
		String simpleName = activity.getClass().getSimpleName();
		for (String tag : current) {
			if (tag != null && tag.length() > 0 && (tag.equals(name) || tag.equals(simpleName))) {
				return true;
			}
		}
		return false;
	}
}
