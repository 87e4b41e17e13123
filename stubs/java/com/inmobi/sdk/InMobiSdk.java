/*
 * Plain stand-in for the InMobi SDK, written for this project (not the vendor's code).
 * It only keeps what the project hands it; no network, no sign-in.
 */
package com.inmobi.sdk;

import android.content.Context;
import android.location.Location;

import org.json.JSONObject;

/** SDK-wide settings: account, consent and user data. */
public class InMobiSdk {

    /** The user's gender as the app reports it. */
    public enum Gender {
        MALE,
        FEMALE
    }

    private static String accountId;
    private static JSONObject consent;
    private static Location location;
    private static Gender gender;
    private static int age;

    public static synchronized void init(Context context, String accountId, JSONObject consent) {
        InMobiSdk.accountId = accountId;
        InMobiSdk.consent = consent;
    }

    public static void init(Context context, String accountId) {
        init(context, accountId, null);
    }

    public static synchronized void updateGDPRConsent(JSONObject consent) {
        InMobiSdk.consent = consent;
    }

    public static synchronized void setLocation(Location location) {
        InMobiSdk.location = location;
    }

    public static synchronized void setGender(Gender gender) {
        InMobiSdk.gender = gender;
    }

    public static synchronized void setAge(int age) {
        InMobiSdk.age = age;
    }
}
