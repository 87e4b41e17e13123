/*
 * Turns ad lifecycle calls into jobs queued for logging. Requests, impressions, clicks, retrievals
 * and priority lists each become a job on logJobQueue, stamped with the current time and the next
 * sequence number; apart from markShown, which always queues its job when logging is on, each is
 * skipped when the state has log events disabled. Config refreshes go on configUpdateQueue as
 * ConfigUpdateJobs, through clear or directly when the network client calls back with a response
 * or the state is uninitialised at construction. The sequence counter is kept in the properties
 * cache and saved after each increment.
 */
package welrenex;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public class EventLogger implements AdController2 {
    private static final Logger LOG = LoggerFactory.getLogger(EventLogger.class);

    private final NetworkClient eventSender;
    private final AdClientStateLoader.AdClientState state;
    private final JobRunner<ConfigUpdateJob> configUpdateQueue;
    private final JobRunner<JobBase> logJobQueue;
    private final ConfigProvider<Integer> sequence;
    private final Executor executor;
    private final String sessionTag;
    private final Cache<String, Serializable> properties;
    private final ExecutorService executorService;

    public EventLogger(final AdConfig3 env, final Cache<String, Serializable> properties, final String sessionTag,
                       ExecutorService executorService, AdClientStateLoader.AdClientState state, final JobRunner<ConfigUpdateJob> configUpdateQueue, final JobRunner<JobBase> logJobQueue,
                       Cache2<NetworkClient.Endpoint, HttpURLConnection> primaryConnections, Cache2<NetworkClient.Endpoint, HttpURLConnection> fallbackConnections)
            throws AdException {
        this.logJobQueue = logJobQueue;
        this.configUpdateQueue = configUpdateQueue;
        this.properties = properties;
        this.sessionTag = sessionTag;
        this.executor = new SerialExecutor(executorService);
        this.executorService = executorService;

        // Starts from the stored postitial-logevent-sequence, or 0 when it is missing. Each next()
        // increments under the instance lock and returns the new value, so the first job after a
        // fresh start gets 1.
        this.sequence = new TimeProvider() {
            private int value;

            {
                try {
                    String lastSequence = (String) properties.get("postitial-logevent-sequence");

                    if (lastSequence != null) {
                        value = Integer.parseInt(lastSequence);
                    } else {
                        value = 0;
                    }
                } catch (AdException e) {
                    // If reading fails, the counter restarts at 0 and 0 is written back. This put
                    // has no catch, so its AdException leaves the EventLogger constructor, which
                    // declares it.
                    value = 0;
                    properties.put("postitial-logevent-sequence", String.valueOf(value));
                }
            }

            public synchronized Integer next() {
                value++;
                final int current = value;
                // The value to save is captured before handing off, so the background write stores
                // this call's number even if further calls increment the counter first.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            properties.put("postitial-logevent-sequence", String.valueOf(current));
                        } catch (AdException ex) {
                            LOG.error("ERROR", ex);
                        }
                    }
                });

                return value;
            }

            @Override
            public Object get() {
                return next();
            }
        };

        Callback2<Void, AdConfigResponse> onComplete = new Callback2<Void, AdConfigResponse>() {
            @Override
            public Void call(AdConfigResponse response) {
                // Each response this callback receives from the network client is queued as a
                // config update for this session tag.
                configUpdateQueue.add(new ConfigUpdateJob(response, sessionTag));
                return null;
            }
        };

        AdResultHolder userAgent = new AdResultHolder() {
            // Calls env.getUserAgent() on every get; no value is cached here.
            public String value() {
                return env.getUserAgent();
            }

            @Override
            public Object get() {
                return value();
            }
        };

        this.eventSender = new NetworkClientImpl(primaryConnections, fallbackConnections, onComplete, userAgent);

        this.state = state;

        // An uninitialised state asks for a config straight away, and the job is added from
        // executorService, not from the constructing thread.
        if (!state.isInitialized()) {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    configUpdateQueue.add(new ConfigUpdateJob(sessionTag));
                }
            });
        }
    }

    @Override
    public void markShown(final PlacementType format) {
        LOG.info("log requested " + sessionTag);
        try {
            // last-updated is a Long in milliseconds written by clear. More than seven days
            // (604,800,000 ms) since then forces a config update, and a missing value skips the
            // check. A stale value together with a null format queues two config jobs, one from
            // each clear.
            Long lv = (Long)properties.get("last-updated");
            if (lv != null) {
                if (System.currentTimeMillis() - lv > 1000L * 60 * 60 * 24 * 7) {
                    clear();
                }
            }
        } catch (final AdException impressionException) {
            LOG.error("ERROR", impressionException);
        }
        try {

            if (format == null) {
                LOG.info("adding requested 2");
                clear();
            } else {
                if (state.isLogEventsDisabled()) {
                    LOG.info("adding requested 3");

                    clear();
                } else {
                    LOG.info("adding requested");

                    // Only this path turns logJobQueue on with setEnabled(true); the other methods
                    // add jobs without it.
                    logJobQueue.add(new RequestedJob(System.currentTimeMillis(), sequence.get(),
                            ImpressionEventBuilder.priorityFor(format), sessionTag));
                    logJobQueue.setEnabled(true);
                }
            }
        } catch (AdException ex) {
            // An AdException here, as in the methods below, is rethrown as a RuntimeException
            // without its cause attached.
            throw new RuntimeException("<AdClient><10>, This should never happen");
        }
    }

    @Override
    public void sendFallbackRequest(final AdUnit termination, final int point, final PlacementType format, final
    String serverTag, final int impressionId) {
        try {
            if (!state.isLogEventsDisabled()) {
                LOG.info("adding impression job");

                // String.valueOf(termination.getWidth()) is the unit's width, which
                // NamedTypesSerializer fills from sourceTypeID.
                logJobQueue.add(new ImpressionJob(termination, ImpressionEventBuilder.priorityFor(format),
                        System.currentTimeMillis(), sequence.get(), point, impressionId, serverTag,
                        String.valueOf(termination.getWidth()), sessionTag));
            }
        } catch (AdException e) {
            throw new RuntimeException("<AdClient><11>, This should never happen");
        }
    }

    @Override
    public AdClientStateLoader.AdClientState getResponse() {
        return state;
    }

    @Override
    public void sendRequest(final AdUnit termination, final int point, final PlacementType format, final
    String serverTag, final int impressionId) {

        try {
            LOG.info("logging clicked " + state.isLogEventsDisabled());
            if (!state.isLogEventsDisabled()) {
                logJobQueue.add(new ImpressionRecord(termination, ImpressionEventBuilder.priorityFor(format),
                        System.currentTimeMillis(), sequence.get(), point, impressionId, serverTag, sessionTag));
            }
        } catch (AdException e) {
            throw new RuntimeException("<AdClient><11>, This should never happen");
        }
    }

    @Override
    public void sendRequestWithUrl(final AdUnit termination, final int point, final String serverTag, final int
            impressionId) {
        if (!state.isLogEventsDisabled()) {
            try {
                logJobQueue.add(new RetrievedJob(termination, System.currentTimeMillis(), sequence.get(), point, impressionId,
                        serverTag, String.valueOf(termination.getWidth()), sessionTag));
            } catch (AdException e) {
                throw new RuntimeException("<AdClient><13>, error getting sequence number");
            }
        }
    }

    @Override
    public void reportImpressions(List<Integer> types, PlacementType placementType) {
        try {
            if (!state.isLogEventsDisabled()) {
                logJobQueue.add(new PriorityListJob(ImpressionEventBuilder.priorityFor(placementType),
                        System.currentTimeMillis(), sequence.get(), types, sessionTag));
            }
        } catch (AdException e) {
            throw new RuntimeException("<AdClient><11-a>, This should never happen");
        }
    }

    @Override
    public void addCallback(Callback2<Void, Boolean> callback) {

    }

    @Override
    public void clear() {
        try {
            // Stamps last-updated before queueing, so markShown's seven-day check counts from the
            // latest config request; if the stamp fails, the error is logged and the job is still
            // queued.
            properties.put("last-updated", System.currentTimeMillis());
        } catch (AdException ex) {
            LOG.error("ERROR", ex);
        }

        configUpdateQueue.add(new ConfigUpdateJob(sessionTag));
    }

    @Override
    public void release() {

    }

    @Override
    public Cache<String, Serializable> getCache() {
        return properties;
    }
}
