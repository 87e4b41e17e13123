// Plain stand-in for the Google Mobile Ads SDK, written for this project: only what the project's code uses.
package com.google.android.gms.ads.reward.mediation;

import com.google.android.gms.ads.reward.RewardItem;

/**
 * Hears a rewarded video mediation adapter's events.
 */
public interface MediationRewardedVideoAdListener {

    void onInitializationSucceeded(MediationRewardedVideoAdAdapter adapter);

    void onAdLoaded(MediationRewardedVideoAdAdapter adapter);

    void onAdFailedToLoad(MediationRewardedVideoAdAdapter adapter, int errorCode);

    void onAdOpened(MediationRewardedVideoAdAdapter adapter);

    void onVideoStarted(MediationRewardedVideoAdAdapter adapter);

    void onAdClicked(MediationRewardedVideoAdAdapter adapter);

    void onRewarded(MediationRewardedVideoAdAdapter adapter, RewardItem rewardItem);

    void onAdClosed(MediationRewardedVideoAdAdapter adapter);
}
