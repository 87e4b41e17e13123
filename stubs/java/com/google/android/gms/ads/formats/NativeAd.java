// Plain stand-in for the Google Mobile Ads SDK, written for this project: only what the project's code uses.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * A native ad: its assets are read by the app and laid out in its own views.
 */
public abstract class NativeAd {

    NativeAd() {
    }

    /**
     * An image asset.
     */
    public abstract static class Image {

        public abstract Drawable getDrawable();

        public abstract Uri getUri();

        public abstract double getScale();
    }

    /**
     * The stand-in's image asset named {@code name} of the ad for {@code adUnitId}: a plain colour
     * worked out from both, at scale 1, with a stand-in uri naming them.
     */
    static Image image(String adUnitId, String name) {
        final String key = adUnitId + "/" + name;
        final Uri uri = new Uri.Builder().scheme("admob-standin").authority("image")
                .appendPath(String.valueOf(adUnitId)).appendPath(name).build();
        return new Image() {
            @Override
            public Drawable getDrawable() {
                return new ColorDrawable(0xFF000000 | (key.hashCode() & 0xFFFFFF));
            }

            @Override
            public Uri getUri() {
                return uri;
            }

            @Override
            public double getScale() {
                return 1.0;
            }
        };
    }
}
