/*
 * Plain stand-in for the Smaato SDK, written for this project (not the vendor's code).
 */
package com.smaato.soma.interstitial;

/** Told of the load, show and close of an interstitial. */
public interface InterstitialAdListener {
    void onReadyToShow();

    void onWillShow();

    void onWillOpenLandingPage();

    void onWillClose();

    void onFailedToLoadAd();
}
