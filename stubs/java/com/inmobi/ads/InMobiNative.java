/*
 * Plain stand-in for the InMobi SDK, written for this project (not the vendor's code).
 * No network: a load is always filled.
 */
package com.inmobi.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import standin.ServedFiles;

/**
 * A native ad for one placement. Its values are plain values built from the placement id; its icon
 * is a picture that the stand-in ad server serves. load
 * reports success later on the main looper; the primary view reports an impression, and
 * reportAdClickAndOpenLandingPage reports a click and opens the landing page.
 */
public class InMobiNative {

    /** Told of the load, impression, clicks and full-screen states of a native ad. */
    public interface NativeAdListener {
        void onAdLoadSucceeded(InMobiNative ad);

        void onAdLoadFailed(InMobiNative ad, InMobiAdRequestStatus status);

        void onAdFullScreenWillDisplay(InMobiNative ad);

        void onAdFullScreenDisplayed(InMobiNative ad);

        void onAdFullScreenDismissed(InMobiNative ad);

        void onUserWillLeaveApplication(InMobiNative ad);

        void onAdImpressed(InMobiNative ad);

        void onAdClicked(InMobiNative ad);

        void onMediaPlaybackComplete(InMobiNative ad);

        void onAdStatusChanged(InMobiNative ad);

        void onUserSkippedMedia(InMobiNative ad);
    }

    private final Context context;
    private final long placementId;
    private final NativeAdListener listener;
    private volatile boolean loaded;
    private boolean impressed;

    public InMobiNative(Activity activity, long placementId, NativeAdListener listener) {
        this.context = activity;
        this.placementId = placementId;
        this.listener = listener;
    }

    public void load() {
        final InMobiNative ad = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onAdLoadSucceeded(ad);
                }
            }
        });
    }

    private String base() {
        return "https://inmobi.example/native/" + placementId;
    }

    public String getAdTitle() {
        return "InMobi ad " + placementId;
    }

    public String getAdDescription() {
        return "Native ad for placement " + placementId;
    }

    public String getAdCtaText() {
        return "Learn more";
    }

    public String getAdIconUrl() {
        return ServedFiles.url(ServedFiles.ICON);
    }

    public String getAdLandingPageUrl() {
        return base() + "/landing";
    }

    /**
     * The ad's main view at the given width: a plain placeholder image (the convert view is reused
     * when it is an ImageView). The first one made reports the impression, later on the main looper.
     */
    public View getPrimaryViewOfWidth(Context context, View convertView, ViewGroup parent, int width) {
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        view.setImageDrawable(new ColorDrawable(Color.LTGRAY));
        view.setContentDescription(getAdTitle());
        view.setMinimumWidth(Math.max(0, width));
        view.setMinimumHeight(Math.max(0, width) * 9 / 16);
        if (loaded && !impressed) {
            impressed = true;
            final InMobiNative ad = this;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onAdImpressed(ad);
                    }
                }
            });
        }
        return view;
    }

    /**
     * Reports the click, hands the landing page address to the system as a view intent, and
     * reports leaving the app; the callbacks come later on the main looper.
     */
    public void reportAdClickAndOpenLandingPage() {
        final InMobiNative ad = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdClicked(ad);
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getAdLandingPageUrl()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (RuntimeException e) {
                    return;
                }
                if (listener != null) {
                    listener.onUserWillLeaveApplication(ad);
                }
            }
        });
    }
}
