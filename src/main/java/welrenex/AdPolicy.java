package welrenex;

import welrenex.AdClientStateLoader.AdClientState;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;

/**
 * A placement's pick rules, kept in the placement's property store so that they outlive the
 * load that reads them. Each unit's first roll of a config version uses its first percentage,
 * every later roll its subsequent percentage; a new config version gives every unit its first
 * roll again. The policy also counts the placement's skipped loads. Writes go to the store on
 * the executor.
 */
public class AdPolicy {
	private static final Logger LOG = LoggerFactory.getLogger(AdPolicy.class);

	private static final String ROLLED_PREFIX = "ad-policy-rolled-";
	private static final String SKIP_COUNT = "ad-policy-skip-count";

	public enum Possibility {
		FIRST_POSSIBILITY, SUBSEQUENT_POSSIBILITY
	}

	private final AdClientState state;
	private final Cache<String, Serializable> properties;
	private final ExecutorService executor;
	private volatile int count;

	public AdPolicy(AdClientState state, Cache<String, Serializable> properties, ExecutorService executor) {
		this.state = state;
		this.properties = properties;
		this.executor = executor;
		int stored = 0;
		try {
			Serializable value = properties.get(SKIP_COUNT);
			if (value != null) {
				stored = Integer.parseInt(value.toString());
			}
		} catch (Throwable e) {
			LOG.error("ERROR reading skip count", e);
		}
		this.count = stored;
	}

	/**
	 * FIRST_POSSIBILITY the first time a unit is rolled for under the current config version,
	 * SUBSEQUENT_POSSIBILITY after that.
	 */
	public synchronized Possibility getPossibility(AdUnit unit) {
		final String key = ROLLED_PREFIX + state.getConfigVersion() + "-" + unit.getHeight();
		boolean rolled = false;
		try {
			rolled = properties.get(key) != null;
		} catch (Throwable e) {
			LOG.error("ERROR reading roll", e);
		}
		if (rolled) {
			return Possibility.SUBSEQUENT_POSSIBILITY;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					properties.put(key, "true");
				} catch (Throwable e) {
					LOG.error("ERROR saving roll", e);
				}
			}
		});
		return Possibility.FIRST_POSSIBILITY;
	}

	/**
	 * Counts a load that ended because this unit was not picked.
	 */
	public synchronized void recordSkip(AdUnit unit) {
		count++;
		final int current = count;
		LOG.debug("skipped unit " + unit.getHeight() + ", skips " + current);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					properties.put(SKIP_COUNT, String.valueOf(current));
				} catch (Throwable e) {
					LOG.error("ERROR saving skip count", e);
				}
			}
		});
	}

	/**
	 * The number of loads of this placement that ended in a skip.
	 */
	public int getCount() {
		return count;
	}
}
