// Plain stand-in for the AppLovin SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.applovin.adview;

import com.applovin.sdk.AppLovinAd;

public interface AppLovinAdViewEventListener {

	void adOpenedFullscreen(AppLovinAd ad, AppLovinAdView adView);

	void adClosedFullscreen(AppLovinAd ad, AppLovinAdView adView);

	void adLeftApplication(AppLovinAd ad, AppLovinAdView adView);

	void adFailedToDisplay(AppLovinAd ad, AppLovinAdView adView, AppLovinAdViewDisplayErrorCode code);
}
