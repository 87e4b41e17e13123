/*
 * Plain stand-in for the Smaato SDK, written for this project (not the vendor's code).
 */
package com.smaato.soma;

/** What fetched a banner; handed to AdListenerInterface with the banner received. */
public interface AdDownloaderInterface {
}
