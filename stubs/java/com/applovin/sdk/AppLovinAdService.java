// Plain stand-in for the AppLovin SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.applovin.sdk;

/**
 * What {@link AppLovinSdk#getAdService()} returns. Each load reports to its listener later, on the main thread.
 */
public interface AppLovinAdService {

	void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener);

	void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener);
}
