/*
 * Plain stand-in for the Flurry SDK, written for this project (not the vendor's code). The
 * project never names this type; it is what FlurryAdNative.getAsset returns.
 */
package com.flurry.android.ads;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One named value of a native ad: a text or the address of an image. Loaded into a view, a text
 * becomes the view's text and an image a plain placeholder (nothing is downloaded).
 */
public class FlurryAdNativeAsset {

    private final String name;
    private final String value;

    FlurryAdNativeAsset(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void loadAssetIntoView(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setText(value);
        } else if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(new ColorDrawable(Color.LTGRAY));
            view.setContentDescription(value);
        } else if (view != null) {
            view.setContentDescription(value);
        }
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
