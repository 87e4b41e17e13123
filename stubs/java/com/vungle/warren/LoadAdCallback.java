// Plain stand-in for the Vungle SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.vungle.warren;

public interface LoadAdCallback {

	void onAdLoad(String placementId);

	void onError(String placementId, Throwable throwable);
}
