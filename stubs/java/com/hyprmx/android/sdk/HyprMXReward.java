// Plain stand-in for the HyprMX SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.hyprmx.android.sdk;

/**
 * A reward the app offers for a completed offer.
 */
public class HyprMXReward {

	private final int rewardId;
	private final float value;
	private final int maxQuantity;
	private final String title;

	public HyprMXReward(int rewardId, float value, int maxQuantity, String title) {
		this.rewardId = rewardId;
		this.value = value;
		this.maxQuantity = maxQuantity;
		this.title = title;
	}

	String getTitle() {
		return title;
	}

	@Override
	public String toString() {
		return "HyprMXReward[" + rewardId + ": " + value + " " + title + ", max " + maxQuantity + "]";
	}
}
