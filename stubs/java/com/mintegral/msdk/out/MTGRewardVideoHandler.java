/*
 * Plain stand-in for the Mintegral SDK, written for this project (not the vendor's code).
 * No network: a load is always filled.
 */
package com.mintegral.msdk.out;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * A rewarded video for one unit. load reports success later on the main looper; show reports the
 * ad shown, then closed as fully watched.
 */
public class MTGRewardVideoHandler {

    private final String unitId;
    private volatile RewardVideoListener listener;
    private volatile boolean ready;

    public MTGRewardVideoHandler(Activity activity, String unitId) {
        this.unitId = unitId;
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                RewardVideoListener l = listener;
                if (l != null) {
                    l.onLoadSuccess(unitId);
                    l.onVideoLoadSuccess(unitId);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /** Shows the loaded video; without one, reports a failed show. */
    public void show(final String rewardId) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final boolean wasReady = ready;
        ready = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                RewardVideoListener l = listener;
                if (l == null) {
                    return;
                }
                if (!wasReady) {
                    l.onShowFail("no video loaded for unit " + unitId);
                    return;
                }
                l.onAdShow();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        RewardVideoListener l = listener;
                        if (l != null) {
                            // The reward name is the rewardId given to show, and the amount is a
                            // fixed 1; Mintegral gives the name and amount set for the unit.
                            l.onAdClose(true, rewardId, 1f);
                        }
                    }
                });
            }
        });
    }
}
