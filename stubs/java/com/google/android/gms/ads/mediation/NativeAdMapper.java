// Plain stand-in for the Google Mobile Ads SDK, written for this project: only what the project's code uses.
package com.google.android.gms.ads.mediation;

import android.view.View;

import com.google.android.gms.ads.formats.NativeAd;

import java.util.List;

/**
 * A native ad of another network as a mediation adapter hands it to the host: the adapter fills
 * in the assets, the host reads them to lay out its own views and calls handleClick when the user
 * clicks the ad.
 */
public class NativeAdMapper {

    private String headline;
    private String body;
    private String callToAction;
    private NativeAd.Image icon;
    private List<NativeAd.Image> images;

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getHeadline() {
        return headline;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public void setIcon(NativeAd.Image icon) {
        this.icon = icon;
    }

    public NativeAd.Image getIcon() {
        return icon;
    }

    public void setImages(List<NativeAd.Image> images) {
        this.images = images;
    }

    public List<NativeAd.Image> getImages() {
        return images;
    }

    /**
     * Called by the host when the user clicks the view showing the ad; the base mapper does
     * nothing, a mapper passes the click on to its own network.
     */
    public void handleClick(View view) {
    }
}
