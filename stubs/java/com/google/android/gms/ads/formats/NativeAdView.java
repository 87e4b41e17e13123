// Plain stand-in for the Google Mobile Ads SDK, written for this project: only what the project's code uses.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The root view an app lays a native ad out in.
 */
public class NativeAdView extends FrameLayout {

    private NativeAd nativeAd;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ties the ad shown in this view to it.
     */
    public void setNativeAd(NativeAd nativeAd) {
        // Only stores the ad; the real view registers it so clicks and impressions are tracked.
        this.nativeAd = nativeAd;
    }
}
