/*
 * Plain stand-in for the Smaato SDK, written for this project (not the vendor's code).
 * No network: a banner request is always filled.
 */
package com.smaato.soma;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.smaato.soma.bannerutilities.constant.BannerStatus;
import com.smaato.soma.internal.requests.settings.UserSettings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A banner view. asyncLoadNewBanner fills it with a plain creative built from the ad space and
 * tells the ad listeners later on the main looper; a click on it opens and closes the landing
 * page as far as the BannerStateListener is concerned (no page is shown).
 */
public class BannerView extends BaseView {

    private final AdSettings adSettings = new AdSettings();
    private final UserSettings userSettings = new UserSettings();
    private final List<AdListenerInterface> adListeners = new CopyOnWriteArrayList<AdListenerInterface>();
    private volatile BannerStateListener bannerStateListener;
    private boolean locationUpdateEnabled;
    private boolean autoReloadEnabled = true;
    private volatile boolean destroyed;

    public BannerView(Context context) {
        super(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdSettings getAdSettings() {
        return adSettings;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    /**
     * Stored only, and requests never use it. In the Smaato SDK, enabling this lets requests carry
     * the device location.
     */
    public void setLocationUpdateEnabled(boolean enabled) {
        this.locationUpdateEnabled = enabled;
    }

    /**
     * Stored only, so a banner loads only when asyncLoadNewBanner is called. In the Smaato SDK,
     * auto-reload refreshes the banner periodically while it is on.
     */
    public void setAutoReloadEnabled(boolean enabled) {
        this.autoReloadEnabled = enabled;
    }

    public void setBannerStateListener(BannerStateListener listener) {
        this.bannerStateListener = listener;
    }

    public void addAdListener(AdListenerInterface listener) {
        if (listener != null) {
            adListeners.add(listener);
        }
    }

    public void asyncLoadNewBanner() {
        final BannerView view = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                removeAllViews();
                TextView creative = new TextView(getContext());
                creative.setText("Smaato banner " + adSettings.getAdspaceId());
                creative.setGravity(Gravity.CENTER);
                addView(creative, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BannerStateListener l = bannerStateListener;
                        if (l != null) {
                            l.onWillOpenLandingPage(view);
                            l.onWillCloseLandingPage(view);
                        }
                    }
                });
                AdDownloaderInterface downloader = new AdDownloaderInterface() {
                };
                ReceivedBannerInterface received = new ReceivedBannerInterface() {
                    @Override
                    public BannerStatus getStatus() {
                        return BannerStatus.SUCCESS;
                    }
                };
                for (AdListenerInterface l : adListeners) {
                    l.onReceiveAd(downloader, received);
                }
            }
        });
    }

    /** Stops telling its listeners anything; the view is emptied on the main looper. */
    public void destroy() {
        destroyed = true;
        adListeners.clear();
        bannerStateListener = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                removeAllViews();
                setOnClickListener(null);
            }
        });
    }
}
