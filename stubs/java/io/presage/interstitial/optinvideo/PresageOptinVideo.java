// Plain stand-in for the Ogury (Presage) SDK, written for this project (not the vendor's code): only what the project's code uses.
package io.presage.interstitial.optinvideo;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import io.presage.common.AdConfig;
import io.presage.common.network.models.RewardItem;

/**
 * A rewarded (opt-in) video for an ad unit. load reports an ad available and loaded, later on the main
 * thread; show reports a loaded video displayed, then in a later turn its reward (named after the ad unit)
 * and the video closed. A shown video must be loaded again; showing one that is not loaded reports an error.
 */
public class PresageOptinVideo {

	/** The error code show reports when nothing is loaded. */
	private static final int NOT_LOADED = 1;

	private final AdConfig adConfig;
	private volatile PresageOptinVideoCallback callback;
	private volatile boolean loaded;

	public PresageOptinVideo(Activity activity, AdConfig adConfig) {
		this.adConfig = adConfig;
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public void setOptinVideoCallback(PresageOptinVideoCallback callback) {
		this.callback = callback;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void load() {
		post(new Runnable() {
			@Override
			public void run() {
				loaded = true;
				PresageOptinVideoCallback current = callback;
				if (current != null) {
					current.onAdAvailable();
					current.onAdLoaded();
				}
			}
		});
	}

	/**
	 * Nothing is shown: display, reward and close follow on their own, unlike the SDK, where
	 * closing waits for the viewer.
	 */
	public void show() {
		final boolean wasLoaded = loaded;
		loaded = false;
		post(new Runnable() {
			@Override
			public void run() {
				PresageOptinVideoCallback current = callback;
				if (!wasLoaded) {
					if (current != null) {
						current.onAdError(NOT_LOADED);
					}
					return;
				}
				if (current != null) {
					current.onAdDisplayed();
				}
				post(new Runnable() {
					@Override
					public void run() {
						PresageOptinVideoCallback current = callback;
						if (current != null) {
							String unit = adConfig != null ? adConfig.getAdUnitId() : null;
							current.onAdRewarded(new RewardItem(unit != null ? unit : "reward", "1"));
							current.onAdClosed();
						}
					}
				});
			}
		});
	}
}
