/*
 * Plain stand-in for the Mintegral SDK, written for this project (not the vendor's code).
 */
package com.mintegral.msdk.interstitialvideo.out;

/** Told of the load and show of an interstitial video. */
public interface InterstitialVideoListener {
    void onLoadSuccess(String unitId);

    void onVideoLoadSuccess(String unitId);

    void onVideoLoadFail(String errorMsg);

    void onAdShow();

    void onAdClose(boolean isCompleteView);

    void onShowFail(String errorMsg);

    void onVideoAdClicked(String unitId);
}
