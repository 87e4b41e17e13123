/*
 * Plain stand-in for the MoPub SDK, written for this project (not the vendor's code).
 * No network: a load is always filled.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A banner view. loadAd fills it with a plain creative built from the ad unit id and reports
 * loaded later on the main looper; a click on it is reported as a banner click.
 */
public class MoPubView extends FrameLayout {

    /** Told of the load, clicks and expansion of a banner. */
    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    private String adUnitId;
    private volatile BannerAdListener listener;
    private volatile boolean destroyed;

    public MoPubView(Context context) {
        super(context);
    }

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final MoPubView banner = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                removeAllViews();
                TextView creative = new TextView(getContext());
                creative.setText("MoPub banner " + adUnitId);
                creative.setGravity(Gravity.CENTER);
                addView(creative, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                // A click only tells the listener. In the MoPub SDK a banner click also opens the
                // ad's click-through destination.
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BannerAdListener l = listener;
                        if (l != null) {
                            l.onBannerClicked(banner);
                        }
                    }
                });
                BannerAdListener l = listener;
                if (l != null) {
                    l.onBannerLoaded(banner);
                }
            }
        });
    }

    /** Stops telling the listener anything; the view is emptied on the main looper. */
    public void destroy() {
        destroyed = true;
        listener = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                removeAllViews();
                setOnClickListener(null);
            }
        });
    }
}
