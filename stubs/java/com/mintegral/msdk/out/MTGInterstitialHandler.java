/*
 * Plain stand-in for the Mintegral SDK, written for this project (not the vendor's code).
 * No network: a preload is always filled.
 */
package com.mintegral.msdk.out;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

/**
 * A plain interstitial for the unit named "unit_id" in its map. preload reports success later on
 * the main looper; show reports the ad shown, then closed.
 */
public class MTGInterstitialHandler {

    private final String unitId;
    private volatile InterstitialListener listener;
    private volatile boolean loaded;

    public MTGInterstitialHandler(Activity activity, Map<String, Object> properties) {
        this.unitId = properties == null ? null : String.valueOf(properties.get("unit_id"));
    }

    /**
     * onInterstitialAdClick is never called in this stub, unlike Mintegral, which reports taps on
     * the ad.
     */
    public void setInterstitialListener(InterstitialListener listener) {
        this.listener = listener;
    }

    public void preload() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                InterstitialListener l = listener;
                if (l != null) {
                    l.onInterstitialLoadSuccess();
                }
            }
        });
    }

    /** Shows the loaded interstitial; without one, reports a failed show. */
    public void show() {
        final Handler handler = new Handler(Looper.getMainLooper());
        final boolean wasLoaded = loaded;
        loaded = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                InterstitialListener l = listener;
                if (l == null) {
                    return;
                }
                if (!wasLoaded) {
                    l.onInterstitialShowFail("no interstitial loaded for unit " + unitId);
                    return;
                }
                l.onInterstitialShowSuccess();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        InterstitialListener l = listener;
                        if (l != null) {
                            l.onInterstitialClosed();
                        }
                    }
                });
            }
        });
    }
}
