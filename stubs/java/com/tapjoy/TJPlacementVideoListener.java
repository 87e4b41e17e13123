// Plain stand-in for the Tapjoy SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.tapjoy;

public interface TJPlacementVideoListener {

	void onVideoStart(TJPlacement placement);

	void onVideoError(TJPlacement placement, String message);

	void onVideoComplete(TJPlacement placement);
}
