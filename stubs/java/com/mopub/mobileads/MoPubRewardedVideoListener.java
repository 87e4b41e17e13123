/*
 * Plain stand-in for the MoPub SDK, written for this project (not the vendor's code).
 */
package com.mopub.mobileads;

import com.mopub.common.MoPubReward;

import java.util.Set;

/** Told of the load, playback and close of rewarded videos, by ad unit id. */
public interface MoPubRewardedVideoListener {
    void onRewardedVideoLoadSuccess(String adUnitId);

    void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode);

    void onRewardedVideoStarted(String adUnitId);

    void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode);

    void onRewardedVideoClicked(String adUnitId);

    void onRewardedVideoClosed(String adUnitId);

    void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward);
}
