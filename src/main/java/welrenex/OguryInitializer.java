package welrenex;

import io.presage.Presage;

/**
 * Brings up the Ogury SDK's singleton once per process, when the first AdColony request runs. The
 * SDK is started with its key and activity by OguryAdProvider; nothing more is known here.
 */
public class OguryInitializer {

	private static final Logger LOG = LoggerFactory.getLogger(OguryInitializer.class);

	/**
	 * Static, so the SDK is brought up at most once per process, whichever instance asks.
	 */
	private static boolean initialized;

	public void initialize() {
		synchronized (OguryInitializer.class) {
			if (initialized) {
				return;
			}
			// The flag is set before the SDK call, so a first call that fails is never retried.
			initialized = true;
		}
		// Runs outside the lock, so the SDK call never holds the class monitor.
		LOG.info("ogury sdk instance " + Presage.getInstance());
	}
}
