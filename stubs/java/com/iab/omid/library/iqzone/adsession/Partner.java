// Plain stand-in for the Open Measurement SDK (com.iab.omid.library.iqzone), written for this project: only what the project's code uses.
package com.iab.omid.library.iqzone.adsession;

/**
 * The integration partner an ad session is measured for.
 */
public class Partner {
}
