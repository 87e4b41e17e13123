// Plain stand-in for the AppLovin SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.applovin.adview;

public enum AppLovinAdViewDisplayErrorCode {
	/** renderAd was given no ad. */
	NO_AD
}
