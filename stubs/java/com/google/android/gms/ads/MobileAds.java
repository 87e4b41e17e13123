// Plain stand-in for the Google Mobile Ads SDK, written for this project: only what the project's code uses.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public final class MobileAds {

    private MobileAds() {
    }

    /**
     * Returns a new rewarded video ad for the context; each call gets its own, so listeners of
     * different callers never mix.
     */
    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        // A new ad per call here; the real SDK returns one shared instance.
        return new RewardedVideoAd(context);
    }
}
