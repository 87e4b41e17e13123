// Plain stand-in for the Vungle SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.vungle.warren;

public interface InitCallback {

	void onSuccess();

	void onError(Throwable throwable);

	void onAutoCacheAdAvailable(String placementId);
}
