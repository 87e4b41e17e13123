/*
 * Plain stand-in for the Mintegral SDK, written for this project (not the vendor's code).
 */
package com.mintegral.msdk.out;

import standin.ServedFiles;

/**
 * One native ad. Its texts are plain values built from the unit id it was requested for and its
 * place in the answer; its pictures are ones that the stand-in ad server serves.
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

    public String getAppName() {
        return "Mintegral ad " + unitId + (index > 0 ? " #" + (index + 1) : "");
    }

    public String getAppDesc() {
        return "Native ad for unit " + unitId;
    }

    /**
     * This is always "Install" in this stub; Mintegral gives the ad's own call to action.
     */
    public String getAdCall() {
        return "Install";
    }

    public String getIconUrl() {
        return ServedFiles.url(ServedFiles.ICON);
    }

    public String getImageUrl() {
        return ServedFiles.url(ServedFiles.IMAGE);
    }

    public int getType() {
        return TYPE;
    }

    @Override
    public String toString() {
        return "Campaign[" + getAppName() + "]";
    }
}
