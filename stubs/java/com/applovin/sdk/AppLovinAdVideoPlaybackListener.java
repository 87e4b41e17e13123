// Plain stand-in for the AppLovin SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.applovin.sdk;

public interface AppLovinAdVideoPlaybackListener {

	void videoPlaybackBegan(AppLovinAd ad);

	void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched);
}
