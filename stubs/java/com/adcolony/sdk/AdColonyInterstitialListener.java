// Plain stand-in for the AdColony SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.adcolony.sdk;

/**
 * Hears one interstitial request and the interstitial it fills; only onRequestFilled must be written.
 */
public abstract class AdColonyInterstitialListener {

	public abstract void onRequestFilled(AdColonyInterstitial ad);

	public void onRequestNotFilled(AdColonyZone zone) {
	}

	public void onOpened(AdColonyInterstitial ad) {
	}

	public void onClicked(AdColonyInterstitial ad) {
	}

	public void onClosed(AdColonyInterstitial ad) {
	}
}
