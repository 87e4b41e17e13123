// Plain stand-in for the Vungle SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.vungle.warren;

/**
 * Play options; the project passes the defaults.
 */
public class AdConfig {

	public AdConfig() {
	}
}
