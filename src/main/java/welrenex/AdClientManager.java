/*
 * Creates and caches ad controllers per activity, and runs the background config-update and
 * impression-log job runners that those controllers share. getAdClient reuses a controller while a
 * static map of weak references can still reach it; otherwise it builds a new one over a disk
 * cache for that key and the shared config and client-state caches. start and stop register or
 * unregister a connectivity receiver on the config's scheduler, then resume or stop the runners.
 * The running, shuttingDown and starts fields coordinate this, and stop waits five seconds so that
 * a start inside that window keeps the runners alive. On each connection the receiver refreshes
 * the IP address and releases every live cached controller.
 */
package welrenex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public class AdClientManager {

    /**
     * Static, so every manager instance shares these controllers. The weak references let an
     * unused controller be collected, after which getAdClient builds a new one.
     */
    private static final Map<String,WeakReference<AdController2>> clientCache = new HashMap<String, WeakReference<AdController2>>();
    private final ExecutorService executor;
	private final Cache2<String, AdClientStateLoader.AdClientState> clientFactoryCache;
	private static final Logger log = LoggerFactory.getLogger(AdClientManager.class);
	private final JobRunner<ConfigUpdateJob> configRunner;
	private final JobRunner<JobBase> logRunner;
	private final ConfigStore configStore;
	private final LogStore logStore;
	private boolean shuttingDown;
	private boolean running;
	private final Cache2<String, Cache<String, Serializable>> configCache;
	private final AdConfig3 config;
	private final BroadcastReceiver networkReceiver;
	private boolean receiverRegistered = false;
	private final ConfigHolder configHolder;
	private final Executor serialExecutor;
	/**
	 * Counts start calls. stopAfterDelay compares this count before and after its wait to detect a
	 * restart.
	 */
	private volatile int starts;

	public AdClientManager(final AdConfig3 config, final ExecutorService executor) {

		this.serialExecutor = ExecutorFactory.create(executor, executor, 1);
		this.executor = executor;
		this.config = config;
		this.networkReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				log.debug("TIMINGLOGS networkstatebroadcast onReceive");

				try {
					// Reads the networkInfo extra of the connectivity broadcast. Broadcasts
					// without extras, or in any state other than CONNECTED, are ignored, and any
					// throwable is logged instead of being thrown back into the receiver.
					if (intent.getExtras() != null) {
						NetworkInfo ni = (NetworkInfo) intent.getExtras().get("networkInfo");
						if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {

							log.debug("connected leak");
							executor.execute(new Runnable() {

								@Override
								public void run() {
									IpAddressUpdater.refreshIpAddress(false);
                                    try {
                                        // The release pass is submitted only after the IP refresh
                                        // has returned.
                                        executor.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                Map<String, WeakReference<AdController2>> cacheCopy;
                                                synchronized (clientCache) {
                                                    // Copies the map under its lock so the release calls
                                                    // run without holding it. Entries whose controller
                                                    // has been collected are skipped.
                                                    cacheCopy = new HashMap<String, WeakReference<AdController2>>(clientCache);
                                                }
                                                for (WeakReference<AdController2> acw : cacheCopy.values()) {
                                                    AdController2 ac = acw.get();
                                                    if (ac != null) {
                                                        ac.release();
                                                    }
                                                }
                                            }
                                        });
                                    } catch (Throwable t)
                                    {
                                        log.error("ERROR:", t);
                                    }
								}
							});

						}
					}
				} catch (Throwable t) {
					log.error("ERROR:", t);
				}
			}
		};

		// clientFactoryCache's loader reads through this config cache, so the config cache has to
		// be built first.
		configCache = new SynchronizedCache<String, Cache<String, Serializable>>(new LoadingCache<String, Cache<String,Serializable>>(
				new ConfigCacheLoader(
						config),
				new MapCache<String, Cache<String,Serializable>>(),
				new MapCache<String, Cache<String,Serializable>>()));

		clientFactoryCache = new SynchronizedCache<String, AdClientStateLoader.AdClientState>(new LoadingCache<String, AdClientStateLoader.AdClientState>(new AdClientStateLoader(
				configCache, executor), new MapCache<String, AdClientStateLoader.AdClientState>(), new MapCache<String, AdClientStateLoader.AdClientState>()));

		if ("".equals("undefined")) {
			this.configStore = new ConfigStore("");
			this.logStore = new LogStore("");
		} else {
			this.configStore = new ConfigStore("");
			this.logStore = new LogStore("");
		}

		// Reads configRunner when it is called, not when it is created, so a response delivered
		// before the runner is assigned below would find it null. Each response becomes a
		// ConfigUpdateJob carrying the response and its raw form.
		final Callback<Void, AdConfigResponse> configListener = new Callback<Void, AdConfigResponse>() {
			@Override
			public Void call(AdConfigResponse r) {
				configRunner.submit(new ConfigUpdateJob(r, r.getRawResponse()));
				return null;
			}
		};
        // Reads the user agent on each get call instead of fixing it at construction.
        AdFuture uaSource = new AdFuture() {
            public String readUserAgent() {
                return config.getUserAgent();
            }

            @Override
            public Object get() {
                return readUserAgent();
            }
        };

        configHolder = new ConfigHolder(configStore, this.logStore, configListener, uaSource);
		configRunner = new UpdateConfigRunnerFactory(config, executor, configHolder, clientFactoryCache).getUpdateRunner();
		logRunner = new LogImpressionRunnerFactory(config, executor, configHolder, clientFactoryCache).getImpressionRunner();
	}

	public synchronized AdController2 getAdClient(final String activity) throws LoadException {

		// Example: activity "Main" gives the key "Main~~!!DELIMITER!!~~", which also names the
		// disk cache directory below.
		final String adClientKey = activity + "~~!!DELIMITER!!~~" + "";

		log.info("adclient key " + adClientKey);

		WeakReference<AdController2> cachedController = clientCache.get(adClientKey);
		if (cachedController != null) {
			AdController2 ac = cachedController.get();
			if (ac != null) {
				log.info("found existing adClient for " + adClientKey);
				return ac;
			}
		}

		// Each key gets its own impression cache directory under postitial-configuration, resolved
		// against the config.
		CachePaths adUnitPath = new CachePaths("postitial-configuration/" + adClientKey);
		File adClientBaseDir = CachePaths.resolveDir(adUnitPath.basePath, config);
		log.info("ad client base dir " + adClientBaseDir.getAbsolutePath());
		Cache impressionCache = DiskCacheFactory.create(adClientBaseDir);

		AdController2 adClient;

		// The client state is loaded by the activity alone, not by the full key.
		adClient = new EventLogger(config, impressionCache, activity, executor, clientFactoryCache.get(activity),
				configRunner, logRunner, configStore, this.logStore);
		// A controller whose response is not valid is cleared, but it is still cached and
		// returned.
		if (!adClient.getResponse().isValid()) {
			adClient.clear();
		}
		clientCache.put(adClientKey, new WeakReference<AdController2>(adClient));
		return adClient;
	}

	public void start() {
		// The count changes before anything is posted, so a stopAfterDelay that is already waiting
		// sees the change when it wakes.
		starts++;
		this.config.getScheduler().post(new Runnable() {
			@Override
			public void run() {
                // Runs on the scheduler. The flag keeps a repeated start from registering the
                // receiver twice. The config must also be a ContextHolder, or the cast fails.
                if (!receiverRegistered) {
                    receiverRegistered = true;
                    ((ContextHolder) config).getContext().registerReceiver(networkReceiver,
                            new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
                }
			}
		});
		resume();
	}

	public void stop() {

		this.config.getScheduler().post(new Runnable() {
			@Override
			public void run() {
                // The flag makes unregistering happen only after a matching registration, so a
                // repeated stop does nothing here.
                if (receiverRegistered) {
                    receiverRegistered = false;
                    ((ContextHolder) config).getContext().unregisterReceiver(networkReceiver);
                }
			}
		});
		// The receiver goes at once, but the runners stop only after the wait in stopAfterDelay.
		stopAfterDelay(null);
	}

    // waits five seconds, then stops the runners if still running
    public void stopAfterDelay(final Callback<Void, Boolean> listener) {
		// Example: starts is 3 here. A start during the wait makes it 4, so the check after the
		// sleep returns and nothing stops.
		final int startsBefore = starts;
		serialExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// The listener is not called on this path or on the restart path below. It gets
				// false only on an interrupt, and true after shutdownRunners.
				if (!running) {
					return;
				}
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					log.error("ERROR interrupted", e);
                    if (listener != null) {
                        listener.call(false);
                    }
					return;
				}
				// A start within the wait keeps the runners going.
				if (starts != startsBefore) {
					return;
				}
				// shuttingDown is set before running is cleared. A resume that runs meanwhile
				// therefore records running but skips enabling the runners.
				shuttingDown = true;
				running = false;
				// Shutdown polls and can block, so it runs on executor and not on serialExecutor.
				executor.execute(new Runnable() {
					@Override
					public void run() {
						shutdownRunners(listener);
					}
				});
			}
		});
	}

    private void shutdownRunners(final Callback<Void, Boolean> listener) {
		try {
			log.info("do shutting down");
			// Each runner is signalled, polled every 50 ms until it is idle, then disabled. The
			// config runner is drained before the log runner. An interrupt during a poll is logged
			// and polling continues.
			configRunner.signal(true);
			while (configRunner.isBusy()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					log.error("ERROR:", e);
				}

			}

			configRunner.setEnabled(false);
			log.info("update config runner stopped");
			logRunner.signal(true);
			while (logRunner.isBusy()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					log.error("ERROR:", e);
				}

			}

            logRunner.setEnabled(false);
            log.info("log event runner stopped");
        } finally {
            if (listener != null) {
                listener.call(true);
            }
            // If resume ran during the shutdown, running is true here while both runners are
            // disabled. The flag is therefore cleared and resume is called again to enable them.
            shuttingDown = false;
            if (running) {
                // resume() starts the runners only from the stopped state.
                running = false;
                resume();
            }
        }



	}

	public void resume() {
		log.debug("doing resume");
		serialExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// A start happens only from the stopped state. During a shutdown this records
				// running but leaves the runners for the finally block of shutdownRunners to
				// restart.
				if (!running) {
					running = true;
					if (!shuttingDown) {
						configRunner.setEnabled(true);
						logRunner.setEnabled(true);
						configRunner.signal(true);
						logRunner.signal(true);
					} else {
						log.debug("still shutting down");
					}
				} else {
					log.debug("already running");
				}
			}
		});
	}

}
