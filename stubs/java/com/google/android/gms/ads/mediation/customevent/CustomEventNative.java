// Plain stand-in for the Google Mobile Ads SDK, written for this project: only what the project's code uses.
package com.google.android.gms.ads.mediation.customevent;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.NativeMediationAdRequest;

/**
 * A custom event serving native ads; its server parameter is a single string.
 */
public interface CustomEventNative {

    void requestNativeAd(Context context, CustomEventNativeListener listener, String serverParameter,
            NativeMediationAdRequest nativeMediationAdRequest, Bundle customEventExtras);

    void onDestroy();

    void onPause();

    void onResume();
}
