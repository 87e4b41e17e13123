// Plain stand-in for the AppLovin SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

/**
 * A banner or MREC view. loadNextAd reports an ad of the view's size to the load listener, later on the
 * main thread; renderAd shows an ad as a line of text and reports it displayed; a tap on it reports a click;
 * destroy (also run on detach while auto-destroy is on) reports the shown ad hidden. Each event goes to the
 * view's own listener and to the one set on its {@link AdViewController}.
 */
public class AppLovinAdView extends RelativeLayout {

	private final AppLovinAdSize size;
	private final AdViewController controller = new AdViewController();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile AppLovinAdLoadListener loadListener;
	private volatile AppLovinAdDisplayListener displayListener;
	private volatile AppLovinAdClickListener clickListener;
	private volatile AppLovinAdVideoPlaybackListener videoPlaybackListener;
	private boolean autoDestroy = true;
	private AppLovinAd renderedAd;

	public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, Context context) {
		super(context);
		this.size = size;
	}

	public void setAdLoadListener(AppLovinAdLoadListener listener) {
		this.loadListener = listener;
	}

	public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
		this.displayListener = listener;
	}

	public void setAdClickListener(AppLovinAdClickListener listener) {
		this.clickListener = listener;
	}

	public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener listener) {
		this.videoPlaybackListener = listener;
	}

	public AdViewController getAdViewController() {
		return controller;
	}

	public void setAutoDestroy(boolean autoDestroy) {
		this.autoDestroy = autoDestroy;
	}

	public void loadNextAd() {
		final AppLovinAdLoadListener listener = loadListener;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.adReceived(new AppLovinAd(null, size));
				}
			}
		});
	}

	public void renderAd(final AppLovinAd ad) {
		if (ad == null) {
			AppLovinAdViewEventListener eventListener = controller.eventListener;
			if (eventListener != null) {
				eventListener.adFailedToDisplay(null, this, AppLovinAdViewDisplayErrorCode.NO_AD);
			}
			return;
		}
		removeAllViews();
		renderedAd = ad;
		TextView text = new TextView(getContext());
		text.setGravity(Gravity.CENTER);
		text.setText(ad.toString());
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLovinAdClickListener own = clickListener;
				if (own != null) {
					own.adClicked(ad);
				}
				AppLovinAdClickListener other = controller.clickListener;
				if (other != null) {
					other.adClicked(ad);
				}
			}
		});
		addView(text, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AppLovinAdDisplayListener own = displayListener;
				if (own != null) {
					own.adDisplayed(ad);
				}
				AppLovinAdDisplayListener other = controller.displayListener;
				if (other != null) {
					other.adDisplayed(ad);
				}
			}
		});
	}

	public void destroy() {
		final AppLovinAd ad = renderedAd;
		renderedAd = null;
		removeAllViews();
		if (ad == null) {
			return;
		}
		AppLovinAdDisplayListener own = displayListener;
		if (own != null) {
			own.adHidden(ad);
		}
		AppLovinAdDisplayListener other = controller.displayListener;
		if (other != null) {
			other.adHidden(ad);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (autoDestroy) {
			destroy();
		}
	}
}
