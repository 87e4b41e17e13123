// Plain stand-in for the Google Mobile Ads SDK, written for this project: only what the project's code uses.
package com.google.android.gms.ads.reward;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

import standin.AdWindow;

/**
 * A rewarded ad. {@link #loadAd} answers later on the main thread: with no ad unit id the listener
 * hears onRewardedVideoAdFailedToLoad(1), otherwise onRewardedVideoAdLoaded. {@link #show} puts
 * the ad up as a full-screen dialog (on the context last given to {@link #resume}, else the one it
 * was made with) holding the text creative "Rewarded ad &lt;unit id&gt;" and a close button, and
 * reports onRewardedVideoAdOpened then onRewardedVideoStarted. There is nothing to watch, so
 * closing the dialog (its button or back) ends the video: onRewardedVideoCompleted, onRewarded
 * (one "reward") and onRewardedVideoAdClosed, in that order. Each load can be shown once.
 */
public final class RewardedVideoAd {

    private final Context context;
    private Context resumedContext;
    private RewardedVideoAdListener listener;
    private String adUnitId;
    private boolean loaded;
    private Dialog dialog;

    public RewardedVideoAd(Context context) {
        this.context = context;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    /**
     * Remembers the context a later show puts its dialog on.
     */
    public void resume(Context context) {
        resumedContext = context;
    }

    /**
     * Forgets the resumed context, whichever context is passed.
     */
    public void pause(Context context) {
        resumedContext = null;
    }

    /**
     * Takes the ad down without reporting anything more to the listener.
     */
    public void destroy(Context context) {
        listener = null;
        loaded = false;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void loadAd(final String adUnitId, AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                RewardedVideoAd.this.adUnitId = adUnitId;
                RewardedVideoAdListener l = listener;
                if (adUnitId == null || adUnitId.length() == 0) {
                    if (l != null) {
                        l.onRewardedVideoAdFailedToLoad(1);
                    }
                    return;
                }
                loaded = true;
                if (l != null) {
                    l.onRewardedVideoAdLoaded();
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

        Context host = resumedContext != null ? resumedContext : context;
        final Dialog shown = AdWindow.create(host, "Rewarded ad " + adUnitId, null);
        shown.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (dialog == shown) {
                    dialog = null;
                }
                RewardedVideoAdListener l = listener;
                if (l != null) {
                    // Every close counts as a finished video and pays a fixed reward of 1
                    // "reward". The real SDK rewards only a completed video, with the type and
                    // amount set for the ad unit.
                    l.onRewardedVideoCompleted();
                    l.onRewarded(new RewardItem() {
                        @Override
                        public String getType() {
                            return "reward";
                        }

                        @Override
                        public int getAmount() {
                            return 1;
                        }
                    });
                    l.onRewardedVideoAdClosed();
                }
            }
        });
        dialog = shown;
        shown.show();

        RewardedVideoAdListener l = listener;
        if (l != null) {
            l.onRewardedVideoAdOpened();
            l.onRewardedVideoStarted();
        }
    }
}
