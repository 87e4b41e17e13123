// Plain stand-in for the Open Measurement SDK (com.iab.omid.library.iqzone), written for this project: only what the project's code uses.
package com.iab.omid.library.iqzone.adsession.video;

/**
 * Where a video ad plays relative to other content.
 */
public enum Position {
    /**
     * Only STANDALONE is defined in this stub; the real enum also has PREROLL, MIDROLL and
     * POSTROLL.
     */
    STANDALONE
}
