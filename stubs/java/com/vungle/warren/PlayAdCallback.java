// Plain stand-in for the Vungle SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.vungle.warren;

public interface PlayAdCallback {

	void onAdStart(String placementId);

	void onAdEnd(String placementId, boolean completed, boolean isCTAClicked);

	void onError(String placementId, Throwable throwable);
}
