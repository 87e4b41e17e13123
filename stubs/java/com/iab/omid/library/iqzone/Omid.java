// Plain stand-in for the Open Measurement SDK (com.iab.omid.library.iqzone), written for this project: only what the project's code uses.
package com.iab.omid.library.iqzone;

public final class Omid {

    private Omid() {
    }

    /**
     * The version of this stand-in; the project fetches the matching measurement script by it.
     */
    public static String getVersion() {
        // This stub returns a fixed string, where the real SDK returns its own build version.
        return "1.0.0-standin";
    }
}
