/*
 * Applies placement configuration to the AdClientState held in the state store, running queued
 * ConfigUpdateJobs through JobRunner. In demo mode each job gets a fixed built-in configuration.
 * Otherwise only the first job of a batch is handled: its carried config is applied, or one is
 * fetched from ConfigService. When that first attempt fails, a second fetch is made with a
 * different docall value. Every path that does not throw returns the batch it was given.
 */
package welrenex;

import com.welrenex.engine.CoreValues;
import welrenex.AdClientStateLoader.AdClientState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executor;

public class UpdateConfigRunner extends JobRunner<ConfigUpdateJob> {

    private static final Logger log = LoggerFactory.getLogger(UpdateConfigRunner.class);

    private final Cache2<String, AdClientState> stateStore;
    private final ConfigService configService;

    public UpdateConfigRunner(Executor executor, Queue<ConfigUpdateJob> jobQueue, ConfigService configService, Cache2<String, AdClientState> stateStore) {
        super(jobQueue, 1, 750, 1, executor, false, "UpdateRunner");
        this.stateStore = stateStore;
        this.configService = configService;
    }

    @Override
    protected void beforeRun() {
    }

    @Override
    public void addJob(ConfigUpdateJob job)
    {
        // A job offered while the runner is stopped or suspended is not queued; the runner is
        // restarted instead, and that job is not added.
        if (!isStopped() && !isSuspended())
        {
            super.addJob(job);
        }
        else
        {
            super.restart(false);
        }
    }

    @Override
    protected void afterRun() {
    }

    @Override
    protected void onBatchFailed(List<ConfigUpdateJob> list) {
    }

    @Override
    protected List<ConfigUpdateJob> runJobs(List<ConfigUpdateJob> job) throws JobException {
        log.info("Running Updating config job.");
        // An empty batch returns at once, before get(0) below could throw
        // IndexOutOfBoundsException.
        if (job.size() == 0)
            return job;

        // Demo failures are logged per job and never stop the loop or fail the batch.
        if (CoreValues.isDemoMode()) {
            for (ConfigUpdateJob demoJob : job) {
                try {
                    applyDemoConfig(demoJob);
                } catch (SdkException e) {
                    log.error("ERROR", e);
                }
            }
            return job;
        }

        // Only this first job is processed; any other jobs in the batch are returned with it
        // without their own config being applied.
        ConfigUpdateJob getLastSeq = job.get(0);

        try {
            if (getLastSeq.getConfig() != null) {
                applyConfig(getLastSeq.getConfig(), getLastSeq);
            } else {
                // With no carried config, the service is first asked with docall "2"; a failure
                // falls through to the catches below, which retry with "0".
                requestConfig("2", getLastSeq);
            }
        } catch (SdkRequestException e) {
            log.error("<UpdateConfigRunner><1>, Invalid response: ", e);
            // This fallback runs inside a catch clause, so a JobException thrown here is not
            // caught by the Throwable clause, which only covers the first try block.
            try {
                requestConfig("0", getLastSeq);
            } catch (SdkException e2) {
                log.error("<UpdateConfigRunner><2>, ServiceDAOException: " + e.getMessage(), e);
                throw new JobException("Failed to get config from other docaLl 0");
            }
        } catch (SdkException e) {
            log.error("<UpdateConfigRunner><2>, ServiceDAOException: " + e.getMessage(), e);
            try {
                requestConfig("0", getLastSeq);
            } catch (SdkException e2) {
                log.error("<UpdateConfigRunner><2>, ServiceDAOException: " + e.getMessage(), e);
                throw new JobException("Failed to get config from docaLl 0");
            }
        } catch (Throwable t) {
            throw new JobException("<UpdateConfigRunner><4>, ", t);
        }
        return job;
    }

    private void applyDemoConfig(ConfigUpdateJob job) throws SdkException {
        Set<AdUnit> adSources = new HashSet<AdUnit>();
        List<Integer> prio = new ArrayList<Integer>();
        prio.add(3);
        adSources.add(new AdUnit(10, 10, "10", 3, 50000, prio, 1, 100, 100, true, 1, 100));

        for (AdUnit adSource : adSources) {
            log.debug("term " + adSource.getHeight() + " " + adSource.getKey());
        }

        AdClientState state = null;
        try {
            // A LoadException from the store is rewrapped as an SdkException naming the placement,
            // which runJobs logs and skips in demo mode.
            state = stateStore.get(job.getPlacementId());
        } catch (LoadException e) {
            throw new SdkException("couldn't get states "+job.getPlacementId());
        }
        state.setAdUnits(adSources);
        state.setConfigured(true);
        state.setPcfv("1");
        state.setConfigVersion("5");
        state.setFullscreen(true);
        state.setWidth(1000000);

        state.setHeight(1);
        state.setSkippable(true);
        state.setClickUrl("https://cdn-cf.postitial.com/");
        state.setImpressionUrl("");

        AdBlankingManager.getInstance().addTags(state.getImpressionUrl());
        state.setReady(true);
    }

    /**
     * Sends the placement id, the CoreValues pi and cv, the state's current version and the docall
     * value to ConfigService, then applies the response the same way as a carried config.
     */
    private void requestConfig(String docall, ConfigUpdateJob job) throws SdkException {
        AdClientState state = null;
        try {
            state = stateStore.get(job.getPlacementId());
        } catch (LoadException e) {
            throw new SdkException("couldn't get states "+job.getPlacementId());
        }

        ConfigRequest sendRequest = new ConfigRequest(
                job.getPlacementId(),
                CoreValues.getPI(),
                CoreValues.getCV(),
                state.getCurrentVersion(),
                docall
        );
        AdConfigResponse serviceConfig = configService.getConfig(sendRequest);
        applyConfig(serviceConfig, job);
    }

    /**
     * Copies the response's tracking-event AdUnits and display settings onto the placement state
     * and registers the impression URL with AdBlankingManager. It sets ready last, taken from the
     * response rather than forced to true.
     */
    private void applyConfig(AdConfigResponse config, ConfigUpdateJob job) throws SdkException {
        Set<AdUnit> adSources = config.getTrackingEvents();
        for (AdUnit adSource : adSources) {
            log.debug("term " + adSource.getHeight() + " " + adSource.getKey());
        }
        log.debug("Update Config runner 11");

        AdClientState state = null;
        try {
            state = stateStore.get(job.getPlacementId());
        } catch (LoadException e) {
            throw new SdkException("couldn't get states "+job.getPlacementId());
        }
        log.debug("Update Config runner 1");
        state.setAdUnits(adSources);
        log.debug("Update Config runner 2");
        state.setConfigured(true);
        state.setPcfv(config.getPcfv());
        state.setConfigVersion(config.getConfigVersion());

        state.setFullscreen(config.isFullscreen());
        state.setWidth(config.getWidth());
        state.setHeight(config.getHeight());

        state.setSkippable(config.isSkippable());
        state.setClickUrl(config.getClickUrl());
        state.setImpressionUrl(config.getImpressionUrl());
        AdBlankingManager.getInstance().addTags(config.getImpressionUrl());

        state.setReady(config.isReady());
        log.debug("Update Config runner 3");
    }
}
