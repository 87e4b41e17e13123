/*
 * Plain stand-in for the MoPub SDK, written for this project (not the vendor's code).
 */
package com.mopub.common;

/** Per-network settings passed along with a rewarded video request; the stand-in ignores them. */
public interface MediationSettings {
}
