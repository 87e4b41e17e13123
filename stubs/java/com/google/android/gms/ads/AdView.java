// Plain stand-in for the Google Mobile Ads SDK, written for this project: only what the project's code uses.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A banner. {@link #loadAd} answers later on the main thread: with no ad unit id or size the
 * listener hears onAdFailedToLoad(1), otherwise the view shows a text creative "Ad &lt;unit id&gt;"
 * of the ad size and the listener hears onAdLoaded. A tap on the creative reports onAdClicked.
 */
public class AdView extends FrameLayout {

    private AdListener adListener;
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = adListener;
                // A missing id or size is a failed load here; the real AdView throws
                // IllegalStateException from loadAd instead.
                if (adUnitId == null || adUnitId.length() == 0 || adSize == null) {
                    if (listener != null) {
                        listener.onAdFailedToLoad(1);
                    }
                    return;
                }
                showCreative();
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    /**
     * Drops the creative.
     */
    public void destroy() {
        removeAllViews();
    }

    private void showCreative() {
        float density = getResources().getDisplayMetrics().density;
        TextView creative = new TextView(getContext());
        creative.setText("Ad " + adUnitId);
        creative.setGravity(Gravity.CENTER);
        creative.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AdListener listener = adListener;
                if (listener != null) {
                    listener.onAdClicked();
                }
            }
        });
        removeAllViews();
        addView(creative, new LayoutParams((int) (adSize.width * density), (int) (adSize.height * density), Gravity.CENTER));
    }
}
