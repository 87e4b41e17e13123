/*
 * Runs an ad load on an executor and keeps its outcome. load() starts one background task. The
 * task waits for the client state to be ready, asks a fresh PriorityAdLoader for a result, and
 * then either stores the result or reschedules itself with the remaining delays. The callback is
 * then posted to the executor. A loaded ad that expires starts a timer that cancels the loader.
 * currentAd, loadTask, expireTask and cancelled are shared between callers and tasks under the
 * instance monitor.
 */
package welrenex;

import com.welrenex.engine.CoreValues;
import com.welrenex.engine.loader.LoadedAd;

import welrenex.AdClientStateLoader.AdClientState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class AdLoader3 {
	private static final Logger log = LoggerFactory.getLogger(AdLoader3.class);

	private final AdClientCallbacks adParams;
	private final AdController2 sessionInfo;
	private final boolean refreshEnabled;
	private final boolean secure;
	private final Map<String, String> config;
	private final Cache2<AdUnit, AdSource> cache;
	private final AdEventListener eventSink;
	private final ExecutorService executor;
	private final AdConfig3 context;
	private final AdClientState state;
	private final AdPolicy rules;
	
	/**
	 * Once set this is never cleared, so load() starts work only on its first call and later calls
	 * return without effect.
	 */
	private volatile Future<?> loadTask;
	private volatile AdResult currentAd;
	
	private volatile Future<?> expireTask;
	/**
	 * Set by cancel(), which consume() and expiry both call; after that hasAd() is false and
	 * load() throws.
	 */
	private volatile boolean cancelled;

	public AdLoader3(AdConfig3 config, ExecutorService executor, AdEventListener sink, 
					AdClientState state, AdPolicy rules,
					Cache2<AdUnit, AdSource> cache, Map<String, String> conf, 
					boolean refreshEnabled, boolean secure, 
					AdController2 sessionInfo, AdClientCallbacks adParams) {
		this.adParams = adParams;
		this.sessionInfo = sessionInfo;
		this.refreshEnabled = refreshEnabled;
		this.secure = secure;
		this.config = conf;
		this.state = state;
		this.rules = rules;
		
		this.context = config;
		this.executor = executor;
		this.eventSink = sink;
		this.cache = cache;
	}
	
	/**
	 * Told once a result is stored; the engine's callbacks implement onLoaded, which onComplete
	 * forwards to.
	 */
	public interface AdLoadCallback {
		default void onComplete() {
			onLoaded();
		}

		void onLoaded();
	}
	
	public synchronized void load(final AdLoadCallback callback) {
		if (cancelled) {
			throw new IllegalStateException("loader was cancelled");
		}

		// A single zero-second delay means one immediate attempt and no retry: a failed attempt
		// reschedules with an empty list, and that task stores NoAdResult.
		if (loadTask == null) {
			List<Integer> delays = new ArrayList<Integer>();
			delays.add(0);
			
			scheduleLoad(delays, callback);
		}
	}

	private synchronized void scheduleLoad(final List<Integer> delays, final AdLoadCallback callback) {
		Future<?> previous = loadTask;
		loadTask = executor.submit(new Runnable() {
			@Override
			public void run() {
				if (delays.size() > 0) {
					int delaySec = delays.remove(0);
					
					try {
						Stopwatch sw2 = new Stopwatch();
						sw2.start();
						
						// Polls every 100 ms with no upper limit; the wait ends only when the
						// state reports ready or the thread is interrupted.
						while (!state.isReady()) {
							Thread.sleep(100);
						}
						
						if (!state.isEnabled()) {
							eventSink.onLoaded();
							
							NoAdResult noAd = new NoAdResult();
							synchronized (AdLoader3.this) {
								currentAd = noAd;
							}
							
							// Callbacks are posted to the executor so they run off the loading
							// thread and outside the loader's lock.
							executor.execute(new Runnable() {
								public void run() {
									callback.onComplete();
								}
							});

							return;
						}
						
						if (delaySec > 0) {
							Thread.sleep(delaySec * 1000);
						}
						
						AdResult result = attemptLoad();	
						log.debug("loadAttempt " + result);
						// SkippedAdResult is stored like a loaded ad and does not trigger a retry;
						// only NoAdResult leads to rescheduling.
						if( (result instanceof LoadedAd) || (result instanceof SkippedAdResult)){
							if (result instanceof LoadedAd) {
								LoadedAd ad = (LoadedAd) result;
								AdUnit unit = ad.getTerminationType();
								if (ad.getRefreshedAd().expires()) {
									// getMinHeight is read as seconds here, so for example 30
									// gives a 30000 ms expiry.
									long expireTime = unit.getMinHeight() * 1000;
									scheduleExpiry(expireTime, callback);
								}
					
								eventSink.onRequestError(new AdSlot(ad.getTerminationType(), ad.getAdType(), CoreValues.getPI(), CoreValues.getCV()));
							}
							synchronized (AdLoader3.this) {
								currentAd = result;
							}
							
							executor.execute(new Runnable() {
								public void run() {
									callback.onComplete();
								}
							});
						} else {
							scheduleLoad(delays, callback);
						}
					} catch (InterruptedException e) {
						log.error("ERROR:", e);
					}
				} else {
					NoAdResult noAd = new NoAdResult();
					
					synchronized (AdLoader3.this) {
						currentAd = noAd;
					}
					
					executor.execute(new Runnable() {
						@Override
						public void run() {
							callback.onComplete();
						}
					});
				}
			}
		});
		
		// The replaced task is cancelled only after the new one is submitted; on a retry the
		// replaced task is the one currently running.
		if (previous != null) {
			previous.cancel(true);
		}
	}	
	
	private synchronized void scheduleExpiry(final long delay, final AdLoadCallback callback) {
		log.debug("expire load");
		
		// A zero or negative delay schedules no expiry at all.
		if (delay > 0) {
			expireTask = executor.submit(new Runnable() {
				public void run() {
					try {
						Thread.sleep(delay);
						// Expiry cancels the whole loader, so hasAd() turns false although
						// currentAd still holds the ad.
						cancel(true);
					} catch (InterruptedException e) {
						log.warn("interrupted 1", e);
					}
				}
			});	
		}
	}

	private AdResult attemptLoad() {
		log.debug("attempt ad load");
		try {
			PriorityAdLoader loader = 
					new PriorityAdLoader(context, eventSink, state, rules, 
										cache, config, executor, 
										refreshEnabled, secure, adParams, sessionInfo);

			return loader.loadAd();
		} catch (AdLoadException e) {
			eventSink.onLoaded();
			
			log.error("couldn't load ad", e);
			return new NoAdResult();
		}
	}

	public synchronized void reportLoaded() {
		AdResult r = currentAd;
		if (r != null && r instanceof LoadedAd) {
			LoadedAd ad = (LoadedAd) r;
			
			eventSink.onError(new AdError(ad.getTerminationType(), ad.getAdType(), CoreValues.getPI(), CoreValues.getCV()));
		}
	}
	
	public synchronized AdResult consume() {
		log.debug("consume ad load");
		AdResult consumed = currentAd;
		// Consuming cancels pending tasks and marks the loader cancelled, so this instance cannot
		// load again or report an ad afterwards.
		cancel(false);
		
		return consumed;
	}

	public synchronized AdResult getCurrentAd() {
		return currentAd;
	}

	/**
	 * Another name for getCurrentAd.
	 */
	public AdResult getResult() {
		return getCurrentAd();
	}

	/**
	 * Another name for hasAd.
	 */
	public boolean isLoaded() {
		return hasAd();
	}
	
	public synchronized boolean hasAd() {
		// SkippedAdResult counts as an ad here because only NoAdResult is excluded.
		return currentAd != null && !cancelled && !(currentAd instanceof NoAdResult);
	}
	
	public synchronized void cancel(boolean force) {
		log.debug("cancel called");
		try {
			// When no load was ever started nothing is cancelled and the cancelled flag stays
			// false.
			if (loadTask != null) {
				loadTask.cancel(true);
		   
				if (expireTask != null) {
					expireTask.cancel(true);
				}

				cancelled = true;
				Stopwatch sw2 = new Stopwatch();
				sw2.start();
			}
		} catch (Throwable e) {
			log.debug("failed cancel", e);
		}
	}
}
