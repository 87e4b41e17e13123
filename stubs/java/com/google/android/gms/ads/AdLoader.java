// Plain stand-in for the Google Mobile Ads SDK, written for this project: only what the project's code uses.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.Locale;

/**
 * Loads native ads for one ad unit. {@link #loadAd} answers later on the main thread with one ad
 * of a format a listener was registered for: a content ad when the unit id contains "content" (any
 * case) and a content listener is registered, otherwise an app-install ad if that listener is
 * registered, otherwise a content ad. With no ad unit id, or no format listener at all, the
 * AdListener hears onAdFailedToLoad(1).
 */
public final class AdLoader {

    private final String adUnitId;
    private final NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
    private final NativeContentAd.OnContentAdLoadedListener contentListener;
    private final AdListener adListener;

    AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        appInstallListener = builder.appInstallListener;
        contentListener = builder.contentListener;
        adListener = builder.adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean hasUnit = adUnitId != null && adUnitId.length() > 0;
                boolean wantsContent = hasUnit && adUnitId.toLowerCase(Locale.US).contains("content");
                if (hasUnit && contentListener != null && (wantsContent || appInstallListener == null)) {
                    contentListener.onContentAdLoaded(new NativeContentAd(adUnitId));
                } else if (hasUnit && appInstallListener != null) {
                    appInstallListener.onAppInstallAdLoaded(new NativeAppInstallAd(adUnitId));
                } else if (adListener != null) {
                    adListener.onAdFailedToLoad(1);
                }
            }
        });
    }

    public static final class Builder {

        private final String adUnitId;
        private NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
        private NativeContentAd.OnContentAdLoadedListener contentListener;
        private AdListener adListener;
        private NativeAdOptions nativeAdOptions;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            appInstallListener = listener;
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            contentListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        /**
         * Options are held but never applied here; the real loader uses them when it loads the ad.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            nativeAdOptions = options;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
