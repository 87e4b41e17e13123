package welrenex;

import android.os.Looper;

/**
 * A {@link MainThreadHandler}: a handler whose dispatch catches and logs
 * every Throwable instead of crashing the app.
 */
public class SafeHandler extends MainThreadHandler {

	public SafeHandler(Looper looper) {
		super(looper);
	}

	/**
	 * Without a looper, the choice is left to MainThreadHandler's own constructor.
	 */
	public SafeHandler() {
		super();
	}
}
