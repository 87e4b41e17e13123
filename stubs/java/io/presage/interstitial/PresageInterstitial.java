// Plain stand-in for the Ogury (Presage) SDK, written for this project (not the vendor's code): only what the project's code uses.
package io.presage.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import io.presage.common.AdConfig;

/**
 * An interstitial for an ad unit (or the default one). load reports an ad available and loaded, later on
 * the main thread; show reports a loaded ad displayed, then in a later turn closed. A shown ad must be loaded
 * again; showing one that is not loaded reports an error.
 */
public class PresageInterstitial {

	/** The error code show reports when nothing is loaded. */
	private static final int NOT_LOADED = 1;

	private final AdConfig adConfig;
	private volatile PresageInterstitialCallback callback;
	private volatile boolean loaded;

	public PresageInterstitial(Activity activity) {
		this(activity, null);
	}

	public PresageInterstitial(Activity activity, AdConfig adConfig) {
		this.adConfig = adConfig;
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public void setInterstitialCallback(PresageInterstitialCallback callback) {
		this.callback = callback;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Always succeeds: onAdNotAvailable and onAdNotLoaded never come, unlike the SDK, which
	 * reports them when it gets no ad.
	 */
	public void load() {
		post(new Runnable() {
			@Override
			public void run() {
				loaded = true;
				PresageInterstitialCallback current = callback;
				if (current != null) {
					current.onAdAvailable();
					current.onAdLoaded();
				}
			}
		});
	}

	public void show() {
		final boolean wasLoaded = loaded;
		loaded = false;
		post(new Runnable() {
			@Override
			public void run() {
				PresageInterstitialCallback current = callback;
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
						PresageInterstitialCallback current = callback;
						if (current != null) {
							current.onAdClosed();
						}
					}
				});
			}
		});
	}
}
