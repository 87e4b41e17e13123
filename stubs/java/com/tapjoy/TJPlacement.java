// Plain stand-in for the Tapjoy SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;

/**
 * One named placement. requestContent, when the SDK is connected in the placement's mode (full or limited)
 * and the placement has a name, reports success and content ready later on the main thread; otherwise a
 * failure. showContent shows ready content: it reports the content shown and its video started, then in a
 * later turn the video completed and the content dismissed. Shown content must be requested again.
 */
public class TJPlacement {

	private final String name;
	private final TJPlacementListener listener;
	private final boolean limited;
	private volatile TJPlacementVideoListener videoListener;
	private volatile String mediationName;
	private volatile String adapterVersion;
	private volatile boolean contentAvailable;
	private volatile boolean contentReady;

	TJPlacement(String name, TJPlacementListener listener, boolean limited) {
		this.name = name;
		this.listener = listener;
		this.limited = limited;
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public void setMediationName(String mediationName) {
		this.mediationName = mediationName;
	}

	public void setAdapterVersion(String adapterVersion) {
		this.adapterVersion = adapterVersion;
	}

	public void setVideoListener(TJPlacementVideoListener videoListener) {
		this.videoListener = videoListener;
	}

	public boolean isContentAvailable() {
		return contentAvailable;
	}

	public boolean isContentReady() {
		return contentReady;
	}

	public void requestContent() {
		post(new Runnable() {
			@Override
			public void run() {
				boolean connected = limited ? Tapjoy.isLimitedConnected() : Tapjoy.isConnected();
				if (!connected || name == null || name.isEmpty()) {
					if (listener != null) {
						listener.onRequestFailure(TJPlacement.this, new TJError(1, connected ? "no placement name" : "not connected"));
					}
					return;
				}
				// This stub always has content once connected; the real SDK can report request
				// success with no content available.
				contentAvailable = true;
				if (listener != null) {
					listener.onRequestSuccess(TJPlacement.this);
				}
				contentReady = true;
				if (listener != null) {
					listener.onContentReady(TJPlacement.this);
				}
			}
		});
	}

	public void showContent() {
		if (!contentAvailable) {
			return;
		}
		contentAvailable = false;
		contentReady = false;
		post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onContentShow(TJPlacement.this);
				}
				TJPlacementVideoListener video = videoListener;
				if (video != null) {
					video.onVideoStart(TJPlacement.this);
				}
				post(new Runnable() {
					@Override
					public void run() {
						TJPlacementVideoListener video = videoListener;
						if (video != null) {
							video.onVideoComplete(TJPlacement.this);
						}
						if (listener != null) {
							listener.onContentDismiss(TJPlacement.this);
						}
					}
				});
			}
		});
	}

	@Override
	public String toString() {
		return "TJPlacement[" + name + "]";
	}
}
