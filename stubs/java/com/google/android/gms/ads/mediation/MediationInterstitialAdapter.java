// Plain stand-in for the Google Mobile Ads SDK, written for this project: only what the project's code uses.
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;

/**
 * A mediation adapter serving interstitials.
 */
public interface MediationInterstitialAdapter {

    void requestInterstitialAd(Context context, MediationInterstitialListener listener, Bundle serverParameters,
            MediationAdRequest mediationAdRequest, Bundle mediationExtras);

    void showInterstitial();

    void onDestroy();

    void onPause();

    void onResume();
}
