// Plain stand-in for the Google Mobile Ads SDK, written for this project: only what the project's code uses.
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;

/**
 * A mediation adapter serving native ads.
 */
public interface MediationNativeAdapter {

    void requestNativeAd(Context context, MediationNativeListener listener, Bundle serverParameters,
            NativeMediationAdRequest nativeMediationAdRequest, Bundle mediationExtras);

    void onDestroy();

    void onPause();

    void onResume();
}
