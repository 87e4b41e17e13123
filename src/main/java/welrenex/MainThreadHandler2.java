package welrenex;

import android.os.Looper;

/**
 * A {@link MainThreadHandler}: a handler whose dispatch catches and logs
 * every Throwable instead of crashing the app.
 */
public class MainThreadHandler2 extends MainThreadHandler {

	/**
	 * Both constructors pass straight to MainThreadHandler.
	 */
	public MainThreadHandler2(Looper looper) {
		super(looper);
	}

	public MainThreadHandler2() {
		super();
	}
}
