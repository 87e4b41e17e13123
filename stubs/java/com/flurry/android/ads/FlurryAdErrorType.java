/*
 * Plain stand-in for the Flurry SDK, written for this project (not the vendor's code).
 */
package com.flurry.android.ads;

/** The step at which an ad failed. The stand-in fills every request, so it names no steps. */
public enum FlurryAdErrorType {
}
