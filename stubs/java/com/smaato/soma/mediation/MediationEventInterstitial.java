/*
 * Plain stand-in for the Smaato SDK, written for this project (not the vendor's code).
 */
package com.smaato.soma.mediation;

import com.smaato.soma.ErrorCode;

/**
 * An interstitial served through a mediated network. The stand-in mediates nothing; the type is
 * here for the listener an interstitial takes for mediated ads.
 */
public class MediationEventInterstitial {

    /** Told of the load, show, clicks and dismissal of a mediated interstitial. */
    public interface MediationEventInterstitialListener {
        void onInterstitialLoaded();

        void onInterstitialFailed(ErrorCode errorCode);

        void onInterstitialShown();

        void onInterstitialClicked();

        void onLeaveApplication();

        void onInterstitialDismissed();

        void onReadyToShow();

        void onWillShow();

        void onWillOpenLandingPage();

        void onWillClose();

        void onFailedToLoadAd();
    }
}
