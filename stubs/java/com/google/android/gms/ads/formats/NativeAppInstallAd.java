// Plain stand-in for the Google Mobile Ads SDK, written for this project: only what the project's code uses.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoController;

import java.util.Collections;
import java.util.List;

/**
 * An app-install native ad. Its assets are plain values made from the ad unit it was loaded for:
 * headline "Ad &lt;unit id&gt;", a body and call to action naming the unit, an icon and one main
 * image; it has no video, price, store or star rating.
 */
public class NativeAppInstallAd extends NativeAd {

    private final String adUnitId;
    private final List<NativeAd.Image> images;
    private final NativeAd.Image icon;
    private final VideoController videoController = new VideoController();

    public NativeAppInstallAd(String adUnitId) {
        this.adUnitId = adUnitId;
        this.icon = NativeAd.image(adUnitId, "icon");
        this.images = Collections.singletonList(NativeAd.image(adUnitId, "image"));
    }

    public CharSequence getHeadline() {
        return "Ad " + adUnitId;
    }

    public CharSequence getBody() {
        return "Stand-in app-install ad for unit " + adUnitId;
    }

    public CharSequence getCallToAction() {
        return "Install " + adUnitId;
    }

    public NativeAd.Image getIcon() {
        return icon;
    }

    public List<NativeAd.Image> getImages() {
        return images;
    }

    public CharSequence getPrice() {
        return null;
    }

    public CharSequence getStore() {
        return null;
    }

    public Double getStarRating() {
        return null;
    }

    public VideoController getVideoController() {
        return videoController;
    }

    /**
     * The stand-in's ad holds nothing that needs releasing.
     */
    public void destroy() {
    }

    /**
     * Receives a loaded app-install ad.
     */
    public interface OnAppInstallAdLoadedListener {

        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
