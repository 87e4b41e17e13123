// Plain stand-in for the Google Mobile Ads SDK, written for this project: only what the project's code uses.
package com.google.ads.mediation.admob;

/**
 * The adapter class whose name keys the network extras of an ad request
 * ({@code AdRequest.Builder.addNetworkExtrasBundle(AdMobAdapter.class, extras)}).
 */
public class AdMobAdapter {
}
