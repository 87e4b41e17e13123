// Plain stand-in for the IronSource SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.IronSourceError;

public interface InterstitialListener {

	void onInterstitialAdReady();

	void onInterstitialAdLoadFailed(IronSourceError error);

	void onInterstitialAdOpened();

	void onInterstitialAdClosed();

	void onInterstitialAdShowSucceeded();

	void onInterstitialAdShowFailed(IronSourceError error);

	void onInterstitialAdClicked();
}
