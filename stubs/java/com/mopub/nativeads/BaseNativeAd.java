/*
 * Plain stand-in for the MoPub SDK, written for this project (not the vendor's code).
 */
package com.mopub.nativeads;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import standin.ServedFiles;

/**
 * The values of one native ad and its impression and click reporting. Its values are plain values
 * built from the ad unit id it was requested for; its pictures are ones that the stand-in ad server
 * serves.
 */
public abstract class BaseNativeAd {

    /** Told of the ad's impression and clicks. */
    public interface NativeEventListener {
        void onAdImpressed();

        void onAdClicked();
    }

    final String adUnitId;
    private volatile NativeEventListener nativeEventListener;
    volatile NativeAd owner;
    private boolean impressionRecorded;

    BaseNativeAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setNativeEventListener(NativeEventListener listener) {
        this.nativeEventListener = listener;
    }

    String base() {
        return "https://mopub.example/native/" + adUnitId;
    }

    public String getTitle() {
        return "MoPub ad " + adUnitId;
    }

    public String getText() {
        return "Native ad for unit " + adUnitId;
    }

    public String getCallToAction() {
        return "Learn more";
    }

    public String getIconImageUrl() {
        return ServedFiles.url(ServedFiles.ICON);
    }

    public String getMainImageUrl() {
        return ServedFiles.url(ServedFiles.IMAGE);
    }

    public String getClickDestinationUrl() {
        return base() + "/click";
    }

    public String getPrivacyInformationIconImageUrl() {
        return ServedFiles.url(ServedFiles.ICON);
    }

    public String getPrivacyInformationIconClickThroughUrl() {
        return base() + "/privacy";
    }

    /** Reports the impression once, later on the main looper, to both listeners of that time. */
    void notifyImpression(final View view) {
        synchronized (this) {
            if (impressionRecorded) {
                return;
            }
            impressionRecorded = true;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                NativeEventListener l = nativeEventListener;
                if (l != null) {
                    l.onAdImpressed();
                }
                NativeAd ad = owner;
                if (ad != null) {
                    ad.onImpression(view);
                }
            }
        });
    }

    /** Reports a click, later on the main looper, to both listeners of that time. */
    void notifyClick(final View view) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                NativeEventListener l = nativeEventListener;
                if (l != null) {
                    l.onAdClicked();
                }
                NativeAd ad = owner;
                if (ad != null) {
                    ad.onClick(view);
                }
            }
        });
    }
}
