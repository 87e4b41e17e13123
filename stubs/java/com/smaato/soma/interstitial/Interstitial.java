/*
 * Plain stand-in for the Smaato SDK, written for this project (not the vendor's code).
 * No network: a load is always filled.
 */
package com.smaato.soma.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.smaato.soma.AdSettings;
import com.smaato.soma.mediation.MediationEventInterstitial;

/**
 * An interstitial for one ad space. asyncLoadNewBanner reports it ready later on the main looper;
 * show reports will-show, then will-close. The ad is served directly, not mediated, so only the
 * InterstitialAdListener is told.
 */
public class Interstitial {

    private final AdSettings adSettings = new AdSettings();
    private volatile InterstitialAdListener listener;
    private volatile MediationEventInterstitial.MediationEventInterstitialListener mediationListener;
    private volatile boolean ready;

    public Interstitial(Activity activity) {
    }

    public AdSettings getAdSettings() {
        return adSettings;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void setMediationEventInterstitialListener(
            MediationEventInterstitial.MediationEventInterstitialListener listener) {
        this.mediationListener = listener;
    }

    public void asyncLoadNewBanner() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Every load is filled here and onFailedToLoadAd is never called; the real SDK
                // requests an ad over the network, and that request can fail.
                ready = true;
                InterstitialAdListener l = listener;
                if (l != null) {
                    l.onReadyToShow();
                }
            }
        });
    }

    public boolean isInterstitialReady() {
        return ready;
    }

    /** Shows the loaded ad; without one, nothing happens. */
    public void show() {
        if (!ready) {
            return;
        }
        ready = false;
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                InterstitialAdListener l = listener;
                if (l != null) {
                    l.onWillShow();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        InterstitialAdListener l = listener;
                        if (l != null) {
                            l.onWillClose();
                        }
                    }
                });
            }
        });
    }
}
