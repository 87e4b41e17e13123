// Plain stand-in for the Google Mobile Ads SDK, written for this project: only what the project's code uses.
package com.google.android.gms.ads;

import android.location.Location;
import android.os.Bundle;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The targeting a load carries. The stand-in serves the same ad whatever the targeting, so the
 * values are only held.
 */
public final class AdRequest {

    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    private final Set<String> testDevices;
    private final Location location;
    private final boolean designedForFamilies;
    private final int gender;
    private final Date birthday;
    private final Map<Class<?>, Bundle> networkExtras;

    AdRequest(Builder builder) {
        testDevices = new HashSet<String>(builder.testDevices);
        location = builder.location;
        designedForFamilies = builder.designedForFamilies;
        gender = builder.gender;
        birthday = builder.birthday;
        networkExtras = new HashMap<Class<?>, Bundle>(builder.networkExtras);
    }

    public static final class Builder {

        private final Set<String> testDevices = new HashSet<String>();
        private Location location;
        private boolean designedForFamilies;
        private int gender;
        private Date birthday;
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<Class<?>, Bundle>();

        public Builder() {
        }

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public Builder setIsDesignedForFamilies(boolean designedForFamilies) {
            this.designedForFamilies = designedForFamilies;
            return this;
        }

        public Builder setGender(int gender) {
            this.gender = gender;
            return this;
        }

        public Builder setBirthday(Date birthday) {
            this.birthday = birthday;
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
