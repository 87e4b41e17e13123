/*
 * Plain stand-in for the InMobi SDK, written for this project (not the vendor's code).
 */
package com.inmobi.ads;

/** Why a request failed. The stand-in fills every request, so it makes none of these itself. */
public class InMobiAdRequestStatus {

    private final String message;

    InMobiAdRequestStatus(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
