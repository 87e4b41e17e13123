// Plain stand-in for the AppLovin SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.applovin.impl.sdk;

import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdService;
import com.applovin.sdk.AppLovinAdSize;

/**
 * The ad service of one SDK instance. Every load succeeds: the listener receives, later on the main
 * thread, an ad built from the requested zone or size.
 */
public class AppLovinAdServiceImpl implements AppLovinAdService {

	private final AppLovinSdkImpl sdk;

	public AppLovinAdServiceImpl(AppLovinSdkImpl sdk) {
		this.sdk = sdk;
	}

	@Override
	public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
		deliver(new AppLovinAd(zoneId, null), listener);
	}

	@Override
	public void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener) {
		deliver(new AppLovinAd(null, size), listener);
	}

	private void deliver(final AppLovinAd ad, final AppLovinAdLoadListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.adReceived(ad);
				}
			}
		});
	}
}
