// Plain stand-in for the Open Measurement SDK (com.iab.omid.library.iqzone), written for this project: only what the project's code uses.
package com.iab.omid.library.iqzone.adsession.video;

import com.iab.omid.library.iqzone.adsession.AdSession;

/**
 * Reports a video ad's playback events for an ad session. The stand-in keeps the latest state only.
 */
public final class VideoEvents {

    private final AdSession adSession;
    private VastProperties vastProperties;
    private float duration;
    private float volume;
    private boolean started;
    private boolean skipped;

    private VideoEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static VideoEvents createVideoEvents(AdSession adSession) {
        return new VideoEvents(adSession);
    }

    public void loaded(VastProperties vastProperties) {
        this.vastProperties = vastProperties;
    }

    /**
     * Playback began: the video's duration and the player's volume (0 to 1).
     */
    public void start(float duration, float volume) {
        this.duration = duration;
        this.volume = volume;
        started = true;
    }

    public void skipped() {
        skipped = true;
    }
}
