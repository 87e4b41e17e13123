// Plain stand-in for the HyprMX SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.hyprmx.android.sdk.utility;

import com.hyprmx.android.sdk.api.data.OffersAvailableResponse;

public interface OnOffersAvailableResponseListener {

	void onOffersAvailable(OffersAvailableResponse response);

	void onNoOffersAvailable(OffersAvailableResponse response);

	void onError(int errorCode, Exception exception);
}
