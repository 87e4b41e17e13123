// Plain stand-in for the Google Mobile Ads SDK, written for this project: only what the project's code uses.
package com.google.android.gms.ads.mediation;

/**
 * Hears a native mediation adapter's events.
 */
public interface MediationNativeListener {

    /**
     * The adapter's ad is loaded; {@code mapper} carries its assets.
     */
    void onAdLoaded(MediationNativeAdapter adapter, NativeAdMapper mapper);

    void onAdFailedToLoad(MediationNativeAdapter adapter, int errorCode);

    void onAdOpened(MediationNativeAdapter adapter);

    void onAdClicked(MediationNativeAdapter adapter);

    void onAdLeftApplication(MediationNativeAdapter adapter);

    void onAdClosed(MediationNativeAdapter adapter);
}
