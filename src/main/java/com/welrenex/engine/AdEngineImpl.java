/*
 * Serves ad requests through one process-wide AdController. getInstance builds it from an
 * AdConfig3; if construction throws, it substitutes a do-nothing controller and flags a cache wipe
 * for the next start. loadAd throttles callers with a shared timestamp list and hands each
 * accepted request to the large pool. There, loadAdInternal either presents an ad the request
 * already holds or builds an AdLoader3 wired to the placement's AdController2. Results reach
 * callers through a WeakRequest wrapper on the small callbackThreads pool. presentIfLoaded and
 * CachedAdHandler consume loaded results and report impressions.
 */
package com.welrenex.engine;

import com.welrenex.android.GDPR;
import com.welrenex.android.GDPRConsent;
import com.welrenex.engine.loader.LoadedAd;

import welrenex.AdClientCallbacks;
import welrenex.AdClientManager;
import welrenex.AdConfig3;
import welrenex.AdController;
import welrenex.AdController2;
import welrenex.AdError;
import welrenex.AdEventListener;
import welrenex.AdException;
import welrenex.AdLoader3;
import welrenex.AdModuleLoader;
import welrenex.AdPolicy;
import welrenex.AdResult;
import welrenex.AdSlot;
import welrenex.AdStrategyFactory;
import welrenex.CachePaths;
import welrenex.Callback2;
import welrenex.ExecutorHolder;
import welrenex.ExecutorWrapper;
import welrenex.IpAddressUpdater;
import welrenex.Logger;
import welrenex.LoggerFactory;
import welrenex.ParamsValidator;
import welrenex.PlacementType;
import welrenex.PreferenceStore;
import welrenex.SkippedAdResult;
import welrenex.TimingsReporterProxy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AdEngineImpl implements AdController {
    private static final Logger LOG = LoggerFactory.getLogger(AdEngineImpl.class);
    /**
     * Once non-null it holds a real engine or a no-op controller, and later getInstance calls
     * return it unchanged; with a null config and no instance, getInstance returns null.
     */
    private static AdController instance;

    private final AdClientManager loaderManager;
    /**
     * Shared large pool from ExecutorHolder: runs loadAdInternal tasks and is handed to
     * AdModuleLoader, AdLoader3 and WeakRequest.
     */
    private final ExecutorWrapper executor;
    private final AdConfig3 engineConfig;
    /**
     * Fixed pool owned by this engine, shared by AdClientManager and every AdPolicy built in
     * loadAdInternal.
     */
    private final ExecutorWrapper loadPool;
    /**
     * Small shared pool on which every result callback to a request is delivered, so request code
     * never runs on the loading thread.
     */
    public final ExecutorService callbackThreads;
    /**
     * Timestamps of accepted loadAd calls, newest at the head and oldest at the tail; static so
     * the throttle spans all callers, and guarded by synchronizing on the list itself.
     */
    private static final LinkedList<Long> recentRequests = new LinkedList<>();


    /**
     * Reached only through getInstance; the 5-thread pool is created here and passed into the
     * client manager.
     */
    private AdEngineImpl(final AdConfig3 config) {
        this.engineConfig = config;

        this.loadPool = new ExecutorWrapper(Executors.newFixedThreadPool(5));
        this.loaderManager = new AdClientManager(config, loadPool);
        this.callbackThreads = ExecutorHolder.getInstance().getSmallPool();
        this.executor = ExecutorHolder.getInstance().getLargePool();
    }

    /**
     * Synchronized on the class so concurrent first calls cannot build two engines; any Exception
     * during setup is caught below and turned into a no-op controller.
     */
    public static synchronized AdController getInstance(final AdConfig3 config) {
        PreferenceStore props = null;
        try {
            if (AdEngineImpl.instance == null) {
                if(config != null){
                    // Read before anything else that can throw, so the catch block can set the
                    // wipe flag in this store.
                    props = config.getPreferences("ad-engine-props");
                    // A previous failed start asked for the cached configuration to be wiped
                    if(props.getBoolean("deleteEverything", false)){
                        // Cleared before the wipe starts, so the wipe runs once per time the flag
                        // was set, even if deleting fails.
                        props.putBoolean("deleteEverything", false);
                        
                        AdEngineImpl.instance = new AdController() {
                            @Override
                            public void loadAd(final AdClientCallbacks request) {
                            }
    
                            @Override
                            public boolean isAdLoaded(final AdClientCallbacks request) {
                                return false;
                            }
    
                            @Override
                            public void presentIfLoaded(final AdClientCallbacks request) {
                            }
    
                            @Override
                            public void cancel(final AdClientCallbacks request) {
                            }
    
                            @Override
                            public void attached() {
                            }
    
                            @Override
                            public void detached() {
                            }
    
                        };
                        // The delete runs on a new thread so getInstance does not wait on disk
                        // work; the set holds the one directory name, resolved against config, and
                        // any failure is only logged.
                        new Thread(new Runnable() {
                            
                            @Override
                            public void run() {
                                try{
                                    Set<String> clearDirectories = new HashSet<String>();
                                    clearDirectories.add("postitial-configuration");
                                    
                                    for(String clearDir : clearDirectories){
                                        ParamsValidator.deleteRecursively(
                                                CachePaths.resolveDir(clearDir, config).getAbsolutePath()
                                                );
                                    }
                                } catch (final Throwable ex) {
                                    AdEngineImpl.LOG.error("ERROR", ex);
                                }
                            }
                        }).start();
                    }
                    // Runs whether or not a wipe was scheduled; if this constructor throws, the
                    // catch below replaces the instance.
                    AdEngineImpl.instance = new AdEngineImpl(config);
                }
            }
        } catch (final Exception e) {
            // props is non-null only if getPreferences returned before the failure, so the next
            // start can wipe the cached configuration.
            if(props != null){
                props.putBoolean("deleteEverything", true);
            }
            // Fallback controller whose methods do nothing and whose isAdLoaded answers false, so
            // callers keep working with no ads.
            AdEngineImpl.instance = new AdController() {
                @Override
                public void loadAd(final AdClientCallbacks request) {
                }

                @Override
                public boolean isAdLoaded(final AdClientCallbacks request) {
                    return false;
                }

                @Override
                public void presentIfLoaded(final AdClientCallbacks request) {
                }

                @Override
                public void cancel(final AdClientCallbacks request) {
                }

                @Override
                public void attached() {
                }

                @Override
                public void detached() {
                }

            };
            LOG.error("ERROR", e);
            // CoreValues.ENVIRONMENT is an empty string, so this comparison is false and the
            // failure is only logged.
            if (CoreValues.ENVIRONMENT.equalsIgnoreCase("dev")) {
                throw new RuntimeException("Failed to load AdEngine");
            }
        }
        return AdEngineImpl.instance;
    }

    /**
     * Records the request start, applies the throttle, then runs loadAdInternal on the large pool
     * so the caller does not block; errors inside that task are logged, never returned.
     */
    @Override
    public void loadAd(final AdClientCallbacks request) {

        TimingsReporterProxy.getInstance().placementRequestStarted(request.getPlacementId());

        try {
            // Rejects the request when 20 or more were made within the last 10 seconds
            synchronized (AdEngineImpl.recentRequests) {
                // Example: at a clock of 100000 ms the threshold is 90000; stamps older than that
                // are trimmed from the tail, which holds the oldest because new stamps go to the
                // head.
                final long threshold = System.currentTimeMillis() - 10000;
                while ((AdEngineImpl.recentRequests.size() > 0) && (AdEngineImpl.recentRequests.peekLast().longValue() < threshold)) {
                    AdEngineImpl.recentRequests.pollLast();
                }
                // With 20 stamps still inside the window, the 21st call is refused: the caller
                // gets onNotLoaded on its own thread and no stamp is added, so refusals do not
                // extend the window.
                if (AdEngineImpl.recentRequests.size() >= 20) {
                    request.onNotLoaded();
                    AdEngineImpl.LOG.info("requestStack Too big " + AdEngineImpl.recentRequests.size());
                    return;
                }
                AdEngineImpl.recentRequests.addFirst(System.currentTimeMillis());
            }
            AdEngineImpl.LOG.info("request check good");
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    AdEngineImpl.LOG.info("running adClient loadInternal");
                    try {
                        loadAdInternal(request);
                    } catch (final Throwable ex) {
                        AdEngineImpl.LOG.error("ERROR:", ex);
                    }
                }

            });

        } catch (final Exception e) {
            LOG.error("ERROR", e);
        }
    }

    /**
     * Synchronized on the engine, so it never overlaps isAdLoaded or presentIfLoaded; every load
     * thus waits for the previous one to return.
     */
    private synchronized void loadAdInternal(final AdClientCallbacks request) {
        LOG.info("AdEngineImpl.loadAdInternal() "+System.currentTimeMillis());
        LOG.info("calling loadAD");
        final AdLoader3 ret = request.getLoader();
        // A request already holding a loaded ad skips loading: banners and interstitials are
        // presented at once, and any other type gets no callback.
        if (ret != null && ret.hasAd()) {

            switch (request.getAdType()) {
                case BANNER:
                    presentIfLoaded(request);
                    return;
                case INTERSTITIAL:
                    this.presentIfLoaded(request);

                    return;
            }
            return;

        }
        AdLoader3 loader;

        try {
            IpAddressUpdater.start();
            // One AdController2 per placement id, taken from the client manager shared with
            // presentIfLoaded.
            final AdController2 controller = loaderManager.getAdClient(request.getPlacementId());

            // From here on, the loader and every callback talk to this wrapper, which forwards to
            // the request and caches its placement id and ad type.
            final WeakRequest weak = new WeakRequest(request, executor);
            controller.release();



            LOG.info("RESUMING");

            // The policy and module loader are built fresh for each load from this placement's
            // controller.
            AdPolicy policy = new AdPolicy(controller.getResponse(), controller.getCache(), loadPool);
            final AdModuleLoader moduleLoader = new AdModuleLoader(engineConfig, controller, executor);

            Map<String, String> userData = weak.getUserData();
            LOG.info("userData = "+userData);
            // The request's user data must not be null: entrySet would throw, and only the task in
            // loadAd would log it.
            LOG.info("userData.entrySet() = "+userData.entrySet());
            // The GDPR arguments are true only for GDPR.APPLIES and GDPRConsent.CONSENTED; any
            // other value, including null, passes false.
            loader = new AdLoader3(engineConfig, executor, new AdEventListener() {
                @Override
                public void onRequestError(AdSlot networkRequest) {
                    // A failed slot is resent by URL with its own ad unit, slot index, label and
                    // priority.
                    controller.sendRequestWithUrl(networkRequest.getAdUnit(), networkRequest.getSlotIndex(), networkRequest.getLabel(), networkRequest.getPriority());
                }

                @Override
                public void onLoaded() {
                    callbackThreads.execute(new Runnable() {
                        @Override
                        public void run() {
                            controller.clear();
                            weak.onNotLoaded();
                        }
                    });
                }

                @Override
                public void onError(AdError adError) {
                    // Errors are resent as an interstitial request carrying the CoreValues pair.
                    controller.sendRequest(adError.getAdUnit(), adError.getSlotIndex(), PlacementType.INTERSTITIAL, CoreValues.getCV(),
                                           CoreValues.getPI());
                }
            }, controller.getResponse(), policy, moduleLoader, userData, weak.getGdprStatus()==GDPR.APPLIES, weak.getGdprConsent()==GDPRConsent.CONSENTED, controller, weak);
            final AdLoader3.AdLoadCallback callback;
            // Banners get CachedAdHandler, which may present at once; every other type gets a
            // callback that only reports whether an ad arrived.
            switch (weak.getAdType()) {
                case BANNER:
                    callback = new CachedAdHandler(engineConfig, policy, weak, controller);
                    break;

                default:
                    callback = new AdLoader3.AdLoadCallback() {
                        private final AdClientCallbacks target = weak;

                        @Override
                        public void onLoaded() {
                            AdEngineImpl.LOG.info("holding a reference " + weak.toString());

                            // The loader read here is the one stored by setLoader; if none is
                            // found, no callback is delivered.
                            final AdLoader3 ret = this.target.getLoader();
                            if (ret != null) {
                                if (ret.hasAd()) {
                                    callbackThreads.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            target.onLoaded();
                                        }
                                    });
                                    
                                } else {
                                    callbackThreads.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            target.onNotLoaded();
                                        }
                                    });
                                    
                                }
                            }

                        }
                    };
            }
            // Stored before load so that a callback firing during or after load finds this loader
            // through getLoader.
            weak.setLoader(loader);
            loader.load(callback);

        } catch (final AdException ex) {
            // Only AdException is handled here; other exceptions reach the task in loadAd, which
            // logs them.
            LOG.error("ERROR", ex);
            return;
        }

    }

    /**
     * Waits for any running loadAdInternal; exceptions from the request or its loader are logged
     * and answered as false.
     */
    @Override
    public synchronized boolean isAdLoaded(final AdClientCallbacks request) {
        try {
            final AdLoader3 ret = request.getLoader();
            final boolean retval = ret != null && ret.hasAd();
            return retval;
        } catch (final Exception e) {
            AdEngineImpl.LOG.error("ERROR", e);
        }
        return false;
    }

    /**
     * Does nothing unless the request holds a loader with an ad; then the consumed result picks
     * the callback, sent on callbackThreads: LoadedAd gives onPresent, SkippedAdResult gives
     * onError, anything else onNotLoaded.
     */
    @Override
    public synchronized void presentIfLoaded(final AdClientCallbacks request) {
        try {
            boolean hasAd = false;
            AdLoader3 loader = null;
            LOG.info("presenting if loaded");
            loader = request.getLoader();

            LOG.info("presenting loader " + loader);

            if (loader != null) {

                hasAd = loader.hasAd();

                if (hasAd) {
                    LOG.info("presenting loader " + loader.hasAd());
                    try {
                        AdController2 controller = this.loaderManager.getAdClient(request.getPlacementId());
                        controller.release();
                        final AdResult ling = loader.consume();

                        LOG.info("adload: " + ling);
                        LOG.info("adloadclass: " + (ling == null ? null : ling.getClass()));

                        // A null result fails both instanceof tests and ends in onNotLoaded.
                        if (ling instanceof LoadedAd) {

                            final LoadedAd act = (LoadedAd) ling;
                            // Impressions and the fallback request are sent before onPresent is
                            // queued, using the loaded ad's termination type.
                            controller.reportImpressions(act.getTerminationType().getTags(), 
                                    request.getAdType());
                            controller.sendFallbackRequest(act.getTerminationType(), 
                                    act.getAdType(), request.getAdType(), CoreValues.getCV(), CoreValues.getPI());

                            callbackThreads.execute(new Runnable() {
                                
                                @Override
                                public void run() {
                                    request.onPresent(act);

                                }
                            });

                        } else if (ling instanceof SkippedAdResult) {

                            callbackThreads.execute(new Runnable() {
                                @Override
                                public void run() {
                                    request.onError((AdResult) ling);
                                }
                            });

                        } else {

                            callbackThreads.execute(new Runnable() {
                                
                                @Override
                                public void run() {
                                    request.onNotLoaded();
                                }
                            });

                        }
                        controller.addCallback((Callback2) null);
                    } catch (final Throwable e) {
                        AdEngineImpl.LOG.error("ERROR: " + e.getMessage(), e);
                    }

                }
            }

        } catch (final Exception e) {
            AdEngineImpl.LOG.error("ERROR", e);
        }
    }

    @Override
    public void cancel(final AdClientCallbacks request) {
        try {
            AdLoader3 loader = null;
            loader = request.getLoader();
            if (loader != null) {
            	
            	callbackThreads.execute(new Runnable() {
            	    @Override
            	    public void run() {
            	        request.onNotLoaded();
            	    }
            	});
            	
                loader.cancel(true);
            }
        } catch (final Exception e) {
            AdEngineImpl.LOG.error("ERROR", e);
        }
    }

    @Override
    public void attached() {
        try {
            loaderManager.start();
        } catch (final Exception e) {
            AdEngineImpl.LOG.error("ERROR", e);
        }
    }

    @Override
    public void detached() {
        try {
            loaderManager.stop();
        } catch (final Exception e) {
            AdEngineImpl.LOG.error("ERROR", e);
        }
    }

    /**
     * Banner load callback: depending on the strategy chosen for the ad type, it presents right
     * away or only reports whether an ad is ready.
     */
    class CachedAdHandler implements AdLoader3.AdLoadCallback {
        private final AdClientCallbacks op;
        private final AdPolicy adSource;
        private final AdConfig3 op2;
        private final AdController2 controller;

        public CachedAdHandler(final AdConfig3 op2, final AdPolicy adSource, final AdClientCallbacks op, AdController2 controller) {
            this.controller = controller;
            this.op = op;
            this.op2 = op2;
            this.adSource = adSource;
        }

        @Override
        public void onLoaded() {
            LOG.info("ad cached");
            AdStrategyFactory asf = new AdStrategyFactory(op2, adSource);
            AdLoader3 loader = op.getLoader();
            if (loader != null) {
                LOG.info("request " + loader);

                // Under FirstLoadStrategy the result is consumed now: LoadedAd queues onLoaded,
                // sends impressions and the fallback request, then queues onPresent;
                // SkippedAdResult gives onError; anything else, null included, gives onNotLoaded.
                if (asf.selectStrategy(op.getAdType()) instanceof AdStrategyFactory.FirstLoadStrategy) {

                    LOG.info("session detected");
                    final AdResult ling = loader.consume();

                    LOG.info("adload: " + ling);
                    LOG.info("adloadclass: " + (ling == null ? null : ling.getClass()));
                    if (ling instanceof LoadedAd) {
                        callbackThreads.execute(new Runnable() {
                            
                            @Override
                            public void run() {
                                op.onLoaded();
                            }
                        });                        
                        final LoadedAd act = (LoadedAd) ling;
                        controller.reportImpressions(act.getTerminationType().getTags(), 
                                op.getAdType());
                        controller.sendFallbackRequest(act.getTerminationType(), 
                                act.getAdType(), op.getAdType(), CoreValues.getCV(), CoreValues.getPI());

                        callbackThreads.execute(new Runnable() {
                            @Override
                            public void run() {
                                op.onPresent(act);
                                
                            }
                        });
                    } else if (ling instanceof SkippedAdResult) {


                        callbackThreads.execute(new Runnable() {
                            @Override
                            public void run() {
                                op.onError((AdResult) ling);
                            }
                        });
                    } else {

                        callbackThreads.execute(new Runnable() {
                            
                            @Override
                            public void run() {
                                op.onNotLoaded();
                            }
                        });
                    }
                } else {
                    LOG.info("session not detected");
                    // Under any other strategy nothing is consumed; the ad stays in the loader for
                    // a later presentIfLoaded.
                    final boolean hasAd = loader.hasAd();
                    if (hasAd) {
                        LOG.info("session ad is Loaded");
                        callbackThreads.execute(new Runnable() {
                            
                            @Override
                            public void run() {
                                op.onLoaded();
                            }
                        });
                    } else {
                        LOG.info("session ad is not loaded");
                        callbackThreads.execute(new Runnable() {
                            
                            @Override
                            public void run() {
                                op.onNotLoaded();
                            }
                        });                    
                    }

                }
                controller.addCallback((Callback2) null);
            }
        }

    }

    /**
     * Forwards every callback and query to the wrapped request, falling back to markDetached and a
     * default answer when wrapped is null.
     */
    public class WeakRequest implements AdClientCallbacks {

        private final String tag;
        private final String placementId;
        private final PlacementType adType;
        private ExecutorService executor;

        public WeakRequest(final AdClientCallbacks wrapped, final ExecutorService executor) {
            super();

            this.executor = executor;
            this.tag = "";
            // Placement id and ad type are copied now, so these getters answer without touching
            // the wrapped request.
            this.placementId = wrapped.getPlacementId();
            this.adType = wrapped.getAdType();
            this.wrapped = wrapped;
        }

        /**
         * Clears the stored executor; each forwarding method calls it when wrapped is null.
         */
        public void markDetached() {
            LOG.info("detached");
            this.executor = null;
        }

        @Override
        public void onPresent(final LoadedAd ling) {
            try {
                LOG.info("weak present " + this.wrapped);

                if (this.wrapped != null) {

                    this.wrapped.onPresent(ling);
                } else {
                    this.markDetached();
                }

            } catch (final Exception e) {
                LOG.error("ERROR", e);
            }
        }

        @Override
        public void onLoaded() {
            try {
                LOG.info("weak adLoaded " + this.wrapped);
                if (this.wrapped != null) {
                    this.wrapped.onLoaded();
                } else {
                    this.markDetached();
                }

            } catch (final Exception e) {
                LOG.error("ERROR", e);
            }
        }

        @Override
        public String getPlacementId() {
            return this.placementId;
        }

        @Override
        public PlacementType getAdType() {
            return adType;
        }

        @Override
        public void onError(final AdResult skipped) {
            try {
                if (this.wrapped != null) {
                    this.wrapped.onError(skipped);
                } else {
                    this.markDetached();
                }

            } catch (final Exception e) {
                LOG.error("ERROR", e);
            }
        }

        @Override
        public void setLoader(AdLoader3 loader) {
            if (this.wrapped != null) {
                this.wrapped.setLoader(loader);
            } else {
                this.markDetached();
            }
        }

        @Override
        public AdLoader3 getLoader() {
            if (this.wrapped != null) {
                return this.wrapped.getLoader();
            }
            this.markDetached();
            return null;
        }

        @Override
        public void onNotLoaded() {
            if (this.wrapped != null) {
                this.wrapped.onNotLoaded();
            } else {
                this.markDetached();
            }
        }

        private final AdClientCallbacks wrapped;

        @Override
        public Map<String, String> getUserData() {
            if (this.wrapped != null) {
                LOG.info("getRequestUserData internal != null");
                return this.wrapped.getUserData();
            }
            LOG.info("getRequestUserData onDetached");
            this.markDetached();
            return new HashMap<>();
        }

        @Override
        public GDPR getGdprStatus() {
            if (this.wrapped != null) {
                return this.wrapped.getGdprStatus();
            }
            this.markDetached();
            return GDPR.DOES_NOT_APPLY;
        }

        @Override
        public GDPRConsent getGdprConsent() {
            if (this.wrapped != null) {
                return this.wrapped.getGdprConsent();
            }
            this.markDetached();
            return GDPRConsent.DOES_NOT_CONSENT;
        }
    }

}
