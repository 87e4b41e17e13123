/*
 * Plain stand-in for the Flurry SDK, written for this project (not the vendor's code).
 */
package com.flurry.android.ads;

/** Told of the fetch, impression, clicks and full-screen states of a native ad. */
public interface FlurryAdNativeListener {
    void onFetched(FlurryAdNative ad);

    void onError(FlurryAdNative ad, FlurryAdErrorType type, int errorCode);

    void onShowFullscreen(FlurryAdNative ad);

    void onCloseFullscreen(FlurryAdNative ad);

    void onAppExit(FlurryAdNative ad);

    void onClicked(FlurryAdNative ad);

    void onImpressionLogged(FlurryAdNative ad);

    void onExpanded(FlurryAdNative ad);

    void onCollapsed(FlurryAdNative ad);
}
