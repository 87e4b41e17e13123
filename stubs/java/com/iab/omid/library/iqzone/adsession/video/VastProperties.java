// Plain stand-in for the Open Measurement SDK (com.iab.omid.library.iqzone), written for this project: only what the project's code uses.
package com.iab.omid.library.iqzone.adsession.video;

/**
 * How a VAST video plays: after how many seconds it can be skipped, whether it starts by itself,
 * and where it plays.
 */
public final class VastProperties {

    private final boolean skippable;
    private final float skipOffset;
    private final boolean autoPlay;
    private final Position position;

    private VastProperties(boolean skippable, float skipOffset, boolean autoPlay, Position position) {
        this.skippable = skippable;
        this.skipOffset = skipOffset;
        this.autoPlay = autoPlay;
        this.position = position;
    }

    public static VastProperties createVastPropertiesForSkippableVideo(float skipOffset, boolean autoPlay,
            Position position) {
        return new VastProperties(true, skipOffset, autoPlay, position);
    }
}
