// Plain stand-in for the AppLovin SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.applovin.sdk;

import android.content.Context;

import com.applovin.impl.sdk.AppLovinSdkImpl;
import com.applovin.nativeAds.AppLovinNativeAdService;

import java.util.HashMap;
import java.util.Map;

/**
 * One SDK instance per SDK key (the instance got from a context alone has no key). The instances are
 * {@link AppLovinSdkImpl}s; nothing here talks to a network.
 */
public abstract class AppLovinSdk {

	private static final Map<String, AppLovinSdk> INSTANCES = new HashMap<String, AppLovinSdk>();
	private static AppLovinSdk defaultInstance;

	private final AppLovinSdkSettings settings;

	protected AppLovinSdk(AppLovinSdkSettings settings) {
		this.settings = settings;
	}

	public static synchronized AppLovinSdk getInstance(Context context) {
		if (defaultInstance == null) {
			// The key here is always null; the real SDK reads its SDK key from the app manifest.
			defaultInstance = new AppLovinSdkImpl(null, new AppLovinSdkSettings());
		}
		return defaultInstance;
	}

	/**
	 * The first call for a key creates its instance with the given settings; later calls return that instance.
	 */
	public static synchronized AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
		AppLovinSdk sdk = INSTANCES.get(sdkKey);
		if (sdk == null) {
			sdk = new AppLovinSdkImpl(sdkKey, settings);
			INSTANCES.put(sdkKey, sdk);
		}
		return sdk;
	}

	public static void initializeSdk(Context context) {
		getInstance(context);
	}

	public AppLovinSdkSettings getSettings() {
		return settings;
	}

	public abstract AppLovinAdService getAdService();

	public abstract AppLovinNativeAdService getNativeAdService();
}
