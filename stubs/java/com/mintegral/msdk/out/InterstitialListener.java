/*
 * Plain stand-in for the Mintegral SDK, written for this project (not the vendor's code).
 */
package com.mintegral.msdk.out;

/** Told of the load and show of a plain interstitial. */
public interface InterstitialListener {
    void onInterstitialLoadSuccess();

    void onInterstitialLoadFail(String errorMsg);

    void onInterstitialShowSuccess();

    void onInterstitialShowFail(String errorMsg);

    void onInterstitialClosed();

    void onInterstitialAdClick();
}
