// Plain stand-in for the Open Measurement SDK (com.iab.omid.library.iqzone), written for this project: only what the project's code uses.
package com.iab.omid.library.iqzone.adsession;

/**
 * Who reports impressions and who reports video events (null: nobody) in an ad session.
 */
public final class AdSessionConfiguration {

    private final Owner impressionOwner;
    private final Owner videoEventsOwner;
    private final boolean isolateVerificationScripts;

    private AdSessionConfiguration(Owner impressionOwner, Owner videoEventsOwner, boolean isolateVerificationScripts) {
        this.impressionOwner = impressionOwner;
        this.videoEventsOwner = videoEventsOwner;
        this.isolateVerificationScripts = isolateVerificationScripts;
    }

    public static AdSessionConfiguration createAdSessionConfiguration(Owner impressionOwner, Owner videoEventsOwner,
            boolean isolateVerificationScripts) {
        return new AdSessionConfiguration(impressionOwner, videoEventsOwner, isolateVerificationScripts);
    }
}
