/*
 * Plain stand-in for the Flurry SDK, written for this project (not the vendor's code).
 * No network: a fetch is always filled.
 */
package com.flurry.android.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * A native ad for one ad space. fetchAd reports fetched later on the main looper. Its assets are
 * plain values built from the ad space: "headline" and "summary" are texts, any other name is the
 * address of an image. The tracking view logs the impression and reports taps as clicks.
 */
public class FlurryAdNative {

    private final String adSpace;
    private volatile FlurryAdNativeListener listener;
    private FlurryAdTargeting targeting;
    private boolean impressionLogged;

    public FlurryAdNative(Activity activity, String adSpace) {
        this.adSpace = adSpace;
    }

    public void setTargeting(FlurryAdTargeting targeting) {
        this.targeting = targeting;
    }

    public void setListener(FlurryAdNativeListener listener) {
        this.listener = listener;
    }

    public void fetchAd() {
        final FlurryAdNative ad = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FlurryAdNativeListener l = listener;
                if (l != null) {
                    l.onFetched(ad);
                }
            }
        });
    }

    /** The stand-in serves image ads only. */
    public boolean isVideoAd() {
        return false;
    }

    public FlurryAdNativeAsset getAsset(String name) {
        String value;
        if ("headline".equals(name)) {
            boolean test = targeting != null && targeting.isEnableTestAds();
            value = (test ? "Flurry test ad " : "Flurry ad ") + adSpace;
        } else if ("summary".equals(name)) {
            value = "Native ad for ad space " + adSpace;
        } else {
            value = "https://flurry.example/native/" + adSpace + "/" + name + ".png";
        }
        return new FlurryAdNativeAsset(name, value);
    }

    /**
     * Logs the impression once (later on the main looper) and reports each tap on the view (a
     * touch that ends with the finger lifted) as a click.
     */
    public void setTrackingView(View view) {
        final FlurryAdNative ad = this;
        if (view != null) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        FlurryAdNativeListener l = listener;
                        if (l != null) {
                            l.onClicked(ad);
                        }
                    }
                    return false;
                }
            });
        }
        // The impression is logged at once here; the real SDK waits until the view is shown.
        synchronized (this) {
            if (impressionLogged) {
                return;
            }
            impressionLogged = true;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FlurryAdNativeListener l = listener;
                if (l != null) {
                    l.onImpressionLogged(ad);
                }
            }
        });
    }
}
