/*
 * Plain stand-in for the Smaato SDK, written for this project (not the vendor's code). The
 * project never names this type; it is what getAdSettings() returns.
 */
package com.smaato.soma;

/** Which publisher and ad space a request is for, and the banner size wanted. */
public class AdSettings {

    private long publisherId;
    private long adspaceId;
    private AdDimension adDimension;

    public void setPublisherId(long publisherId) {
        this.publisherId = publisherId;
    }

    public void setAdspaceId(long adspaceId) {
        this.adspaceId = adspaceId;
    }

    public void setAdDimension(AdDimension adDimension) {
        this.adDimension = adDimension;
    }

    /** The ad space asked for; the stand-in builds an ad's values from it. */
    public long getAdspaceId() {
        return adspaceId;
    }
}
