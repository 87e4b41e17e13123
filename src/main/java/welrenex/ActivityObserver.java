package welrenex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Trigger for the user leaving the app (home press, another app). When the app reports that its
 * activity paused, the decision is open: if an activity of the app resumes next the user only
 * moved within the app (no show); if instead the app's last started activity stops, the app went
 * to the background (show). It follows the activities through the application's lifecycle
 * callbacks.
 */
public class ActivityObserver {

	private static final Logger log = LoggerFactory.getLogger(ActivityObserver.class);

	private final TriggerListener listener;

	private int started;

	private boolean pending;

	public ActivityObserver(Context context, TriggerListener listener) {
		this.listener = listener;
		Context app = context.getApplicationContext();
		if (app instanceof Application) {
			((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

				@Override
				public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				}

				@Override
				public void onActivityStarted(Activity activity) {
					synchronized (ActivityObserver.this) {
						started++;
					}
				}

				@Override
				public void onActivityResumed(Activity activity) {
					if (settle()) {
						ActivityObserver.this.listener.onNoShow();
					}
				}

				@Override
				public void onActivityPaused(Activity activity) {
				}

				@Override
				public void onActivityStopped(Activity activity) {
					boolean left;
					synchronized (ActivityObserver.this) {
						// Activities started before this observer was made are not counted.
						started = Math.max(0, started - 1);
						left = started == 0 && !activity.isChangingConfigurations();
					}
					if (left && settle()) {
						log.debug("app left the foreground");
						ActivityObserver.this.listener.onShow();
					}
				}

				@Override
				public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
				}

				@Override
				public void onActivityDestroyed(Activity activity) {
				}
			});
		} else {
			log.debug("no application to watch activities on");
		}
	}

	/**
	 * The app's activity paused: the app may be leaving.
	 */
	public void onActivityPaused() {
		synchronized (this) {
			pending = true;
		}
		listener.onDetermining();
	}

	private synchronized boolean settle() {
		if (!pending) {
			return false;
		}
		pending = false;
		return true;
	}
}
