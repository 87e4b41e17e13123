/*
 * Plain stand-in for the Smaato SDK, written for this project (not the vendor's code).
 * No network: a load is always filled.
 */
package com.smaato.soma.video;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.smaato.soma.AdSettings;

/**
 * A rewarded video for one ad space. asyncLoadNewBanner reports it ready later on the main looper;
 * show reports will-show, the playback from start to completion, then will-close.
 */
public class RewardedVideo {

    private final AdSettings adSettings = new AdSettings();
    private volatile RewardedVideoListener listener;
    private volatile boolean ready;

    public RewardedVideo(Activity activity) {
    }

    public AdSettings getAdSettings() {
        return adSettings;
    }

    public void setRewardedVideoListener(RewardedVideoListener listener) {
        this.listener = listener;
    }

    public void asyncLoadNewBanner() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                RewardedVideoListener l = listener;
                if (l != null) {
                    l.onReadyToShow();
                }
            }
        });
    }

    /** Plays the loaded video; without one, nothing happens. */
    public void show() {
        if (!ready) {
            return;
        }
        ready = false;
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                RewardedVideoListener l = listener;
                if (l != null) {
                    // The whole playback is reported in one go here, with no video played; the
                    // real SDK sends these callbacks as the video plays.
                    l.onWillShow();
                    l.onRewardedVideoStarted();
                    l.onFirstQuartileCompleted();
                    l.onSecondQuartileCompleted();
                    l.onThirdQuartileCompleted();
                    l.onRewardedVideoCompleted();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        RewardedVideoListener l = listener;
                        if (l != null) {
                            l.onWillClose();
                        }
                    }
                });
            }
        });
    }
}
