// Plain stand-in for the ZPLAY playable ads SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.playableads;

public interface PlayLoadingListener {

	void onVideoStart();

	void onVideoFinished();

	void playableAdsIncentive();

	void onLandingPageInstallBtnClicked();

	void onAdClosed();

	void onAdsError(int errorCode, String message);
}
