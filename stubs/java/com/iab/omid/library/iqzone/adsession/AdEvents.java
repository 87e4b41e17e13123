// Plain stand-in for the Open Measurement SDK (com.iab.omid.library.iqzone), written for this project: only what the project's code uses.
package com.iab.omid.library.iqzone.adsession;

/**
 * Reports an ad session's impression.
 */
public final class AdEvents {

    private final AdSession adSession;
    private boolean impressionOccurred;

    private AdEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static AdEvents createAdEvents(AdSession adSession) {
        return new AdEvents(adSession);
    }

    /**
     * Records the impression; an ad has one, so later calls change nothing.
     */
    public void impressionOccurred() {
        impressionOccurred = true;
    }
}
