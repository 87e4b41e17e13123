/*
 * Plain stand-in written for this project (not vendor code): the video native ad renderer that
 * the project registers with MoPubNative. It is not in the source tree; the project only builds it.
 */
package com.mopub.nativeads;

/** Registered with MoPubNative, it lets a request be answered with a video native ad. */
public class IQZoneMoPubVideoNativeAdRenderer implements MoPubAdRenderer {

    public IQZoneMoPubVideoNativeAdRenderer() {
    }
}
