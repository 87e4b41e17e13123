/*
 * Plain stand-in for the InMobi SDK, written for this project (not the vendor's code).
 * No network: a load is always filled.
 */
package com.inmobi.ads;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * A banner view for one placement. load fills it with a plain creative built from the placement
 * id and reports success later on the main looper; a click on it is reported as an interaction.
 */
public class InMobiBanner extends FrameLayout {

    /** Told of the load, display and clicks of a banner. */
    public interface BannerAdListener {
        void onAdLoadSucceeded(InMobiBanner banner);

        void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status);

        void onAdDisplayed(InMobiBanner banner);

        void onAdDismissed(InMobiBanner banner);

        void onAdInteraction(InMobiBanner banner, Map<Object, Object> params);

        void onUserLeftApplication(InMobiBanner banner);

        void onAdRewardActionCompleted(InMobiBanner banner, Map<Object, Object> rewards);
    }

    private long placementId;
    private volatile BannerAdListener listener;
    private final Map<String, String> extras = new HashMap<String, String>();
    private boolean autoRefresh = true;
    private int bannerWidth;
    private int bannerHeight;

    public InMobiBanner(Context context) {
        super(context);
    }

    public InMobiBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InMobiBanner(Activity activity, long placementId) {
        super(activity);
        this.placementId = placementId;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras.clear();
        if (extras != null) {
            this.extras.putAll(extras);
        }
    }

    public void setListener(BannerAdListener listener) {
        this.listener = listener;
    }

    /**
     * The flag is stored but never read. This stub fills the banner only on load() and never
     * refreshes it, whereas InMobi's banner refreshes itself while auto refresh is on.
     */
    public void setEnableAutoRefresh(boolean enabled) {
        this.autoRefresh = enabled;
    }

    public void setBannerSize(int width, int height) {
        this.bannerWidth = width;
        this.bannerHeight = height;
    }

    public void load() {
        final InMobiBanner banner = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                removeAllViews();
                TextView creative = new TextView(getContext());
                creative.setText("InMobi banner " + placementId);
                creative.setGravity(Gravity.CENTER);
                addView(creative, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BannerAdListener l = listener;
                        if (l != null) {
                            l.onAdInteraction(banner, new HashMap<Object, Object>());
                        }
                    }
                });
                BannerAdListener l = listener;
                if (l != null) {
                    l.onAdLoadSucceeded(banner);
                }
            }
        });
    }
}
