// Plain stand-in for the IronSource SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;

public interface RewardedVideoListener {

	void onRewardedVideoAdOpened();

	void onRewardedVideoAdClosed();

	void onRewardedVideoAvailabilityChanged(boolean available);

	void onRewardedVideoAdStarted();

	void onRewardedVideoAdEnded();

	void onRewardedVideoAdRewarded(Placement placement);

	void onRewardedVideoAdShowFailed(IronSourceError error);

	void onRewardedVideoAdClicked(Placement placement);
}
