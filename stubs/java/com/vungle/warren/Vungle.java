// Plain stand-in for the Vungle SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Process-wide state. Every callback comes later on the main thread. init succeeds when given an app id;
 * loadAd then loads any placement; playAd plays a loaded placement, reporting it started and then, in a later
 * turn, ended as completed. A played placement must be loaded again. Loading before init, or playing what is
 * not loaded, reports an error.
 */
public class Vungle {

	public enum Consent {
		OPTED_IN,
		OPTED_OUT
	}

	private static volatile boolean initialized;
	private static final Set<String> loadedPlacements = Collections.synchronizedSet(new HashSet<String>());
	private static volatile Consent consent;
	private static volatile String consentMessageVersion;

	private Vungle() {
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static void init(List<String> placements, final String appId, Context context, final InitCallback callback) {
		post(new Runnable() {
			@Override
			public void run() {
				if (appId == null || appId.isEmpty()) {
					callback.onError(new IllegalArgumentException("no app id"));
					return;
				}
				initialized = true;
				callback.onSuccess();
			}
		});
	}

	public static void loadAd(final String placementId, final LoadAdCallback callback) {
		post(new Runnable() {
			@Override
			public void run() {
				if (!initialized) {
					callback.onError(placementId, new IllegalStateException("not initialized"));
					return;
				}
				loadedPlacements.add(placementId);
				callback.onAdLoad(placementId);
			}
		});
	}

	/**
	 * Shows nothing and ignores adConfig. The end always reports completed with no click, unlike
	 * the SDK, where both follow what the viewer did.
	 */
	public static void playAd(final String placementId, AdConfig adConfig, final PlayAdCallback callback) {
		post(new Runnable() {
			@Override
			public void run() {
				if (!loadedPlacements.remove(placementId)) {
					callback.onError(placementId, new IllegalStateException("placement not loaded: " + placementId));
					return;
				}
				callback.onAdStart(placementId);
				post(new Runnable() {
					@Override
					public void run() {
						callback.onAdEnd(placementId, true, false);
					}
				});
			}
		});
	}

	/**
	 * The version given with the last consent update, or null before any.
	 */
	public static String getConsentMessageVersion() {
		return consentMessageVersion;
	}

	public static void updateConsentStatus(Consent status, String consentMessageVersion) {
		Vungle.consent = status;
		Vungle.consentMessageVersion = consentMessageVersion;
	}
}
