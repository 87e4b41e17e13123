/*
 * Plain stand-in for the MoPub SDK, written for this project (not the vendor's code).
 */
package com.mopub.common.privacy;

/** Keeps whether the user granted consent to personal-data use. */
public class PersonalInfoManager {

    private volatile boolean consentGranted;

    public void grantConsent() {
        consentGranted = true;
    }

    public void revokeConsent() {
        consentGranted = false;
    }
}
