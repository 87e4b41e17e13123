// Plain stand-in for the Ogury (Presage) SDK, written for this project (not the vendor's code): only what the project's code uses.
package io.presage;

import android.app.Activity;

/**
 * The SDK singleton: keeps the API key it was started with and the consent flag. The stand-in serves ads
 * either way.
 */
public class Presage {

	private static final Presage INSTANCE = new Presage();

	private volatile String apiKey;
	private volatile boolean hasUserConsent;

	private Presage() {
	}

	public static Presage getInstance() {
		return INSTANCE;
	}

	public void start(String apiKey, Activity activity) {
		this.apiKey = apiKey;
	}

	public void setHasUserConsent(boolean hasUserConsent) {
		this.hasUserConsent = hasUserConsent;
	}
}
