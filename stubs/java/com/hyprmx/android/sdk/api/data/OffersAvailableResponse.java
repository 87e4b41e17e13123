// Plain stand-in for the HyprMX SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.hyprmx.android.sdk.api.data;

import java.util.Collections;
import java.util.List;

/**
 * The offers a prepare found.
 */
public class OffersAvailableResponse {

	private final List<Offer> offers;

	public OffersAvailableResponse(List<Offer> offers) {
		this.offers = Collections.unmodifiableList(offers);
	}

	@Override
	public String toString() {
		return "OffersAvailableResponse" + offers;
	}
}
