// Plain stand-in for the Google Mobile Ads SDK, written for this project: only what the project's code uses.
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdSize;

/**
 * A mediation adapter serving banners.
 */
public interface MediationBannerAdapter {

    void requestBannerAd(Context context, MediationBannerListener listener, Bundle serverParameters,
            AdSize adSize, MediationAdRequest mediationAdRequest, Bundle mediationExtras);

    View getBannerView();

    void onDestroy();

    void onPause();

    void onResume();
}
