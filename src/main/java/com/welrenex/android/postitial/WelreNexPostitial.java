/*
 * Wraps one Interstitial2 ad for a placement and starts loading it as soon as it is constructed.
 * The constructor sets up the blanking manager, builds an engine context from the application
 * context and the large pool, then registers this object with the manager. present launches
 * PostitialActivity with a session id once the ad is loaded and then asks the engine to present
 * it. onAttached and onDetached link the ad to, and unlink it from, the hosting activity. Every
 * public method catches and logs any exception, so a failure shows up only as false or as no
 * effect.
 */
package com.welrenex.android.postitial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.welrenex.activities.PostitialActivity;
import com.welrenex.android.AdEventsListener;
import com.welrenex.android.GDPR;
import com.welrenex.android.GDPRConsent;
import com.welrenex.engine.AdEngineImpl;
import com.welrenex.engine.loader.LoadedAd;

import welrenex.AdBlankingManager;
import welrenex.AdEventRegistry;
import welrenex.AdResult;
import welrenex.ChartboostRefreshableAd;
import welrenex.ContextHolder;
import welrenex.ExecutorHolder;
import welrenex.HyperMxAd;
import welrenex.Interstitial2;
import welrenex.Logger;
import welrenex.LoggerFactory;
import welrenex.MainThreadHandler;

import java.util.Map;

@SuppressWarnings("deprecation")
public class WelreNexPostitial {
	private static final Logger log = LoggerFactory.getLogger(WelreNexPostitial.class);
	
	private final Interstitial2 ad;
	private final ContextHolder engineConfig;
	private final Context context;
	private final AdEventsListener listener;
	
	public WelreNexPostitial(Context context, String placement, AdEventsListener listener, Map<String, String> targetingParams, GDPR gdpr, GDPRConsent  GDPRConsent) {
        this(context, placement, listener, targetingParams, gdpr, GDPRConsent, false);
	}

    public WelreNexPostitial(Context context, String placement, AdEventsListener listener, Map<String, String> targetingParams, GDPR gdpr, GDPRConsent  GDPRConsent, boolean kill) {
        AdBlankingManager.getInstance().init(context);
        // The engine works with the application context; the given context is kept separately and
        // used to start the activity.
        engineConfig = new ContextHolder(context.getApplicationContext(), ExecutorHolder.getInstance().getLargePool());
        this.context = context;
        ad = new Interstitial2(engineConfig, context, placement, listener, targetingParams, gdpr, GDPRConsent);
        // When kill is set, the ad is marked as dismissing before loading starts.
        if (kill) {
            ad.markDismissing();
        }
        AdEngineImpl.getInstance(engineConfig).loadAd(ad);
        // This object is handed to the blanking manager only after loading has been requested.
        AdBlankingManager.getInstance().setPostitial(this);
        this.listener = listener;
    }
	
	public boolean isAdLoaded() {
		try {
			return AdEngineImpl.getInstance(engineConfig).isAdLoaded(ad);
		} catch (Exception e) {
			log.error("ERROR " + e.getLocalizedMessage(), e);
		}
		// Reached only when the engine call throws.
		return false;
	}

    public void present() {
        try {
            if (isAdLoaded()) {
                // The ad and listener are registered under an int session id; the activity
                // receives only that id, under the extra "LOADED_AD".
                final int sessionId = AdEventRegistry.register(ad, listener);

                final AdResult result = ad.getResponse().getResult();
                // Set only when the loaded result's refreshed ad is a HyperMxAd or a
                // ChartboostRefreshableAd.
                boolean eaik = false;
                if (result instanceof LoadedAd) {
                    final LoadedAd loadedAd = (LoadedAd) result;
                    if ((loadedAd.getRefreshedAd() instanceof HyperMxAd) || (loadedAd.getRefreshedAd() instanceof ChartboostRefreshableAd)) {
                        eaik = true;
                    }
                }

                log.debug("launching postitial session " + sessionId);

                Intent i = new Intent(context, PostitialActivity.class);

                i.putExtra("LOADED_AD", sessionId);

                // Android needs this flag to start an activity from a context that is not an
                // activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // The activity is left out of recents and history, except for the two ad kinds
                // flagged above.
                if (!eaik) {
                    i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                }

                context.startActivity(i);

                // dispose the ad if the postitial activity never picked it up
                new MainThreadHandler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (ad.getPostitial() == null) {
                            ad.disposeAsync();
                        }
                    }
                }, 7000);
            }
            // Runs whether or not the branch above ran, so the engine is also called when the ad
            // has not loaded yet.
            AdEngineImpl.getInstance(engineConfig).presentIfLoaded(ad);
        } catch (Exception e) {
            log.error("ERROR " + e.getLocalizedMessage(), e);
        }
    }
	
	public void cancel() {
		try {
			AdEngineImpl.getInstance(engineConfig).cancel(ad);
		} catch (Exception e) {
			log.error("ERROR " + e.getLocalizedMessage(), e);
		}
	
	}
	
	public void onAttached(Activity activity) {
		try {
			// The blanking manager is reset for the new activity before the ad is attached to it.
			AdBlankingManager.getInstance().init((Context) activity).reset(activity);
			ad.attachActivity(activity);
		} catch (Exception e) {
			log.error("ERROR " + e.getLocalizedMessage(), e);
	
		}
	}
	
	public void onDetached() {
		try {
			// The activity that is currently attached is read here before the line below clears
			// it, so these two steps must stay in this order.
			AdBlankingManager.getInstance().init((Context) ad.getActivity()).onPaused(ad.getActivity());
			ad.attachActivity(null);
		} catch (Exception e) {
			log.error("ERROR " + e.getLocalizedMessage(), e);
		}
	}
}
