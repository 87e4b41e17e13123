/*
 * Keeps at most one pending interstitial per manager and drives it through loading, showing,
 * cancelling and activity attach and detach. The attach, detach, load, show and cancel methods are
 * synchronized on the manager. Work on an ad for attach and detach is handed to a single-thread
 * executor, so those calls run in order off the caller's thread. loadInterstitial does nothing
 * while an ad is pending. showInterstitial moves a loaded ad into shownAd and clears the pending
 * slot, so the next load builds a new ad. GDPR, metadata and timing settings reach only ads
 * created after they are set.
 */
package com.welrenex.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import welrenex.ExecutorAdapter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class WelreNexInterstitialAdManager {

	private WelreNexInterstitialAd ad;
	private final String adUnitId;	
	private WelreNexInterstitialAd shownAd;
	private final AdEventsListener listener;
	private final Context context;
	/**
	 * One worker thread runs the queued attach and detach jobs one at a time, in submission order.
	 */
	private final Executor executor = new ExecutorAdapter(Executors.newSingleThreadExecutor());
	private Activity activity;
	private GDPR gdpr;
	private GDPRConsent gdprConsent;
	private boolean timingsEnabled;
	private Map<String, String> metaData;
	
	
	public WelreNexInterstitialAdManager(Context context, String adUnitId, AdEventsListener listener) {
		this.context = context.getApplicationContext();
		this.adUnitId = adUnitId;
		this.listener = listener;
		this.metaData = new HashMap<>();
	}
	
	public WelreNexInterstitialAdManager(Context context, String adUnitId, AdEventsListener listener, Map<String, String> metaData) {
		// This constructor copies the map, while setMetaData stores the caller's map itself.
		this.metaData = new HashMap<>(metaData);
		this.context = context.getApplicationContext();
		this.adUnitId = adUnitId;
		this.listener = listener;
	}
	
	public void setMetaData(Map<String, String> metaData) {
		this.metaData = metaData;
	}
	
	public synchronized void onAttached(Activity activity) {
		try {	
			this.activity = activity;

			// The ad is read into a local so the queued job acts on the ad current now, even if
			// the field changes before it runs.
			WelreNexInterstitialAd current = ad;
			
			if (current != null) {
				
				executor.execute(new Runnable() {
					
					@Override
					public void run() {
						current.onAttached(activity);
					}
				});
			}
		} catch (Exception e) {
			Log.e("ERROR", "error");
		}
	}
	
	public synchronized void onDetached() {
		try {
			this.activity = null;
			
			WelreNexInterstitialAd current = ad;
			// The slot is cleared at once, so a load right after detach creates a new ad while the
			// old one's detach is still queued.
			ad = null;
			
			if (current != null) {
				
				executor.execute(new Runnable() {

					@Override
					public void run() {
						current.onDetached();
					}
				});
			}
		} catch (Exception e) {
			Log.e("ERROR", "error");
		}
	}

	public synchronized void loadInterstitial() {
		loadInterstitial(null);
	}
	
	public synchronized void cancel() {
		try {
			if (ad != null) {
				ad.cancel();
				
				ad = null;
			}
		} catch (Exception e) {
			Log.e("ERROR", "error");
		}
	}
	
	public synchronized void loadInterstitial(String adUnitId) {
		try {
			final String unitId;
			
			if (adUnitId == null) {
				unitId = this.adUnitId;
			} else {
				unitId = adUnitId;
			}
			
			if (ad == null) {
				// The listener is built before the ad exists, so this one-element array lets it
				// reach the ad once it is stored.
				final WelreNexInterstitialAd[] created = new WelreNexInterstitialAd[1];
				AdEventsListener wrapper = new AdEventsListener() {
					
					@Override
					public void adLoaded() {
						listener.adLoaded();
					}
					
					@Override
					public void adImpression() {
						listener.adImpression();
					}
					
					@Override
					public void adFailedToLoad() {
						synchronized (WelreNexInterstitialAdManager.this) {
							WelreNexInterstitialAd current = created[0];
							// Only a failure of the ad still pending clears the slot. A newer ad,
							// or one already moved to shownAd, is left in place.
							if (current != null && ad == current) {
								ad = null;
								current.cancel();	
							}
						}
						// The outer listener is called after the lock is released.
						listener.adFailedToLoad();
					}
					
					@Override
					public void videoStarted() {
						listener.videoStarted();
					}
					
					@Override
					public void videoCompleted(boolean skipped) {
						listener.videoCompleted(skipped);
					}
					
					@Override
					public void adDismissed() {
						listener.adDismissed();
					}
					
					@Override
					public void adClicked() {
						listener.adClicked();
					}
				};
				
				shownAd = null;
				
				// timingsEnabled fills the closeOnLoad parameter, so after enableTimingsAnalysis
				// each new ad closes its handler before loading.
				ad = new WelreNexInterstitialAd(context, unitId, wrapper, activity, metaData, gdpr, gdprConsent, timingsEnabled);
				created[0] = ad;
			}
		} catch (Exception e) {
			Log.e("ERROR", "error");
		}
	}
	public synchronized void showInterstitial() {
		try {
			if (ad != null) {
				// An ad that is not yet loaded stays pending, and the call has no effect.
				if (ad.isAdLoaded()) {
					final WelreNexInterstitialAd current = ad;
					shownAd = current;
					ad = null;
					
					current.presentIfLoaded();
				}
			}
		} catch (Exception e) {
			Log.e("ERROR", "error");
		}
	}

	/**
	 * These values are read only when loadInterstitial creates a new ad.
	 */
	public void setGDPRApplies(GDPR gdpr, GDPRConsent gdprConsent) {
		this.gdpr = gdpr;
		this.gdprConsent = gdprConsent;
	}

	public void enableTimingsAnalysis() {
		timingsEnabled = true;
	}
}
