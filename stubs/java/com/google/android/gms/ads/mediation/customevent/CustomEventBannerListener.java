// Plain stand-in for the Google Mobile Ads SDK, written for this project: only what the project's code uses.
package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

/**
 * Hears a banner custom event's events; a loaded banner hands over its view.
 */
public interface CustomEventBannerListener {

    void onAdLoaded(View view);

    void onAdFailedToLoad(int errorCode);

    void onAdOpened();

    void onAdClicked();

    void onAdLeftApplication();

    void onAdClosed();
}
