package welrenex;

import android.os.Looper;

/**
 * A {@link MainThreadHandler}: a handler whose dispatch catches and logs
 * every Throwable instead of crashing the app.
 */
public class BaseHandler extends MainThreadHandler {

	public BaseHandler(Looper looper) {
		super(looper);
	}

	public BaseHandler() {
		super();
	}
}
