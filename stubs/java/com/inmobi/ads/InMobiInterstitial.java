/*
 * Plain stand-in for the InMobi SDK, written for this project (not the vendor's code).
 * No network: a load is always filled.
 */
package com.inmobi.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import standin.AdWindow;

/**
 * An interstitial for one placement. load reports received and loaded later on the main looper;
 * show puts up the ad's window, which the user closes.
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

    private final Activity activity;
    private final long placementId;
    private final InterstitialAdListener2 listener;
    private final Map<String, String> extras = new HashMap<String, String>();
    private volatile boolean loaded;

    public InMobiInterstitial(Activity activity, long placementId, InterstitialAdListener2 listener) {
        this.activity = activity;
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

    /**
     * Shows the loaded ad as a full-screen window on the load's Activity, holding the text creative
     * "Ad &lt;placement&gt;" (a tap reports an interaction) and a close button; without a loaded ad,
     * reports a failed display. Closing the window (its button or back) reports the reward action
     * completed, then the dismissal.
     */
    public void show() {
        final InMobiInterstitial ad = this;
        final boolean wasLoaded = loaded;
        loaded = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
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
                Dialog window = AdWindow.create(activity, "Ad " + placementId, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onAdInteraction(ad, new HashMap<Object, Object>());
                    }
                });
                window.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        // This stub reports a reward action, with an empty map, on every close.
                        // InMobi reports reward actions only for placements set up to give
                        // rewards.
                        listener.onAdRewardActionCompleted(ad, new HashMap<Object, Object>());
                        listener.onAdDismissed(ad);
                    }
                });
                window.show();
                listener.onAdDisplayed(ad);
            }
        });
    }

    @Override
    public String toString() {
        return "InMobiInterstitial[" + placementId + "]";
    }
}
