// Plain stand-in for the Chartboost SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.chartboost.sdk.Libraries;

public class CBLogging {

	private CBLogging() {
	}

	public enum Level {
		/** Log every call the app makes. */
		ALL
	}
}
