// Plain stand-in for the Google Mobile Ads SDK, written for this project: only what the project's code uses.
package com.google.android.gms.ads.reward.mediation;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdRequest;

/**
 * A mediation adapter serving rewarded video: initialized once, then loaded and shown.
 */
public interface MediationRewardedVideoAdAdapter {

    void initialize(Context context, MediationAdRequest mediationAdRequest, String s,
            MediationRewardedVideoAdListener listener, Bundle serverParameters, Bundle mediationExtras);

    void loadAd(MediationAdRequest mediationAdRequest, Bundle serverParameters, Bundle mediationExtras);

    void showVideo();

    boolean isInitialized();

    void onDestroy();

    void onPause();

    void onResume();
}
