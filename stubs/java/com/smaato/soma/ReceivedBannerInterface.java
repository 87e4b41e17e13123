/*
 * Plain stand-in for the Smaato SDK, written for this project (not the vendor's code).
 */
package com.smaato.soma;

import com.smaato.soma.bannerutilities.constant.BannerStatus;

/** The answer to a banner request. */
public interface ReceivedBannerInterface {
    BannerStatus getStatus();
}
