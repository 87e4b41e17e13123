// Plain stand-in for the AppLovin SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.applovin.sdk;

public class AppLovinSdkSettings {

	private volatile boolean muted;

	public AppLovinSdkSettings() {
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}
}
