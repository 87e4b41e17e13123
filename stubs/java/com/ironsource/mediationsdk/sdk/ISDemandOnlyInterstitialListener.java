// Plain stand-in for the IronSource SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.IronSourceError;

public interface ISDemandOnlyInterstitialListener {

	void onInterstitialAdReady(String instanceId);

	void onInterstitialAdLoadFailed(String instanceId, IronSourceError error);

	void onInterstitialAdOpened(String instanceId);

	void onInterstitialAdClosed(String instanceId);

	void onInterstitialAdShowSucceeded(String instanceId);

	void onInterstitialAdShowFailed(String instanceId, IronSourceError error);

	void onInterstitialAdClicked(String instanceId);
}
