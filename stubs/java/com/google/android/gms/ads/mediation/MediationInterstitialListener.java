// Plain stand-in for the Google Mobile Ads SDK, written for this project: only what the project's code uses.
package com.google.android.gms.ads.mediation;

/**
 * Hears an interstitial mediation adapter's events.
 */
public interface MediationInterstitialListener {

    void onAdLoaded(MediationInterstitialAdapter adapter);

    void onAdFailedToLoad(MediationInterstitialAdapter adapter, int errorCode);

    void onAdOpened(MediationInterstitialAdapter adapter);

    void onAdClicked(MediationInterstitialAdapter adapter);

    void onAdLeftApplication(MediationInterstitialAdapter adapter);

    void onAdClosed(MediationInterstitialAdapter adapter);
}
