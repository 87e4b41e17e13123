// Plain stand-in for the Google Mobile Ads SDK, written for this project: only what the project's code uses.
package com.google.android.gms.ads;

/**
 * Receives the events of a banner, an interstitial or a native ad loader. Every method does
 * nothing here, so a listener overrides only the events it needs.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
