// Plain stand-in for the AdColony SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.adcolony.sdk;

public class AdColonyZone {

	private final String zoneId;

	AdColonyZone(String zoneId) {
		this.zoneId = zoneId;
	}

	@Override
	public String toString() {
		return "AdColonyZone[" + zoneId + "]";
	}
}
