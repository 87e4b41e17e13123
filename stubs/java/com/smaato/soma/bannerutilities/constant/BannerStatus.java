/*
 * Plain stand-in for the Smaato SDK, written for this project (not the vendor's code).
 */
package com.smaato.soma.bannerutilities.constant;

/** Whether a banner request was filled. */
public enum BannerStatus {
    SUCCESS,
    ERROR
}
