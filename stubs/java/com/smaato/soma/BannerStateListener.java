/*
 * Plain stand-in for the Smaato SDK, written for this project (not the vendor's code).
 */
package com.smaato.soma;

/** Told when a banner opens and closes its landing page. */
public interface BannerStateListener {
    void onWillOpenLandingPage(BaseView view);

    void onWillCloseLandingPage(BaseView view);
}
