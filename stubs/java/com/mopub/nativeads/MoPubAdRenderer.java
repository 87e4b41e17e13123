/*
 * Plain stand-in for the MoPub SDK, written for this project (not the vendor's code).
 */
package com.mopub.nativeads;

/**
 * A renderer registered with MoPubNative. The project never names this type (it is only the
 * parameter of registerAdRenderer); in the stand-in, the renderers registered decide which kind
 * of native ad a request is answered with.
 */
public interface MoPubAdRenderer {
}
