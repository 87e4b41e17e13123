/*
 * Plain stand-in for the MoPub SDK, written for this project (not the vendor's code).
 */
package com.mopub.mobileads;

/** Holder of the parameters type a rewarded video request takes. */
public class MoPubRewardedVideoManager {

    /** Extra request parameters: keywords, which may be null. */
    public static class RequestParameters {
        private final String keywords;

        public RequestParameters(String keywords) {
            this.keywords = keywords;
        }
    }
}
