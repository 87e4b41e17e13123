// Plain stand-in for the AdColony SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Process-wide state. Once configured with an app id, every interstitial request is filled (later, on the
 * main thread) with an interstitial of the requested zone; before that, or without a zone, it is not filled.
 */
public class AdColony {

	private static volatile String appId;
	private static volatile AdColonyAppOptions appOptions;
	private static volatile AdColonyRewardListener rewardListener;

	private AdColony() {
	}

	public static boolean configure(Activity activity, String appId, String[] zoneIds) {
		if (appId == null || appId.isEmpty()) {
			return false;
		}
		AdColony.appId = appId;
		return true;
	}

	public static boolean configure(Activity activity, AdColonyAppOptions options, String appId, String[] zoneIds) {
		appOptions = options;
		return configure(activity, appId, zoneIds);
	}

	public static boolean requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener) {
		final boolean configured = appId != null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!configured || zoneId == null || zoneId.isEmpty()) {
					listener.onRequestNotFilled(new AdColonyZone(zoneId));
				} else {
					listener.onRequestFilled(new AdColonyInterstitial(zoneId, listener));
				}
			}
		});
		return configured;
	}

	public static boolean setRewardListener(AdColonyRewardListener listener) {
		rewardListener = listener;
		return true;
	}

	public static boolean removeRewardListener() {
		rewardListener = null;
		return true;
	}

	static AdColonyRewardListener currentRewardListener() {
		return rewardListener;
	}
}
