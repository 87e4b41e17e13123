// Plain stand-in for the Google Mobile Ads SDK, written for this project: only what the project's code uses.
package com.google.android.gms.ads.reward;

/**
 * What a rewarded ad grants.
 */
public interface RewardItem {

    String getType();

    int getAmount();
}
