/*
 * Plain stand-in for the Flurry SDK, written for this project (not the vendor's code).
 */
package com.flurry.android.ads;

/** Told of the fetch, display, clicks and close of an interstitial. */
public interface FlurryAdInterstitialListener {
    void onFetched(FlurryAdInterstitial ad);

    void onRendered(FlurryAdInterstitial ad);

    void onDisplay(FlurryAdInterstitial ad);

    void onClose(FlurryAdInterstitial ad);

    void onAppExit(FlurryAdInterstitial ad);

    void onClicked(FlurryAdInterstitial ad);

    void onVideoCompleted(FlurryAdInterstitial ad);

    void onError(FlurryAdInterstitial ad, FlurryAdErrorType type, int errorCode);
}
