// Plain stand-in for the Google Mobile Ads SDK, written for this project: only what the project's code uses.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.formats.NativeAdOptions;

/**
 * The request a mediation adapter is asked to serve with a native ad.
 */
public interface NativeMediationAdRequest extends MediationAdRequest {

    NativeAdOptions getNativeAdOptions();
}
