// Plain stand-in for the Ogury (Presage) SDK, written for this project (not the vendor's code): only what the project's code uses.
package io.presage.common;

/**
 * Names the ad unit an ad is requested for.
 */
public class AdConfig {

	private final String adUnitId;

	public AdConfig(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}
}
