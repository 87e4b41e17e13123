/*
 * Plain stand-in for the Flurry SDK, written for this project (not the vendor's code).
 */
package com.flurry.android;

/** Told when an analytics session has started. */
public interface FlurryAgentListener {
    void onSessionStarted();
}
