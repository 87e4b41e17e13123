/*
 * Plain stand-in for the MoPub SDK, written for this project (not the vendor's code).
 */
package com.mopub.nativeads;

/** A native ad whose main asset is a video, named by the address of its VAST document. */
public class VideoNativeAd extends BaseNativeAd {

    VideoNativeAd(String adUnitId) {
        super(adUnitId);
    }

    public String getVastVideo() {
        return base() + "/vast.xml";
    }
}
