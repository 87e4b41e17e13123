// Plain stand-in for the AdColony SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.adcolony.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * A filled interstitial of one zone. show (once) reports it opened, then in a later main-thread turn a
 * successful reward to the reward listener and the interstitial closed.
 */
public class AdColonyInterstitial {

	private final String zoneId;
	private volatile AdColonyInterstitialListener listener;
	private volatile boolean shown;

	AdColonyInterstitial(String zoneId, AdColonyInterstitialListener listener) {
		this.zoneId = zoneId;
		this.listener = listener;
	}

	public void setListener(AdColonyInterstitialListener listener) {
		this.listener = listener;
	}

	/**
	 * False when this interstitial was already shown.
	 */
	public boolean show() {
		if (shown) {
			return false;
		}
		shown = true;
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				AdColonyInterstitialListener current = listener;
				if (current != null) {
					current.onOpened(AdColonyInterstitial.this);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						AdColonyRewardListener rewardListener = AdColony.currentRewardListener();
						if (rewardListener != null) {
							rewardListener.onReward(new AdColonyReward(zoneId, true));
						}
						AdColonyInterstitialListener current = listener;
						if (current != null) {
							current.onClosed(AdColonyInterstitial.this);
						}
					}
				});
			}
		});
		return true;
	}

	@Override
	public String toString() {
		return "AdColonyInterstitial[" + zoneId + "]";
	}
}
