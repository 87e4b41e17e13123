/*
 * Holds fixed process-wide values: the pair sent with error and fallback requests, a demo flag set
 * false, and an empty ENVIRONMENT.
 */
package com.welrenex.engine;

public class CoreValues {
	private static int paramIndex = 199;
	
	private static String coreValue = "2125";
	private static boolean demoMode = false;
	
	public static final String ENVIRONMENT = "";

	public static String getCV() {
		return coreValue;
	}

	public static int getPI() {
		return paramIndex;
	}

	public static boolean isDemoMode() {
		return demoMode;
	}
}
