// Plain stand-in for the AppLovin SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.applovin.nativeAds;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * What {@link com.applovin.sdk.AppLovinSdk#getNativeAdService()} returns. A load hands the listener, later
 * on the main thread, as many native ads as were asked for, each built from the SDK key and its position.
 */
public class AppLovinNativeAdService {

	private final String sdkKey;

	public AppLovinNativeAdService(String sdkKey) {
		this.sdkKey = sdkKey;
	}

	public void loadNativeAds(final int count, final AppLovinNativeAdLoadListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				String zoneId = sdkKey != null ? sdkKey : "default";
				List<AppLovinNativeAd> ads = new ArrayList<AppLovinNativeAd>();
				for (int i = 1; i <= count; i++) {
					ads.add(new AppLovinNativeAd(zoneId, i));
				}
				listener.onNativeAdsLoaded(ads);
			}
		});
	}
}
