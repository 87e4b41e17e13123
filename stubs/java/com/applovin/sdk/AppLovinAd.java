// Plain stand-in for the AppLovin SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.applovin.sdk;

/**
 * One ad handed to an {@link AppLovinAdLoadListener}; it carries the zone and size it was requested for.
 */
public class AppLovinAd {

	private final String zoneId;
	private final AppLovinAdSize size;

	public AppLovinAd(String zoneId, AppLovinAdSize size) {
		this.zoneId = zoneId;
		this.size = size;
	}

	@Override
	public String toString() {
		return "AppLovinAd[zone=" + zoneId + ", size=" + size + "]";
	}
}
