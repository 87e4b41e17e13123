/*
 * Plain stand-in for the Smaato SDK, written for this project (not the vendor's code).
 */
package com.smaato.soma;

/** The size of banner an ad space is asked for. */
public enum AdDimension {
    MEDIUMRECTANGLE,
    LEADERBOARD
}
