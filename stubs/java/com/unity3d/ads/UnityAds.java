// Plain stand-in for the Unity Ads SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide state. After initialize with a game id (done later on the main thread) every placement is
 * ready, except while it is being shown. show reports the placement started, then in a later turn finished
 * as completed and ready again. Every event goes to the listener set at that moment, on the main thread.
 */
public class UnityAds {

	public enum FinishState {
		ERROR,
		SKIPPED,
		COMPLETED
	}

	public enum UnityAdsError {
		/** initialize was given no game id. */
		INVALID_ARGUMENT,
		/** show was asked for a placement that is not ready. */
		SHOW_ERROR
	}

	private static volatile boolean initialized;
	private static volatile IUnityAdsListener listener;
	private static volatile boolean debugMode;
	private static final Set<String> showing = Collections.synchronizedSet(new HashSet<String>());

	private UnityAds() {
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public static void setDebugMode(boolean debugMode) {
		UnityAds.debugMode = debugMode;
	}

	public static void setListener(IUnityAdsListener listener) {
		UnityAds.listener = listener;
	}

	public static void initialize(Activity activity, final String gameId, IUnityAdsListener listener) {
		UnityAds.listener = listener;
		post(new Runnable() {
			@Override
			public void run() {
				if (gameId == null || gameId.isEmpty()) {
					IUnityAdsListener current = UnityAds.listener;
					if (current != null) {
						current.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, "no game id");
					}
					return;
				}
				if (debugMode) {
					Log.d("UnityAds", "initialized with game id " + gameId);
				}
				initialized = true;
			}
		});
	}

	public static boolean isReady() {
		return initialized;
	}

	public static boolean isReady(String placementId) {
		// After init, this stub treats any placement id as ready; the real SDK is ready only once
		// an ad for that placement has loaded.
		return initialized && !showing.contains(placementId);
	}

	public static void show(Activity activity, final String placementId) {
		if (!isReady(placementId)) {
			post(new Runnable() {
				@Override
				public void run() {
					IUnityAdsListener current = listener;
					if (current != null) {
						current.onUnityAdsError(UnityAdsError.SHOW_ERROR, "placement not ready: " + placementId);
					}
				}
			});
			return;
		}
		showing.add(placementId);
		post(new Runnable() {
			@Override
			public void run() {
				IUnityAdsListener current = listener;
				if (current != null) {
					current.onUnityAdsStart(placementId);
				}
				post(new Runnable() {
					@Override
					public void run() {
						showing.remove(placementId);
						IUnityAdsListener current = listener;
						if (current != null) {
							current.onUnityAdsFinish(placementId, FinishState.COMPLETED);
							current.onUnityAdsReady(placementId);
						}
					}
				});
			}
		});
	}
}
