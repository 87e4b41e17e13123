// Plain stand-in for the AdColony SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.adcolony.sdk;

public class AdColonyReward {

	private final String zoneId;
	private final boolean success;

	AdColonyReward(String zoneId, boolean success) {
		this.zoneId = zoneId;
		this.success = success;
	}

	public boolean success() {
		return success;
	}

	@Override
	public String toString() {
		return "AdColonyReward[zone=" + zoneId + ", success=" + success + "]";
	}
}
