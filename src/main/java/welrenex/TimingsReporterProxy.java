/*
 * Acts as a single shared RequestTimingListener that logs each timing event at info level and then
 * forwards the same arguments unchanged to a delegate. The delegate is fetched from
 * ReflectedTimingsReporter when the singleton is built. The proxy keeps no state of its own and
 * adds no checks, so call order and argument validity are whatever callers and the delegate make
 * of them.
 */
package welrenex;

import com.welrenex.timings.ReflectedTimingsReporter;

import java.util.Map;

public class TimingsReporterProxy implements RequestTimingListener {
	
	private static final Logger logger = LoggerFactory.getLogger(TimingsReporterProxy.class);
	
	/**
	 * Built eagerly during class initialization; logger is declared above it, so it already exists
	 * when the constructor runs.
	 */
	private static final TimingsReporterProxy instance = new TimingsReporterProxy();
	
	public static TimingsReporterProxy getInstance() {
		return instance;
	}
	
	/**
	 * Fetched once, while the singleton is built, so an exception from
	 * ReflectedTimingsReporter.getInstance would make initialization of this class fail.
	 */
	private final RequestTimingListener delegate = ReflectedTimingsReporter.getInstance();
	
	@Override
	public void placementRequestStarted(final String placementId) {
		// Logging comes before delegating, so the event is still recorded if the delegate throws.
		logger.info("timings placementedRequestStarted " + placementId);
		delegate.placementRequestStarted(placementId);
	}

	@Override
	public void slotParamsBeforeRequest(final String placementId,
			final String groupSdk, final String slotId, final Map<String, String> paramsMap) {
		logger.info("timings slotParamsBeforeRequest");
		// The parameter map is passed on as the same object, not copied, so the delegate sees the
		// caller's map and any later changes to it.
		delegate.slotParamsBeforeRequest(placementId, groupSdk, slotId, paramsMap);
	}

	@Override
	public void slotParamsAfterRequest(final String placementId,
			final String groupSdk, final String slotId, final Map<String, String> paramsMap) {
		logger.info("timings slotParamsAfterRequest");
		delegate.slotParamsAfterRequest(placementId, groupSdk, slotId, paramsMap);
	}
	
	@Override
	public void placementRequestEnded(final String placementId) {
		logger.info("timings placementRequestEnded " + placementId);
		delegate.placementRequestEnded(placementId);
	}
	
	@Override
	public void groupStarted(final String placementId, final String groupId) {
		logger.info("timings groupStarted " + placementId + " " + groupId);
		delegate.groupStarted(placementId, groupId);
	}
	
	@Override
	public void groupEnded(final String placementId, final String groupId) {
		// Only groupId is logged here, while the delegate still receives both ids.
		logger.info("timings groupEnded " + groupId);
		delegate.groupEnded(placementId, groupId);
	}
	
	@Override
	public void slotStarted(final String placementId, final String groupId, final String slotId) {
		logger.info("timings slotStarted " + placementId + " " + groupId + " " + slotId);
		delegate.slotStarted(placementId, groupId, slotId);
	}
	
	@Override
	public void slotEnded(final String placementId, final String groupId, final String slotId) {
		logger.info("timings slotEnded " + placementId + " " + groupId + " " + slotId);
		// Each slot-level event logs all three ids, separated by spaces.
		delegate.slotEnded(placementId, groupId, slotId);
	}
	
	@Override
	public void slotRequestStarted(final String placementId, final String groupId, final String slotId) {
		logger.info("timings slotRequestStarted " + placementId + " " + groupId + " " + slotId);
		delegate.slotRequestStarted(placementId, groupId, slotId);
	}
	
	@Override
	public void slotRequestEnded(final String placementId, final String groupId, final String slotId) {
		logger.info("timings slotRequestEnded " + placementId + " " + groupId + " " + slotId);
		delegate.slotRequestEnded(placementId, groupId, slotId);
	}
	
}
