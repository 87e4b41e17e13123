/*
 * Plain stand-in for the MoPub SDK, written for this project (not the vendor's code).
 */
package com.mopub.nativeads;

/** Why a native request failed. */
public enum NativeErrorCode {
    /** No renderer was registered that could show an ad. */
    NO_RENDERER
}
