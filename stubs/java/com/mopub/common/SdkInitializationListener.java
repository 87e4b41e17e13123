/*
 * Plain stand-in for the MoPub SDK, written for this project (not the vendor's code).
 */
package com.mopub.common;

/** Told when MoPub.initializeSdk has finished. */
public interface SdkInitializationListener {
    void onInitializationFinished();
}
