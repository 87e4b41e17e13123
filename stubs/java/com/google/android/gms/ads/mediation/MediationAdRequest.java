// Plain stand-in for the Google Mobile Ads SDK, written for this project: only what the project's code uses.
package com.google.android.gms.ads.mediation;

/**
 * The request a mediation adapter is asked to serve.
 */
public interface MediationAdRequest {
}
