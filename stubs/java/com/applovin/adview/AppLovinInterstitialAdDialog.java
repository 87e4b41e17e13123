// Plain stand-in for the AppLovin SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

/**
 * Shows a loaded interstitial: showAndRender reports the ad displayed, then in a later main-thread turn
 * reports it hidden (the stand-in's interstitial closes by itself).
 */
public class AppLovinInterstitialAdDialog {

	private volatile AppLovinAdDisplayListener displayListener;
	private volatile AppLovinAdClickListener clickListener;
	private volatile AppLovinAdVideoPlaybackListener videoPlaybackListener;

	AppLovinInterstitialAdDialog() {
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

	public void showAndRender(final AppLovinAd ad) {
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				AppLovinAdDisplayListener shown = displayListener;
				if (shown != null) {
					shown.adDisplayed(ad);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						AppLovinAdDisplayListener hidden = displayListener;
						if (hidden != null) {
							hidden.adHidden(ad);
						}
					}
				});
			}
		});
	}
}
