package welrenex;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread, through a {@link MainThreadHandler} so a
 * failing task is logged instead of crashing the app.
 */
public class DefaultScheduler implements Scheduler {

	private final Handler handler;

	public DefaultScheduler() {
		// Bound to the main looper, so tasks run on the main thread whichever thread posts them.
		this.handler = new MainThreadHandler(Looper.getMainLooper());
	}

	@Override
	public void postDelayed(Runnable runnable, long delayMs) {
		handler.postDelayed(runnable, delayMs);
	}

	@Override
	public void post(Runnable runnable) {
		handler.post(runnable);
	}
}
