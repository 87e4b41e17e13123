/*
 * Plain stand-in for the Smaato SDK, written for this project (not the vendor's code).
 */
package com.smaato.soma;

/** Told of the answer to each banner request. */
public interface AdListenerInterface {
    void onReceiveAd(AdDownloaderInterface downloader, ReceivedBannerInterface receivedBanner);
}
