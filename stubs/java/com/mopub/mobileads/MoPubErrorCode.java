/*
 * Plain stand-in for the MoPub SDK, written for this project (not the vendor's code).
 */
package com.mopub.mobileads;

/**
 * Why a banner, interstitial or rewarded video failed. The stand-in fills every request, so it
 * names no reasons.
 */
public enum MoPubErrorCode {
}
