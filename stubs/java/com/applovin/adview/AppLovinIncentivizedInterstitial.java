// Plain stand-in for the AppLovin SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

/**
 * A rewarded video for a zone (or none). preload reports an ad to its listener later on the main thread
 * and makes the video ready; show reports it displayed and its playback begun, then in a later turn its
 * playback fully watched and the ad hidden. A shown video is used up until the next preload.
 */
public class AppLovinIncentivizedInterstitial {

	private final String zoneId;
	private volatile AppLovinAd preloadedAd;

	private AppLovinIncentivizedInterstitial(String zoneId) {
		this.zoneId = zoneId;
	}

	public static AppLovinIncentivizedInterstitial create(String zoneId, AppLovinSdk sdk) {
		return new AppLovinIncentivizedInterstitial(zoneId);
	}

	public static AppLovinIncentivizedInterstitial create(AppLovinSdk sdk) {
		return new AppLovinIncentivizedInterstitial(null);
	}

	public void preload(final AppLovinAdLoadListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AppLovinAd ad = new AppLovinAd(zoneId, AppLovinAdSize.INTERSTITIAL);
				preloadedAd = ad;
				if (listener != null) {
					listener.adReceived(ad);
				}
			}
		});
	}

	public boolean isAdReadyToDisplay() {
		return preloadedAd != null;
	}

	/**
	 * The second argument is accepted and not used.
	 */
	public void show(Context context, Object unused, final AppLovinAdVideoPlaybackListener playbackListener,
			final AppLovinAdDisplayListener displayListener, final AppLovinAdClickListener clickListener) {
		final AppLovinAd ad = preloadedAd;
		if (ad == null) {
			return;
		}
		preloadedAd = null;
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (displayListener != null) {
					displayListener.adDisplayed(ad);
				}
				if (playbackListener != null) {
					playbackListener.videoPlaybackBegan(ad);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (playbackListener != null) {
							playbackListener.videoPlaybackEnded(ad, 100d, true);
						}
						if (displayListener != null) {
							displayListener.adHidden(ad);
						}
					}
				});
			}
		});
	}
}
