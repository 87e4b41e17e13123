/*
 * Plain stand-in for the Mintegral SDK, written for this project (not the vendor's code).
 */
package com.mintegral.msdk.out;

/** A frame of native ads; the stand-in delivers single campaigns, never frames. */
public class Frame {
}
