/*
 * Plain stand-in for the InMobi SDK, written for this project (not the vendor's code).
 * No network: a load is always filled.
 */
package com.inmobi.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * An interstitial for one placement. load reports received and loaded later on the main looper;
 * show reports will-display and displayed, then dismissed.
 */
public class InMobiInterstitial {

    /** Told of the load, display and dismissal of an interstitial. */
    public interface InterstitialAdListener2 {
        void onAdLoadSucceeded(InMobiInterstitial ad);

        void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status);

        void onAdReceived(InMobiInterstitial ad);

        void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> rewards);

        void onAdWillDisplay(InMobiInterstitial ad);

        void onAdDisplayed(InMobiInterstitial ad);

        void onAdDisplayFailed(InMobiInterstitial ad);

        void onAdDismissed(InMobiInterstitial ad);

        void onAdInteraction(InMobiInterstitial ad, Map<Object, Object> params);

        void onUserLeftApplication(InMobiInterstitial ad);
    }

    private final long placementId;
    private final InterstitialAdListener2 listener;
    private final Map<String, String> extras = new HashMap<String, String>();
    private volatile boolean loaded;

    public InMobiInterstitial(Activity activity, long placementId, InterstitialAdListener2 listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras.clear();
        if (extras != null) {
            this.extras.putAll(extras);
        }
    }

    public void load() {
        final InMobiInterstitial ad = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onAdReceived(ad);
                    listener.onAdLoadSucceeded(ad);
                }
            }
        });
    }

    /** Shows the loaded ad; without one, reports a failed display. */
    public void show() {
        final InMobiInterstitial ad = this;
        final Handler handler = new Handler(Looper.getMainLooper());
        final boolean wasLoaded = loaded;
        loaded = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (!wasLoaded) {
                    listener.onAdDisplayFailed(ad);
                    return;
                }
                listener.onAdWillDisplay(ad);
                listener.onAdDisplayed(ad);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdDismissed(ad);
                    }
                });
            }
        });
    }

    @Override
    public String toString() {
        return "InMobiInterstitial[" + placementId + "]";
    }
}
