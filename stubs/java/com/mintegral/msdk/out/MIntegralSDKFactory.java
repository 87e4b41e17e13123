/*
 * Plain stand-in for the Mintegral SDK, written for this project (not the vendor's code).
 */
package com.mintegral.msdk.out;

import com.mintegral.msdk.MIntegralSDK;

/** Hands out the one SDK object of the process. */
public class MIntegralSDKFactory {

    private static final MIntegralSDK SDK = new MIntegralSDK();

    public static MIntegralSDK getMIntegralSDK() {
        return SDK;
    }
}
