/*
 * Plain stand-in for the MoPub SDK, written for this project (not the vendor's code).
 */
package com.mopub.nativeads;

import android.view.View;

/** A loaded native ad: the base ad with its values, and the app's event listener. */
public class NativeAd {

    /** Told of the ad's impression and clicks, with the view concerned. */
    public interface MoPubNativeEventListener {
        void onImpression(View view);

        void onClick(View view);
    }

    private final BaseNativeAd baseNativeAd;
    private volatile MoPubNativeEventListener listener;

    NativeAd(BaseNativeAd baseNativeAd) {
        this.baseNativeAd = baseNativeAd;
        baseNativeAd.owner = this;
    }

    public BaseNativeAd getBaseNativeAd() {
        return baseNativeAd;
    }

    public void setMoPubNativeEventListener(MoPubNativeEventListener listener) {
        this.listener = listener;
    }

    void onImpression(View view) {
        MoPubNativeEventListener l = listener;
        if (l != null) {
            l.onImpression(view);
        }
    }

    void onClick(View view) {
        MoPubNativeEventListener l = listener;
        if (l != null) {
            l.onClick(view);
        }
    }
}
