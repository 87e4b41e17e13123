/*
 * Plain stand-in for the Smaato SDK, written for this project (not the vendor's code).
 */
package com.smaato.soma.internal.requests.settings;

/** User data sent along with requests; the stand-in only keeps it. */
public class UserSettings {

    /** The user's gender as the app reports it. */
    public enum Gender {
        MALE,
        FEMALE
    }

    private Gender userGender;

    public void setUserGender(Gender gender) {
        this.userGender = gender;
    }
}
