// Plain stand-in for the Ogury (Presage) SDK, written for this project (not the vendor's code): only what the project's code uses.
package io.presage.interstitial.optinvideo;

import io.presage.common.network.models.RewardItem;

public interface PresageOptinVideoCallback {

	void onAdAvailable();

	void onAdNotAvailable();

	void onAdLoaded();

	void onAdNotLoaded();

	void onAdDisplayed();

	void onAdClosed();

	void onAdError(int code);

	void onAdRewarded(RewardItem rewardItem);
}
