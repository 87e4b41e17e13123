/*
 * Groups a created ad view with the native ad assets it shows and the loaded ad it came from, so
 * they travel together. All three references are set once in the constructor and never changed.
 */
package com.welrenex.android.nativeads;

import android.view.View;

import com.welrenex.engine.loader.LoadedAd;

public class AdViewHolder {

    private final View adView;
    private final LoadedAd loadedAd;
    private final NativeAdAssets assets;

    public AdViewHolder(final View pAdView,
                        final NativeAdAssets pAssets,
                        final LoadedAd pLoadedAd){
        loadedAd = pLoadedAd;
        adView = pAdView;
        assets = pAssets;
    }


    public View getAdView() {
        return adView;
    }

    public NativeAdAssets getAssets() {
        return assets;
    }

    public LoadedAd getLoadedAd() {
        return loadedAd;
    }

}
