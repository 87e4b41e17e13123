// Plain stand-in for the AppLovin SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.applovin.adview;

import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;

/**
 * What {@link AppLovinAdView#getAdViewController()} returns: a second set of listeners that the view
 * reports to besides its own.
 */
public class AdViewController {

	volatile AppLovinAdClickListener clickListener;
	volatile AppLovinAdDisplayListener displayListener;
	volatile AppLovinAdViewEventListener eventListener;

	AdViewController() {
	}

	public void setAdClickListener(AppLovinAdClickListener listener) {
		this.clickListener = listener;
	}

	public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
		this.displayListener = listener;
	}

	public void setAdViewEventListener(AppLovinAdViewEventListener listener) {
		this.eventListener = listener;
	}
}
