// Plain stand-in for the Google Mobile Ads SDK, written for this project: only what the project's code uses.
package com.google.android.gms.ads.mediation;

import android.content.Context;

/**
 * An adapter told when the context it serves in changes (an Activity, or null when there is none).
 */
public interface OnContextChangedListener {

    void onContextChanged(Context context);
}
