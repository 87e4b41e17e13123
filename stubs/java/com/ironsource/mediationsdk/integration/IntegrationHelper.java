// Plain stand-in for the IronSource SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

public class IntegrationHelper {

	private IntegrationHelper() {
	}

	/**
	 * The stand-in needs nothing from the app, so the check only logs.
	 */
	public static void validateIntegration(Activity activity) {
		Log.d("IronSource", "integration checked for " + activity);
	}
}
