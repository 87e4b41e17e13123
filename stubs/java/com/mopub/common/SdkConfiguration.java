/*
 * Plain stand-in for the MoPub SDK, written for this project (not the vendor's code).
 */
package com.mopub.common;

/** What MoPub.initializeSdk is started with: the ad unit id the app names. */
public class SdkConfiguration {

    /** Builds a configuration for one ad unit id. */
    public static class Builder {
        private final String adUnitId;

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration(adUnitId);
        }
    }

    private final String adUnitId;

    private SdkConfiguration(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    public String toString() {
        return "SdkConfiguration[" + adUnitId + "]";
    }
}
