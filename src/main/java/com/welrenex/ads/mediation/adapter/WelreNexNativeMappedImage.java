package com.welrenex.ads.mediation.adapter;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.formats.NativeAd;

/**
 * Holds a native ad image in the form the Google Mobile Ads native format expects; values are
 * returned exactly as given.
 */
public class WelreNexNativeMappedImage extends NativeAd.Image{
    private Drawable mDrawable;
    private Uri mImageUri;
    private double mScale;

    public WelreNexNativeMappedImage(Drawable drawable, Uri imageUri, double scale) {
        mDrawable = drawable;
        mImageUri = imageUri;
        mScale = scale;
    }

    @Override
    public Drawable getDrawable() {
        return mDrawable;
    }

    @Override
    public Uri getUri() {
        return mImageUri;
    }

    @Override
    public double getScale() {
        return mScale;
    }
}
