/*
 * Plain stand-in for the Mintegral SDK, written for this project (not the vendor's code).
 * No network: a load is always filled.
 */
package com.mintegral.msdk.interstitialvideo.out;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * An interstitial video for one unit. load reports success (and the video ready) later on the
 * main looper; show reports the ad shown, then closed as fully watched.
 */
public class MTGInterstitialVideoHandler {

    private final String unitId;
    private volatile InterstitialVideoListener listener;
    private volatile boolean loaded;

    public MTGInterstitialVideoHandler(Activity activity, String unitId) {
        this.unitId = unitId;
    }

    public void setRewardVideoListener(InterstitialVideoListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                InterstitialVideoListener l = listener;
                if (l != null) {
                    l.onLoadSuccess(unitId);
                    l.onVideoLoadSuccess(unitId);
                }
            }
        });
    }

    /** Shows the loaded video; without one, reports a failed show. */
    public void show() {
        final Handler handler = new Handler(Looper.getMainLooper());
        final boolean wasLoaded = loaded;
        loaded = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                InterstitialVideoListener l = listener;
                if (l == null) {
                    return;
                }
                if (!wasLoaded) {
                    l.onShowFail("no video loaded for unit " + unitId);
                    return;
                }
                l.onAdShow();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        InterstitialVideoListener l = listener;
                        if (l != null) {
                            // This never reports an early close, unlike Mintegral, which passes
                            // false when the user leaves before the end.
                            l.onAdClose(true);
                        }
                    }
                });
            }
        });
    }
}
