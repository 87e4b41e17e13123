// Plain stand-in for the AppLovin SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAd {

	private AppLovinInterstitialAd() {
	}

	public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
		return new AppLovinInterstitialAdDialog();
	}
}
