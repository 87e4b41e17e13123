/*
 * Plain stand-in for the MoPub SDK, written for this project (not the vendor's code).
 * No network: a load is always filled.
 */
package com.mopub.mobileads;

import android.os.Handler;
import android.os.Looper;

import com.mopub.common.MediationSettings;
import com.mopub.common.MoPubReward;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Rewarded videos by ad unit id, with one listener for all of them. A load makes the unit's video
 * available later on the main looper and reports success; a show reports started, completed and
 * closed.
 */
public class MoPubRewardedVideos {

    private static volatile MoPubRewardedVideoListener listener;
    private static final Set<String> available = Collections.synchronizedSet(new HashSet<String>());

    public static void setRewardedVideoListener(MoPubRewardedVideoListener l) {
        listener = l;
    }

    public static void loadRewardedVideo(final String adUnitId,
                                         MoPubRewardedVideoManager.RequestParameters parameters,
                                         MediationSettings... settings) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                available.add(adUnitId);
                MoPubRewardedVideoListener l = listener;
                if (l != null) {
                    l.onRewardedVideoLoadSuccess(adUnitId);
                }
            }
        });
    }

    public static boolean hasRewardedVideo(String adUnitId) {
        return available.contains(adUnitId);
    }

    /** Plays the unit's video, which is then no longer available; without one, nothing happens. */
    public static void showRewardedVideo(final String adUnitId) {
        if (!available.remove(adUnitId)) {
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                MoPubRewardedVideoListener l = listener;
                if (l != null) {
                    l.onRewardedVideoStarted(adUnitId);
                }
                // Completion and close follow the start in the next turn, with a fixed reward of 1
                // "reward". In the MoPub SDK they follow real playback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MoPubRewardedVideoListener l = listener;
                        if (l != null) {
                            l.onRewardedVideoCompleted(Collections.singleton(adUnitId), new MoPubReward("reward", 1));
                            l.onRewardedVideoClosed(adUnitId);
                        }
                    }
                });
            }
        });
    }
}
