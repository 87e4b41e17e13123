// Plain stand-in for the AppLovin SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {

	void adDisplayed(AppLovinAd ad);

	void adHidden(AppLovinAd ad);
}
