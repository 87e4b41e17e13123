// Plain stand-in for the AppLovin SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkUtils {

	private AppLovinSdkUtils() {
	}

	/**
	 * Converts dp to pixels with the screen density of the given context.
	 */
	public static int dpToPx(Context context, int dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return Math.round(dp * density);
	}
}
