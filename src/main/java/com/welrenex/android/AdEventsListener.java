package com.welrenex.android;

/**
 * What an app hears about one ad: loaded or failed to load, shown (impression), video started and
 * completed, dismissed, and clicked.
 */
public interface AdEventsListener {

	void adLoaded();

	void adImpression();

	/**
	 * No reason is given, only that this ad did not load.
	 */
	void adFailedToLoad();

	void videoStarted();

	/**
	 * @param skipped whether the video was left before its end, so that no reward is due
	 */
	void videoCompleted(boolean skipped);

	void adDismissed();

	void adClicked();
}
