// Plain stand-in for the Google Mobile Ads SDK, written for this project: only what the project's code uses.
package com.google.android.gms.ads.mediation.customevent;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;

/**
 * A custom event serving banners; its server parameter is a single string.
 */
public interface CustomEventBanner {

    void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter,
            AdSize adSize, MediationAdRequest mediationAdRequest, Bundle customEventExtras);

    void onDestroy();

    void onPause();

    void onResume();
}
