/*
 * Plain stand-in for the MoPub SDK, written for this project (not the vendor's code).
 */
package com.mopub.common;

/** The reward a completed rewarded video grants. */
public class MoPubReward {

    private final String label;
    private final int amount;

    public MoPubReward(String label, int amount) {
        this.label = label;
        this.amount = amount;
    }

    @Override
    public String toString() {
        return amount + " " + label;
    }
}
