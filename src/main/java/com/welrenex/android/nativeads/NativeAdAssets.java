/*
 * Holds the content of one native ad: its text, image URLs, a video flag and two caller-supplied
 * click actions. All fields are final and set once in the constructor, and the class only reads
 * them back through getters, with no logic of its own.
 */
package com.welrenex.android.nativeads;

public class NativeAdAssets {

    private final String title, text, callToAction, iconImageURL, privacyInformationIconImageURL, privacyInformationIconClickThroughUrl, callToActionText,
            mainImageURL;
    /**
     * Actions for a click on the ad and on the privacy icon; they are stored and returned, never
     * run here.
     */
    private final Runnable clickRunnable, privacyRunnable;
    /**
     * Passed in separately by the caller rather than worked out from the video URL argument.
     */
    private final boolean video;

    public NativeAdAssets(final String title, final String text, final String callToAction, final String callToActionText, final String imageUrl, final String videoUrl,
            final String privacyInformationIconImageURL, final String privacyInformationIconClickThroughUrl, final Runnable clickRunnable,
            final Runnable privacyRunnable, final boolean video) {
        this.video = video;
        this.clickRunnable = clickRunnable;
        this.privacyRunnable = privacyRunnable;
        // The main image URL is taken from the videoUrl argument, and the imageUrl argument is
        // stored as iconImageURL below, so callers must pass values in this mapping.
        this.mainImageURL = videoUrl;
        // callToAction and callToActionText are separate arguments, stored and returned
        // independently.
        this.callToActionText = callToActionText;
        this.title = title;
        this.text = text;
        this.callToAction = callToAction;
        this.iconImageURL = imageUrl;
        this.privacyInformationIconImageURL = privacyInformationIconImageURL;
        this.privacyInformationIconClickThroughUrl = privacyInformationIconClickThroughUrl;
    }

    public boolean isVideo() {
        return video;
    }

    public Runnable getClickRunnable() {
        return clickRunnable;
    }

    public Runnable getPrivacyRunnable() {
        return privacyRunnable;
    }

    public String getMainImageURL() {
        return mainImageURL;
    }

    public String getCallToActionText() {
        return callToActionText;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getIconImageURL() {
        return iconImageURL;
    }

    public String getPrivacyInformationIconImageURL() {
        return privacyInformationIconImageURL;
    }

    public String getPrivacyInformationIconClickThroughUrl() {
        return privacyInformationIconClickThroughUrl;
    }

}
