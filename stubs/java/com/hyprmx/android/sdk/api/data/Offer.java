// Plain stand-in for the HyprMX SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.hyprmx.android.sdk.api.data;

/**
 * One offer a presentation can show.
 */
public class Offer {

	private final String offerId;
	private final String title;

	public Offer(String offerId, String title) {
		this.offerId = offerId;
		this.title = title;
	}

	@Override
	public String toString() {
		return "Offer[" + offerId + ": " + title + "]";
	}
}
