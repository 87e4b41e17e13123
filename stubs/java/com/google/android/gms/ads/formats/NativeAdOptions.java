// Plain stand-in for the Google Mobile Ads SDK, written for this project: only what the project's code uses.
package com.google.android.gms.ads.formats;

/**
 * How native ads are asked for.
 */
public final class NativeAdOptions {

    public static final int ORIENTATION_PORTRAIT = 1;

    private final int imageOrientation;

    NativeAdOptions(Builder builder) {
        imageOrientation = builder.imageOrientation;
    }

    /**
     * Whether image assets should come as urls only; the stand-in's builder never asks for that.
     */
    public boolean shouldReturnUrlsForImageAssets() {
        return false;
    }

    public static final class Builder {

        private int imageOrientation;

        public Builder() {
        }

        public Builder setImageOrientation(int imageOrientation) {
            this.imageOrientation = imageOrientation;
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions(this);
        }
    }
}
