// Plain stand-in for the AppLovin SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.applovin.impl.sdk;


import com.applovin.sdk.AppLovinAdService;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.applovin.nativeAds.AppLovinNativeAdService;

/**
 * The SDK instance behind {@link AppLovinSdk#getInstance}; it owns one ad service and one native ad service.
 */
public class AppLovinSdkImpl extends AppLovinSdk {

	private final String sdkKey;
	private AppLovinAdService adService;
	private AppLovinNativeAdService nativeAdService;

	public AppLovinSdkImpl(String sdkKey, AppLovinSdkSettings settings) {
		super(settings);
		this.sdkKey = sdkKey;
	}

	@Override
	public synchronized AppLovinAdService getAdService() {
		if (adService == null) {
			adService = new AppLovinAdServiceImpl(this);
		}
		return adService;
	}

	@Override
	public synchronized AppLovinNativeAdService getNativeAdService() {
		if (nativeAdService == null) {
			nativeAdService = new AppLovinNativeAdService(sdkKey);
		}
		return nativeAdService;
	}
}
