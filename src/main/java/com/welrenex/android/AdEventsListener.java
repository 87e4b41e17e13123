package com.welrenex.android;

/**
 * What an app hears about one ad: loaded or failed to load, shown (impression), video started and
 * completed, dismissed, and clicked.
 */
public interface AdEventsListener {

	void adLoaded();

	void adImpression();

	void adFailedToLoad();

	void videoStarted();

	/**
	 * @param wasWatched whether the video was watched to its end
	 */
	void videoCompleted(boolean wasWatched);

	void adDismissed();

	void adClicked();
}
