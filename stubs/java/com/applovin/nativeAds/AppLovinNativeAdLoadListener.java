// Plain stand-in for the AppLovin SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.applovin.nativeAds;

import java.util.List;

public interface AppLovinNativeAdLoadListener {

	void onNativeAdsLoaded(List<AppLovinNativeAd> nativeAds);

	void onNativeAdsFailedToLoad(int errorCode);
}
