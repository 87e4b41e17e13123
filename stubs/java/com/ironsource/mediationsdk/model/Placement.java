// Plain stand-in for the IronSource SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.ironsource.mediationsdk.model;

public class Placement {

	/**
	 * Only a name here; this stub has no reward name or amount.
	 */
	private final String placementName;

	public Placement(String placementName) {
		this.placementName = placementName;
	}

	public String getPlacementName() {
		return placementName;
	}

	@Override
	public String toString() {
		return "Placement[" + placementName + "]";
	}
}
