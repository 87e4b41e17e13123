// Plain stand-in for the AdColony SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.adcolony.sdk;

import java.util.HashMap;
import java.util.Map;

public class AdColonyAppOptions {

	private final Map<String, Boolean> options = new HashMap<String, Boolean>();

	public AdColonyAppOptions() {
	}

	public AdColonyAppOptions setOption(String key, boolean value) {
		options.put(key, value);
		return this;
	}
}
