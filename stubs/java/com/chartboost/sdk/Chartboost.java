// Plain stand-in for the Chartboost SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide ad state per location. Caching works once startWithAppId has been called: the location then
 * has an ad (hasInterstitial / hasRewardedVideo answer true at once). Every delegate event comes later on the
 * main thread and goes to the delegate set at that moment, so a delegate set right after the cache call still
 * hears it. Showing a cached interstitial reports it dismissed; showing a cached rewarded video reports it
 * displayed, then in a later turn completed and dismissed. A shown ad must be cached again.
 */
public class Chartboost {

	private static final String TAG = "Chartboost";

	private static volatile String appId;
	private static volatile ChartboostDelegate delegate;
	private static volatile CBLogging.Level loggingLevel;
	private static volatile Activity activity;
	private static final Set<String> cachedInterstitials = Collections.synchronizedSet(new HashSet<String>());
	private static final Set<String> cachedRewardedVideos = Collections.synchronizedSet(new HashSet<String>());

	private Chartboost() {
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	private static void log(String message) {
		if (loggingLevel == CBLogging.Level.ALL) {
			Log.d(TAG, message);
		}
	}

	/**
	 * The signature is ignored and nothing is checked; the real SDK starts its session with both.
	 */
	public static void startWithAppId(Activity activity, String appId, String appSignature) {
		Chartboost.activity = activity;
		Chartboost.appId = appId;
		log("started with app id " + appId);
	}

	public static void setLoggingLevel(CBLogging.Level level) {
		loggingLevel = level;
	}

	public static void setDelegate(ChartboostDelegate delegate) {
		Chartboost.delegate = delegate;
	}

	public static void cacheInterstitial(final String location) {
		log("cache interstitial " + location);
		// A successful cache is not reported to the delegate here; the real SDK calls
		// didCacheInterstitial.
		final boolean started = appId != null;
		if (started) {
			cachedInterstitials.add(location);
		}
		post(new Runnable() {
			@Override
			public void run() {
				ChartboostDelegate current = delegate;
				if (!started && current != null) {
					current.didFailToLoadInterstitial(location, CBError.CBImpressionError.SESSION_NOT_STARTED);
				}
			}
		});
	}

	public static void cacheRewardedVideo(final String location) {
		log("cache rewarded video " + location);
		final boolean started = appId != null;
		if (started) {
			cachedRewardedVideos.add(location);
		}
		post(new Runnable() {
			@Override
			public void run() {
				ChartboostDelegate current = delegate;
				if (current == null) {
					return;
				}
				if (started) {
					current.didCacheRewardedVideo(location);
				} else {
					current.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.SESSION_NOT_STARTED);
				}
			}
		});
	}

	public static boolean hasInterstitial(String location) {
		return cachedInterstitials.contains(location);
	}

	public static boolean hasRewardedVideo(String location) {
		return cachedRewardedVideos.contains(location);
	}

	public static void showInterstitial(final String location) {
		log("show interstitial " + location);
		// Only the dismiss is reported here; the real SDK also reports the display and close of an
		// interstitial.
		if (!cachedInterstitials.remove(location)) {
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				ChartboostDelegate current = delegate;
				if (current != null) {
					current.didDismissInterstitial(location);
				}
			}
		});
	}

	public static void showRewardedVideo(final String location) {
		log("show rewarded video " + location);
		if (!cachedRewardedVideos.remove(location)) {
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				ChartboostDelegate current = delegate;
				if (current != null) {
					current.didDisplayRewardedVideo(location);
				}
				post(new Runnable() {
					@Override
					public void run() {
						ChartboostDelegate current = delegate;
						if (current != null) {
							// The reward is fixed at 1 here; the real SDK passes the amount set
							// for the location.
							current.didCompleteRewardedVideo(location, 1);
							current.didDismissRewardedVideo(location);
						}
					}
				});
			}
		});
	}

	public static void onCreate(Activity activity) {
		Chartboost.activity = activity;
	}

	public static void onStart(Activity activity) {
		Chartboost.activity = activity;
	}

	public static void onResume(Activity activity) {
		Chartboost.activity = activity;
	}

	public static void onPause(Activity activity) {
		log("pause " + activity);
	}

	public static void onStop(Activity activity) {
		if (Chartboost.activity == activity) {
			Chartboost.activity = null;
		}
	}

	/**
	 * The stand-in's ads close by themselves, so there is never one for Back to close: always false.
	 */
	public static boolean onBackPressed() {
		return false;
	}
}
