/*
 * Plain stand-in for the Mintegral SDK, written for this project (not the vendor's code).
 */
package com.mintegral.msdk.out;

/**
 * One native ad. Its values are plain values built from the unit id it was requested for and its
 * place in the answer, not a fixed creative.
 */
public class Campaign {

    /** The stand-in serves plain app-install campaigns of this type. */
    private static final int TYPE = 1;

    private final String unitId;
    private final int index;

    Campaign(String unitId, int index) {
        this.unitId = unitId;
        this.index = index;
    }

    private String base() {
        return "https://mintegral.example/native/" + unitId + "/" + index;
    }

    public String getAppName() {
        return "Mintegral ad " + unitId + (index > 0 ? " #" + (index + 1) : "");
    }

    public String getAppDesc() {
        return "Native ad for unit " + unitId;
    }

    public String getAdCall() {
        return "Install";
    }

    public String getIconUrl() {
        return base() + "/icon.png";
    }

    public String getImageUrl() {
        return base() + "/image.png";
    }

    public int getType() {
        return TYPE;
    }

    @Override
    public String toString() {
        return "Campaign[" + getAppName() + "]";
    }
}
