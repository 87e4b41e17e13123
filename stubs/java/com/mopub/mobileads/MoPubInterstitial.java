/*
 * Plain stand-in for the MoPub SDK, written for this project (not the vendor's code).
 * No network: a load is always filled.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * An interstitial for one ad unit. load reports loaded later on the main looper; show reports the
 * ad shown, then dismissed.
 */
public class MoPubInterstitial {

    /** Told of the load, show, clicks and dismissal of an interstitial. */
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final String adUnitId;
    private volatile InterstitialAdListener listener;
    private volatile boolean ready;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        final MoPubInterstitial interstitial = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                InterstitialAdListener l = listener;
                if (l != null) {
                    l.onInterstitialLoaded(interstitial);
                }
            }
        });
    }

    /** Shows the loaded ad and returns true; returns false when none is loaded. */
    public boolean show() {
        if (!ready) {
            return false;
        }
        ready = false;
        final MoPubInterstitial interstitial = this;
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                InterstitialAdListener l = listener;
                if (l != null) {
                    l.onInterstitialShown(interstitial);
                }
                // Dismissal follows in the next main-looper turn with no user action. In the MoPub
                // SDK it comes only when the user closes the ad.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        InterstitialAdListener l = listener;
                        if (l != null) {
                            l.onInterstitialDismissed(interstitial);
                        }
                    }
                });
            }
        });
        return true;
    }

    @Override
    public String toString() {
        return "MoPubInterstitial[" + adUnitId + "]";
    }
}
