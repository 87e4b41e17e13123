package welrenex;

import android.os.Looper;

/**
 * Guards code that blocks while it waits for callbacks delivered on the main
 * thread: such code must not itself run on the main thread, or it would wait
 * forever.
 */
public class ThreadCheck {

	private static final Logger log = LoggerFactory.getLogger(ThreadCheck.class);

	/**
	 * @throws IllegalStateException when called on the main thread
	 */
	public void check() {
		// Compared by identity. A thread without a Looper gives null, so it passes.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			log.error("blocking wait called on the main thread");
			throw new IllegalStateException("must not be called on the main thread");
		}
	}
}
