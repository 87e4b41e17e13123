// Plain stand-in for the AppLovin SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.applovin.sdk;

import android.content.Context;

/**
 * Keeps the consent flag the app reports; the stand-in serves ads either way.
 */
public class AppLovinPrivacySettings {

	private static volatile boolean hasUserConsent;

	private AppLovinPrivacySettings() {
	}

	public static void setHasUserConsent(boolean consent, Context context) {
		hasUserConsent = consent;
	}
}
