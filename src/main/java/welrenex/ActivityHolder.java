package welrenex;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Holds an activity without keeping it alive: once it is collected {@link #getActivity()} gives
 * null.
 */
public class ActivityHolder {

	private final WeakReference<Activity> activity;

	public ActivityHolder(Activity activity) {
		this.activity = new WeakReference<Activity>(activity);
	}

	public Activity getActivity() {
		return activity.get();
	}
}
