/*
 * Plain stand-in for the Smaato SDK, written for this project (not the vendor's code).
 */
package com.smaato.soma;

/** Why a request failed. The stand-in fills every request, so it names no reasons. */
public enum ErrorCode {
}
