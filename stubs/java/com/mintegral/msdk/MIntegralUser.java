/*
 * Plain stand-in for the Mintegral SDK, written for this project (not the vendor's code).
 */
package com.mintegral.msdk;

/** User data reported to the SDK; the stand-in only keeps the values. */
public class MIntegralUser {

    private double lat;
    private double lng;
    private int gender;
    private int age;

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setAge(int age) {
        this.age = age;
    }
}
