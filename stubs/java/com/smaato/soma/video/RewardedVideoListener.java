/*
 * Plain stand-in for the Smaato SDK, written for this project (not the vendor's code).
 */
package com.smaato.soma.video;

/** Told of the load, playback progress and close of a rewarded video. */
public interface RewardedVideoListener {
    void onReadyToShow();

    void onWillShow();

    void onRewardedVideoStarted();

    void onFirstQuartileCompleted();

    void onSecondQuartileCompleted();

    void onThirdQuartileCompleted();

    void onRewardedVideoCompleted();

    void onWillOpenLandingPage();

    void onWillClose();

    void onFailedToLoadAd();
}
