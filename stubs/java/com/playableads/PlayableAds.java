// Plain stand-in for the ZPLAY playable ads SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.playableads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The SDK singleton. Once init has given it an app key, a request for a placement finishes loading (later,
 * on the main thread) and the placement can be presented; without an app key the request fails. Presenting
 * reports the video started, then in a later turn finished, the reward earned and the ad closed; a presented
 * placement must be requested again, and presenting one that is not loaded reports an error.
 */
public class PlayableAds {

	/** The error code of a request made before init. */
	private static final int NOT_INITIALIZED = 1;
	/** The error code of presenting a placement that is not loaded. */
	private static final int NOT_LOADED = 2;

	private static PlayableAds instance;

	private volatile String appKey;
	private final Set<String> loadedPlacements = Collections.synchronizedSet(new HashSet<String>());

	private PlayableAds() {
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public static synchronized PlayableAds init(Context context, String appKey) {
		PlayableAds ads = getInstance();
		ads.appKey = appKey;
		return ads;
	}

	/**
	 * The singleton; before init it has no app key, so its requests fail.
	 */
	public static synchronized PlayableAds getInstance() {
		if (instance == null) {
			instance = new PlayableAds();
		}
		return instance;
	}

	public void requestPlayableAds(final String placementId, final PlayPreloadingListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				if (appKey == null || appKey.isEmpty()) {
					listener.onLoadFailed(NOT_INITIALIZED, "init was not called with an app key");
					return;
				}
				loadedPlacements.add(placementId);
				listener.onLoadFinished();
			}
		});
	}

	public boolean canPresentAd(String placementId) {
		return loadedPlacements.contains(placementId);
	}

	public void presentPlayableAD(final String placementId, final PlayLoadingListener listener) {
		final boolean loaded = loadedPlacements.remove(placementId);
		post(new Runnable() {
			@Override
			public void run() {
				if (!loaded) {
					listener.onAdsError(NOT_LOADED, "placement not loaded: " + placementId);
					return;
				}
				listener.onVideoStart();
				post(new Runnable() {
					@Override
					public void run() {
						listener.onVideoFinished();
						listener.playableAdsIncentive();
						listener.onAdClosed();
					}
				});
			}
		});
	}
}
