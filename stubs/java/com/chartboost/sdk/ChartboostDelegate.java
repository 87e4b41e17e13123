// Plain stand-in for the Chartboost SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

/**
 * Receives the events of the single delegate set with {@link Chartboost#setDelegate}; every method does
 * nothing until overridden.
 */
public abstract class ChartboostDelegate {

	public void didCacheRewardedVideo(String location) {
	}

	public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
	}

	public void didDisplayRewardedVideo(String location) {
	}

	public void didCompleteRewardedVideo(String location, int reward) {
	}

	public void didClickRewardedVideo(String location) {
	}

	public void didCloseRewardedVideo(String location) {
	}

	public void didDismissRewardedVideo(String location) {
	}

	public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
	}

	public void didClickInterstitial(String location) {
	}

	public void didCloseInterstitial(String location) {
	}

	public void didDismissInterstitial(String location) {
	}
}
