// Plain stand-in for the Google Mobile Ads SDK, written for this project: only what the project's code uses.
package com.google.android.gms.ads.mediation;

/**
 * Hears a banner mediation adapter's events.
 */
public interface MediationBannerListener {

    void onAdLoaded(MediationBannerAdapter adapter);

    void onAdFailedToLoad(MediationBannerAdapter adapter, int errorCode);

    void onAdOpened(MediationBannerAdapter adapter);

    void onAdClicked(MediationBannerAdapter adapter);

    void onAdLeftApplication(MediationBannerAdapter adapter);

    void onAdClosed(MediationBannerAdapter adapter);
}
