/*
 * Plain stand-in for the MoPub SDK, written for this project (not the vendor's code).
 * No network: a request is answered with an ad built from the ad unit id.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A native ad request for one ad unit. makeRequest answers later on the main looper: a static ad
 * when a static renderer is registered, otherwise a video ad when a video renderer is, otherwise
 * a failure (nothing could show the ad).
 */
public class MoPubNative {

    /** Told of the result of a native request. */
    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);

        void onNativeFail(NativeErrorCode errorCode);
    }

    private final String adUnitId;
    private final MoPubNativeNetworkListener listener;
    private final List<MoPubAdRenderer> renderers = new ArrayList<MoPubAdRenderer>();

    public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public void registerAdRenderer(MoPubAdRenderer renderer) {
        if (renderer != null) {
            renderers.add(renderer);
        }
    }

    public void makeRequest() {
        BaseNativeAd base = null;
        // The ad kind follows the renderers registered, static before video. In the MoPub SDK it
        // follows the ad the server returns.
        for (MoPubAdRenderer renderer : renderers) {
            if (renderer instanceof IQZoneMoPubStaticNativeAdRenderer) {
                base = new StaticNativeAd(adUnitId);
                break;
            }
            if (base == null && renderer instanceof IQZoneMoPubVideoNativeAdRenderer) {
                base = new VideoNativeAd(adUnitId);
            }
        }
        final NativeAd ad = base == null ? null : new NativeAd(base);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (ad == null) {
                    listener.onNativeFail(NativeErrorCode.NO_RENDERER);
                } else {
                    listener.onNativeLoad(ad);
                }
            }
        });
    }
}
