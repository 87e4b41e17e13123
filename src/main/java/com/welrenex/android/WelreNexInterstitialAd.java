/*
 * Creates one interstitial request, starts loading it through the shared AdEngineImpl, and later
 * launches InterstitialActivity to present it. The full constructor builds the engine config from
 * the application context and creates the handler. It places the handler in an AdResultHolder that
 * the event forwarder also holds, attaches the given activity, and only then asks the engine to
 * load. The static attach and detach methods push the current Activity, or null, into each ad
 * network integration in turn. cancel stops loading only while the ad has not been presented.
 * Every public method logs exceptions instead of throwing them.
 */
package com.welrenex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welrenex.activities.InterstitialActivity;
import com.welrenex.engine.AdEngineImpl;
import com.welrenex.engine.loader.LoadedAd;
import com.ironsource.mediationsdk.IronSource;

import welrenex.AdController;
import welrenex.AdEventsForwarder;
import welrenex.AdException;
import welrenex.AdLoaderFactory;
import welrenex.AdManager;
import welrenex.AdResult;
import welrenex.AdResultHolder;
import welrenex.AdSlot2;
import welrenex.AdSourceImpl;
import welrenex.ActivityAdSourceFactory;
import welrenex.AppLovinAdProvider;
import welrenex.ChartboostRefreshableAd;
import welrenex.ContextHolder;
import welrenex.ExecutorHolder;
import welrenex.HyperMxAd;
import welrenex.HyperMxAdProvider;
import welrenex.InterstitialAdHandler;
import welrenex.InterstitialModule;
import welrenex.IronSourceAdapter;
import welrenex.Logger;
import welrenex.LoggerFactory;
import welrenex.NativeAdProvider;
import welrenex.NetworkActivityBinder;
import welrenex.OguryAdFactory;
import welrenex.OrientationMonitor;
import welrenex.PendingAdRegistry;
import welrenex.RewardedModule;
import welrenex.Stopwatch;
import welrenex.WindowFocusTracker;
import welrenex.ZoneAdFactory;
import welrenex.ZplayAdapterFactory;

import java.util.HashMap;
import java.util.Map;

public class WelreNexInterstitialAd {
	
	private static final Logger LOG = LoggerFactory.getLogger(WelreNexInterstitialAd.class);
	
	private ContextHolder engineConfig;
	private String adUnitId;
	private InterstitialAdHandler adRequest;
	private Context context;
	/**
	 * Set only in presentIfLoaded once a loaded ad is launched; from then on cancel does nothing.
	 */
	private boolean presented;
	AdEventsListener listener;
	
	/**
	 * With no listener given, an empty listener is used, so every ad event is discarded.
	 */
	public WelreNexInterstitialAd(Context context, String adUnitId) {
		this(context, adUnitId, new AdEventsListener() {
			public void adLoaded() {
			}
			
			public void adImpression() {
			}
			
			public void adFailedToLoad() {
			}
			
			public void videoStarted() {
			}
			
			public void videoCompleted(boolean skipped) {
			}
			
			public void adDismissed() {
			}
			
			public void adClicked() {
			}
		});
	}

	public WelreNexInterstitialAd(Context context, String adUnitId, AdEventsListener listener) {
		// The cast selects the Activity overload, since a bare null would also match the Map
		// overload.
		this(context, adUnitId, listener, (Activity) null);
	}
	
	public WelreNexInterstitialAd(Context context, String adUnitId, AdEventsListener listener, Map<String, String> metaData) {
		// No activity is attached, and GDPR defaults to DOES_NOT_APPLY with DOES_NOT_CONSENT.
		this(context, adUnitId, listener, null, metaData, GDPR.DOES_NOT_APPLY, GDPRConsent.DOES_NOT_CONSENT);
	}
	
	public WelreNexInterstitialAd(Context context, String adUnitId, AdEventsListener listener, Activity activity) {
		this(context, adUnitId, listener, activity, new HashMap<String, String>(), GDPR.DOES_NOT_APPLY, GDPRConsent.DOES_NOT_CONSENT);
	}
	
	public WelreNexInterstitialAd(Context context, String adUnitId, AdEventsListener listener, Activity activity, Map<String, String> metaData, GDPR gdpr, GDPRConsent consent) {
		this(context, adUnitId, listener, activity, metaData, gdpr, consent, false);
	}	 
	
	public WelreNexInterstitialAd(Context context, String adUnitId, AdEventsListener listener, Activity activity, Map<String, String> metaData, GDPR gdpr, GDPRConsent consent, boolean closeOnLoad) {
		// If any step throws, the error is logged and construction still completes, leaving later
		// fields such as adRequest unset.
		try {
			this.listener = listener;
			engineConfig = new ContextHolder(context.getApplicationContext(), ExecutorHolder.getInstance().getLargePool());
			AdEngineImpl.getInstance(engineConfig);
			this.context = context.getApplicationContext();
			this.adUnitId = adUnitId;
			Stopwatch.startGlobal();
			// The slot is created before the handler so the forwarder can receive it, and is
			// filled once the handler exists.
			AdSlot2 adSlot = new AdResultHolder<>();
			adRequest = new InterstitialAdHandler(engineConfig, context, adUnitId, new AdEventsForwarder(listener, adSlot), metaData, gdpr, consent, ExecutorHolder.getInstance().getSmallPool());
			// With closeOnLoad true, the handler is closed before it is placed in the slot and
			// handed to the engine.
			if (closeOnLoad) {
				adRequest.close();
			}
			try {
				adSlot.set(adRequest);
			} catch (AdException e) {
				LOG.error("ERROR", e);
			}
			// Attaching comes before loadAd, so each integration given the activity has it before
			// loading starts.
			onAttached(activity);
			AdEngineImpl.getInstance(engineConfig).loadAd(adRequest);
		} catch (Exception e) {
			LOG.error("ERROR", e);
		}
	}

	public boolean isAdLoaded() {
		try {
			// Any exception from the engine is reported as not loaded.
			return AdEngineImpl.getInstance(engineConfig).isAdLoaded(adRequest);
		} catch (Exception e) {
			LOG.error("ERROR", e);
			return false;
		}
	}
	
	public void presentIfLoaded() {
		try {
			Stopwatch.startGlobal();
			if (isAdLoaded()) {
				presented = true;
				// The activity receives only this integer id through the Intent and uses the
				// registry to reach the handler and listener.
				int pendingAdId = PendingAdRegistry.register(adRequest, listener);
				
				AdResult adResult = adRequest.getAdData().getResult();
				
				// HyperMxAd and ChartboostRefreshableAd results are presented inline. For those
				// the activity keeps its history and recents entry; every other result adds
				// EXCLUDE_FROM_RECENTS and NO_HISTORY.
				boolean presentInline = false;
				if (adResult instanceof LoadedAd) {
					LoadedAd la = (LoadedAd) adResult;
					if (la.getRefreshedAd() instanceof HyperMxAd) {
						presentInline = true;		
					} else if (la.getRefreshedAd() instanceof ChartboostRefreshableAd) {
						presentInline = true;
					}
				}
				
				Intent startWelreNexInterstitialActivity = new Intent(context, InterstitialActivity.class);
				startWelreNexInterstitialActivity.putExtra("LOADED_AD", pendingAdId);
				// NEW_TASK is required because the activity is started from the application
				// context rather than from an Activity.
				startWelreNexInterstitialActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				if (!presentInline) {
					startWelreNexInterstitialActivity.addFlags(
							Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | 
							Intent.FLAG_ACTIVITY_NO_HISTORY
					);					
				}
				// When nothing is loaded yet, no activity starts and presented stays false.
				context.startActivity(startWelreNexInterstitialActivity);
			}
		} catch (Exception e) {
			LOG.error("ERROR", e);
		}
	}
	
	
	
	
	/**
	 * A null activity skips all binding. Each integration call has its own try catching Throwable,
	 * so an error in one, including an Error, does not stop the ones after it.
	 */
	public static void attach(Activity activity) {
		try {
			if (activity != null) {
				LOG.debug("attaching");
					try {
						InterstitialModule.setActivity(activity);
					} catch (Throwable e) {
						LOG.error("ERROR");
					}
					
					try {
						AdManager.bindActivity(activity);
					} catch (Throwable e) {
						LOG.error("ERROR");
					}
					
					try {
						ZoneAdFactory.bindActivity(activity);
					} catch (Throwable e) {
						LOG.error("ERROR");
					}
					
					try {
						RewardedModule.setActivity(activity);
					} catch (Throwable e) {
						LOG.error("ERROR");
					}
					
					try {
						HyperMxAdProvider.setActivity(activity);
					} catch (Throwable e) {
						LOG.error("ERROR");
					}
					
					
					try {
						WindowFocusTracker.attach(activity);
					} catch (Throwable e) {
						LOG.error("ERROR");
					}
					

					try {
						AdSourceImpl.setActivity(activity);
					} catch (Throwable e) {
						LOG.error("ERROR");
					}
					try {
						AppLovinAdProvider.setActivity(activity);	
					} catch (Throwable e) {
						LOG.error("ERROR");
					}	
					try {
						IronSourceAdapter.setActivity(activity);	
					} catch (Throwable e) {
						LOG.error("ERROR");
					}	
					
					try {
						IronSource.onResume(activity);
					} catch (Throwable e) {
						LOG.error("ERROR");
					}
					
					try {
						OrientationMonitor.attach(activity);
					} catch (Throwable e) {
						LOG.error("ERROR");
					}	
					
					
					try {
						NativeAdProvider.dismiss(activity);
					} catch (Throwable e) {
						LOG.error("ERROR");
					}
					
					try {
						AdLoaderFactory.setActivity(activity);
					} catch (Throwable e) {
						LOG.error("ERROR");
					}
					
					try {
						OguryAdFactory.bindActivity(activity);
					} catch (Throwable e) {
						LOG.error("ERROR");
					}

					try {
						NetworkActivityBinder.setActivity(activity);
					} catch (Throwable e) {
						LOG.error("ERROR");
					}

					try {
						ZplayAdapterFactory.setActivity(activity);
					} catch (Throwable e) {
						LOG.error("ERROR");
					}
					
					try {
						ActivityAdSourceFactory.attachActivity(activity);
					} catch (Throwable e) {
						LOG.error("ERROR");
					}
					
					// getInstance is called with null only to reach an existing engine; the null
					// check covers the case where none is returned.
					AdController aec = AdEngineImpl.getInstance(null);
					if (aec != null) {
						aec.attached();
					}
			}

		} catch (Exception e) {
			LOG.error("ERROR", e);
		}
	}
	
	/**
	 * The activity is stored only in static integration state, so it is shared by every instance.
	 */
	public void onAttached(Activity activity) {
		try {
			attach(activity);
		} catch (Exception e) {
			LOG.error("ERROR", e);
		}
	}
	
	/**
	 * Clears the activity from the same integrations with null, each in its own guard, and tells
	 * the engine it was detached. Being static, this affects every instance.
	 */
	public static void detach() {
		try {
			LOG.debug("onDetached");
			
			try {
				InterstitialModule.setActivity(null);
			} catch (Throwable e) {
				LOG.error("ERROR");
			}
			
			try {
				AdManager.bindActivity(null);
			} catch (Throwable e) {
				LOG.error("ERROR");
			}
			
			try {
				ZoneAdFactory.bindActivity(null);
			} catch (Throwable e) {
				LOG.error("ERROR");
			}
			
			
			try {
				RewardedModule.setActivity(null);
			} catch (Throwable e) {
				LOG.error("ERROR");
			}
			
			try {
				HyperMxAdProvider.setActivity(null);
			} catch (Throwable e) {
				LOG.error("ERROR");
			}
			
			try {
				WindowFocusTracker.attach(null);
			} catch (Throwable e) {
				LOG.error("ERROR");
			}

			try {
				AdSourceImpl.setActivity(null);
			} catch (Throwable e) {
				LOG.error("ERROR");
			}
			
			try {
				AppLovinAdProvider.setActivity(null);
			} catch (Throwable e) {
				LOG.error("ERROR");
			}	
			
			try {
				IronSourceAdapter.setActivity(null);
			} catch (Throwable e) {
				LOG.error("ERROR");
			}	
			

			
			try {
				OrientationMonitor.attach(null);
			} catch (Throwable e) {
				LOG.error("ERROR");
			}	
			
			
			try {
				NativeAdProvider.dismiss(null);
			} catch (Throwable e) {
				LOG.error("ERROR");
			}	
			
			
			try {
				OguryAdFactory.bindActivity(null);
			} catch (Throwable e) {
				LOG.error("ERROR");
			}	
			
			
			try {
				AdLoaderFactory.setActivity(null);
			} catch (Throwable e) {
				LOG.error("ERROR");
			}


			try {
				NetworkActivityBinder.setActivity(null);
			} catch (Throwable e) {
				LOG.error("ERROR");
			}

			try {
				ZplayAdapterFactory.setActivity(null);
			} catch (Throwable e) {
				LOG.error("ERROR");
			}


			try {
				ActivityAdSourceFactory.attachActivity(null);
			} catch (Throwable e) {
				LOG.error("ERROR");
			}
			
			
			AdController aec = AdEngineImpl.getInstance(null);
			if (aec != null) {
				aec.detached();
			}
			} catch (Exception e) {
				LOG.error("ERROR", e);
			}
	}
	
	private Activity activity;
	
	/**
	 * Clears the shared activity first, then cancels this request, which has no effect if it was
	 * already presented.
	 */
	public void onDetached() {
		try {
			detach();
			LOG.debug("onDetached");
			activity = null;
			
			cancel();
		} catch (Exception e) {
			LOG.error("ERROR", e);
		}
	}
	
	public void cancel() {
		try {
			if (!presented) {
				try {
					// adRequest is null if the constructor failed before creating the handler.
					if (adRequest != null) {
						AdEngineImpl.getInstance(engineConfig).cancel(adRequest);
					}
				} catch (Throwable e) {
					LOG.error("ERROR");
				}
			}
		} catch (Exception e) {
			LOG.error("ERROR", e);
		}
	}
}
