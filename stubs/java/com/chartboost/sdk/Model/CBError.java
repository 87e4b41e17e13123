// Plain stand-in for the Chartboost SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.chartboost.sdk.Model;

public class CBError {

	private CBError() {
	}

	public enum CBImpressionError {
		/** A cache was asked for before startWithAppId. */
		SESSION_NOT_STARTED
	}
}
