// Plain stand-in for the ZPLAY playable ads SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.playableads;

public interface PlayPreloadingListener {

	void onLoadFinished();

	void onLoadFailed(int errorCode, String message);
}
