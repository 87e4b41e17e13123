// Plain stand-in for the Google Mobile Ads SDK, written for this project: only what the project's code uses.
package com.google.android.gms.ads.formats;

import java.util.Collections;
import java.util.List;

/**
 * A content native ad. Its assets are plain values made from the ad unit it was loaded for:
 * headline "Ad &lt;unit id&gt;", a body, call to action and advertiser naming the unit, one main
 * image and a logo.
 */
public class NativeContentAd extends NativeAd {

    private final String adUnitId;
    private final List<NativeAd.Image> images;
    private final NativeAd.Image logo;

    public NativeContentAd(String adUnitId) {
        this.adUnitId = adUnitId;
        this.logo = NativeAd.image(adUnitId, "logo");
        this.images = Collections.singletonList(NativeAd.image(adUnitId, "image"));
    }

    public CharSequence getHeadline() {
        return "Ad " + adUnitId;
    }

    public CharSequence getBody() {
        return "Stand-in content ad for unit " + adUnitId;
    }

    public CharSequence getCallToAction() {
        return "Open " + adUnitId;
    }

    public CharSequence getAdvertiser() {
        return "Advertiser of " + adUnitId;
    }

    public List<NativeAd.Image> getImages() {
        return images;
    }

    public NativeAd.Image getLogo() {
        return logo;
    }

    /**
     * The stand-in's ad holds nothing that needs releasing.
     */
    public void destroy() {
    }

    /**
     * Receives a loaded content ad.
     */
    public interface OnContentAdLoadedListener {

        void onContentAdLoaded(NativeContentAd ad);
    }
}
