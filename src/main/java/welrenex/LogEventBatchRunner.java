/*
 * Sends queued log jobs in batches. runBatch groups the jobs by placement id and converts each one
 * with the converter registered for its exact class. It then sends one LogEventRequest per
 * placement, carrying that placement's config version and device id. A placement's jobs count as
 * completed only after its send returns, and a changed device id in the response is saved to that
 * placement's state. In demo mode every job is returned as done without sending.
 */
package welrenex;

import com.welrenex.engine.CoreValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;

public class LogEventBatchRunner extends JobRunner<JobBase> {
    private static final Logger LOG = LoggerFactory.getLogger(LogEventBatchRunner.class);

    private final NetworkClient eventClient;
    private final Map<Class<? extends JobBase>, JobConverter<?>> converters;
    private final Cache2<String, AdClientStateLoader.AdClientState> state;

    public LogEventBatchRunner(
            Executor executor, Queue<JobBase> jobQueue, NetworkClient eventClient, Cache2<String,
            AdClientStateLoader.AdClientState> state) {
        super(jobQueue, 1, 750, 25, executor, true);
        // Maps exact job classes to converters; runBatch looks jobs up by getClass(), so only
        // these six classes can be converted.
        converters = new HashMap<Class<? extends JobBase>, JobConverter<?>>();
        converters.put(ImpressionJob.class, new ImpressionEventBuilder());
        converters.put(RequestedJob.class, new RequestedJobMapper());
        converters.put(RetrievedJob.class, new RetrievedJobMapper());
        converters.put(PriorityListJob.class, new PriorityListJobMapper());
        converters.put(TimeoutJob.class, new TimeoutJobMapper());
        converters.put(ImpressionRecord.class, new ClickedJobConverter());

        this.state = state;

        this.eventClient = eventClient;
    }

    @Override
    protected List<JobBase> runBatch(List<JobBase> jobs) {
        try {
            List<JobBase> completed = new ArrayList<JobBase>();
            if (CoreValues.isDemoMode()) {
                return jobs;
            }
            try {
                LOG.warn("Starting logevent batched jobs " + jobs.size());
                Map<String, List<LogEventRequest.Event>> toSend = new HashMap<String, List<LogEventRequest.Event>>();
                Map<String, List<JobBase>> toCompleteMap = new HashMap<String, List<JobBase>>();

                // Process jobs one by one, creating list of events to send and list of jobs to complete
                for (JobBase each : jobs) {
                    List<LogEventRequest.Event> events = toSend.get(each.getPlacementId());
                    List<JobBase> modifyComplete = toCompleteMap.get(each.getPlacementId());
                    // The two maps are filled together for each new placement, so checking events
                    // alone is enough to know that modifyComplete is also missing.
                    if (events == null) {
                        modifyComplete = new ArrayList<JobBase>();

                        events = new ArrayList<LogEventRequest.Event>();

                        toSend.put(each.getPlacementId(), events);
                        toCompleteMap.put(each.getPlacementId(), modifyComplete);

                    }

                    modifyComplete.add(each);

                    // A job whose exact class is not registered gets null here. The resulting
                    // NullPointerException is wrapped as a JobRunException and fails the whole
                    // batch.
                    JobConverter<JobBase> builder = (JobConverter<JobBase>) converters.get(each.getClass());
                    LogEventRequest.Event temp = builder.toEvent(each);
                    events.add(temp);
                }

                for (final Map.Entry<String, List<LogEventRequest.Event>> each : toSend.entrySet()) {
                    List<LogEventRequest.Event> singleToSend = each.getValue();

                    String partnerId = each.getKey();

                    // The state for each placement comes from the state cache by placement id, so
                    // each request carries that placement's own config version and device id.
                    AdClientStateLoader.AdClientState eachState = state.get(each.getKey());

                    LOG.warn("log event made events " + singleToSend.size());

                    LogEventRequest req = new LogEventRequest(
                            eachState.getConfigVersion(),
                            singleToSend,
                            partnerId,
                            CoreValues.getPI(),
                            CoreValues.getCV(),
                            eachState.getDeviceId(),
                            "2");

                    String reqDeviceId = req.getDeviceId();

                    ThreePartKey response = eventClient.send(req);

                    try {

                        String resDeviceId = response.getDeviceId();

                        if (!resDeviceId.equals(reqDeviceId)) {

                            // Saving a changed device id means the next request for this placement
                            // sends the id the server returned.
                            eachState.setDeviceId(resDeviceId);
                        }
                    } catch (NumberFormatException e1) {
                        LOG.error("ERROR:", e1);
                    }

                    // If no exception, then we've succeeded
                    LOG.warn("Log event response: " + response);

                    // Jobs are marked completed one placement at a time, and only after that
                    // placement's send has returned.
                    completed.addAll(toCompleteMap.get(each.getKey()));
                }

            } catch (SdkRequestException e) {
                // An SdkRequestException ends the loop without being rethrown, so runBatch still
                // returns the jobs of placements sent before it; other failures throw and return
                // no list.
                LOG.error("<LogImpressionRunner><1>, Invalid response: ", e);
            } catch (SdkException e) {
                LOG.error("<LogImpressionRunner><2>, ERROR:", e);
                throw new JobRunException("<LogImpressionRunner><3>, ERROR");
            } catch (Throwable t) {
                throw new JobRunException("<LogImpressionRunner><3>, ", t);
            }

            return completed;
        } catch (Throwable thrown) {
            // Everything thrown above, including the JobRunException, is rethrown unchanged
            // through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    protected void onStart() {

    }

    @Override
    protected void onStop() {

    }

    @Override
    protected void onBatchFailed(List<JobBase> jobs) {
        LOG.error("Failed to send jobs " + jobs.size());
    }

    // Rethrows a checked exception that the overridden method does not declare.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
