/*
 * Adapts a drawable, its URI and a scale factor to the Google Mobile Ads NativeAd.Image type; each
 * getter returns the value passed to the constructor unchanged.
 */
package welrenex;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.formats.NativeAd;

class NativeAdImage extends NativeAd.Image {
    private final Drawable drawable;
    private final Uri uri;
    private final double scale;

    public NativeAdImage(Drawable drawable, Uri uri, double scale) {
        this.drawable = drawable;
        this.uri = uri;
        this.scale = scale;
    }

    @Override
    public Drawable getDrawable() {
        return drawable;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public double getScale() {
        return scale;
    }
}
