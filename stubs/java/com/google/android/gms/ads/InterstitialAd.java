// Plain stand-in for the Google Mobile Ads SDK, written for this project: only what the project's code uses.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import standin.AdWindow;

/**
 * A full-screen ad. {@link #loadAd} answers later on the main thread: with no ad unit id the
 * AdListener hears onAdFailedToLoad(1), otherwise onAdLoaded. {@link #show} puts the ad up as a
 * full-screen dialog holding the text creative "Ad &lt;unit id&gt;" and a close button, and reports
 * onAdOpened; a tap on the creative reports onAdClicked, and closing the dialog (its button or
 * back) reports onAdClosed. Each load can be shown once.
 * <p>
 * This ad has no video and no reward: a RewardedVideoAdListener set on it hears only that the ad
 * opened (onRewardedVideoAdOpened, right after the AdListener's onAdOpened); loading, clicks and
 * closing go to the AdListener alone.
 */
public final class InterstitialAd {

    private final Context context;
    private String adUnitId;
    private AdListener adListener;
    private RewardedVideoAdListener rewardedVideoAdListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener rewardedVideoAdListener) {
        this.rewardedVideoAdListener = rewardedVideoAdListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = adListener;
                if (adUnitId == null || adUnitId.length() == 0) {
                    if (listener != null) {
                        // With no ad unit id this stub reports failure code 1 on the main thread,
                        // unlike the real SDK, whose loadAd throws IllegalStateException when the
                        // ad unit id is unset.
                        listener.onAdFailedToLoad(1);
                    }
                    return;
                }
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    /**
     * Must run on the main thread. Does nothing unless a load has succeeded since the last show.
     */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;

        Dialog dialog = AdWindow.create(context, "Ad " + adUnitId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdListener listener = adListener;
                if (listener != null) {
                    listener.onAdClicked();
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                AdListener listener = adListener;
                if (listener != null) {
                    listener.onAdClosed();
                }
            }
        });
        dialog.show();

        AdListener listener = adListener;
        if (listener != null) {
            listener.onAdOpened();
        }
        RewardedVideoAdListener videoListener = rewardedVideoAdListener;
        if (videoListener != null) {
            videoListener.onRewardedVideoAdOpened();
        }
    }
}
