/*
 * Plain stand-in for the Flurry SDK, written for this project (not the vendor's code).
 * No network: a fetch is always filled.
 */
package com.flurry.android.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * An interstitial for one ad space. fetchAd reports fetched later on the main looper; displayAd
 * reports display and rendering, then close. A destroyed ad tells nothing more.
 */
public class FlurryAdInterstitial {

    private final String adSpace;
    private volatile FlurryAdInterstitialListener listener;
    private volatile boolean ready;
    private volatile boolean destroyed;

    public FlurryAdInterstitial(Activity activity, String adSpace) {
        this.adSpace = adSpace;
    }

    public void setListener(FlurryAdInterstitialListener listener) {
        this.listener = listener;
    }

    private FlurryAdInterstitialListener current() {
        return destroyed ? null : listener;
    }

    public void fetchAd() {
        final FlurryAdInterstitial ad = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                // No fetch here ever ends in onError, unlike the real SDK.
                ready = true;
                FlurryAdInterstitialListener l = current();
                if (l != null) {
                    l.onFetched(ad);
                }
            }
        });
    }

    /** Displays the fetched ad; without one, nothing happens. */
    public void displayAd() {
        if (!ready || destroyed) {
            return;
        }
        ready = false;
        final FlurryAdInterstitial ad = this;
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                FlurryAdInterstitialListener l = current();
                if (l != null) {
                    l.onDisplay(ad);
                    l.onRendered(ad);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        FlurryAdInterstitialListener l = current();
                        if (l != null) {
                            l.onClose(ad);
                        }
                    }
                });
            }
        });
    }

    public void destroy() {
        destroyed = true;
        ready = false;
    }

    @Override
    public String toString() {
        return "FlurryAdInterstitial[" + adSpace + "]";
    }
}
