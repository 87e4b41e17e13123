// Plain stand-in for the Google Mobile Ads SDK, written for this project: only what the project's code uses.
package com.google.android.gms.ads.mediation;

/**
 * Hears a native mediation adapter's events.
 */
public interface MediationNativeListener {

    void onAdFailedToLoad(MediationNativeAdapter adapter, int errorCode);

    void onAdOpened(MediationNativeAdapter adapter);

    void onAdClicked(MediationNativeAdapter adapter);

    void onAdLeftApplication(MediationNativeAdapter adapter);

    void onAdClosed(MediationNativeAdapter adapter);
}
