package com.welrenex.ads.mediation.adapter;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.welrenex.android.GDPR;
import com.welrenex.android.GDPRConsent;

/**
 * Collects targeting and consent values into the Bundle passed to the WelreNex mediation adapter.
 */
public class WelreNexBundleBuilder {
    /**
     * Defaults mean a built Bundle always carries gdpr and gdprConsent even if setGDPRApplies is
     * never called.
     */
    private GDPR gdpr = GDPR.DOES_NOT_APPLY;
    private GDPRConsent gdprConsent = GDPRConsent.DOES_NOT_CONSENT;

    private String age;
    private String gender;
    private String yearOfBirth;
    private String maritalStatus;
    private String userDataForFamilies;

    public void setGDPRApplies(@NonNull GDPR mGdpr, @NonNull GDPRConsent mGdprConsent){
        gdpr = mGdpr;
        gdprConsent = mGdprConsent;
    }

    public void setGender(@NonNull String genderLit){
        gender = genderLit;
    }

    public void setYearOfBirth(@NonNull String year){
        yearOfBirth = year;
    }

    public void setMaritalStatus(@NonNull String maritalStatusLit) {
        maritalStatus = maritalStatusLit;
    }

    public void setUserDataForFamilies(@NonNull String userDataForFamiliesLit) {
        userDataForFamilies = userDataForFamiliesLit;
    }

    public void setAge(@NonNull String ageLit) {
        age = ageLit;
    }


    /**
     * Optional fields that are null, empty or whitespace-only are left out of the Bundle entirely,
     * so readers must treat a missing key as unset.
     */
    public Bundle build(){
        final Bundle bundle = new Bundle();
        bundle.putString("gdpr", gdpr.toString());
        bundle.putString("gdprConsent", gdprConsent.toString());
        if (age != null && !age.trim().isEmpty()) {
            bundle.putString("age", age);
        }
        if (gender != null && !gender.trim().isEmpty()) {
            bundle.putString("gender", gender);
        }
        if (yearOfBirth != null && !yearOfBirth.trim().isEmpty()) {
            bundle.putString("yearOfBirth", yearOfBirth);
        }
        if (maritalStatus != null && !maritalStatus.trim().isEmpty()) {
            bundle.putString("maritalStatus", maritalStatus);
        }
        if (userDataForFamilies != null && !userDataForFamilies.trim().isEmpty()) {
            bundle.putString("userDataForFamilies", userDataForFamilies);
        }
        return bundle;
    }
}
