// Plain stand-in for the Google Mobile Ads SDK, written for this project: only what the project's code uses.
package com.google.android.gms.ads.mediation.customevent;

import com.google.android.gms.ads.mediation.NativeAdMapper;

/**
 * Hears a native custom event's events.
 */
public interface CustomEventNativeListener {

    void onAdLoaded(NativeAdMapper mapper);

    void onAdFailedToLoad(int errorCode);

    void onAdOpened();

    void onAdClicked();

    void onAdLeftApplication();

    void onAdClosed();
}
