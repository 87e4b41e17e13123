/*
 * Plain stand-in for the MoPub SDK, written for this project (not the vendor's code).
 */
package com.mopub.nativeads;

import android.view.View;

/** A native ad with a main image; the app reports its impression and clicks. */
public class StaticNativeAd extends BaseNativeAd {

    StaticNativeAd(String adUnitId) {
        super(adUnitId);
    }

    public void recordImpression(View view) {
        notifyImpression(view);
    }

    public void handleClick(View view) {
        notifyClick(view);
    }
}
