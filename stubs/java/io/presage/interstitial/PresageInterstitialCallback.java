// Plain stand-in for the Ogury (Presage) SDK, written for this project (not the vendor's code): only what the project's code uses.
package io.presage.interstitial;

public interface PresageInterstitialCallback {

	void onAdAvailable();

	void onAdNotAvailable();

	void onAdLoaded();

	void onAdNotLoaded();

	void onAdDisplayed();

	void onAdClosed();

	void onAdError(int code);
}
