/*
 * Plain stand-in for the Flurry SDK, written for this project (not the vendor's code).
 */
package com.flurry.android.ads;

/** Targeting for a native request: whether test ads are wanted. */
public class FlurryAdTargeting {

    private boolean enableTestAds;

    public void setEnableTestAds(boolean enable) {
        this.enableTestAds = enable;
    }

    boolean isEnableTestAds() {
        return enableTestAds;
    }
}
