/*
 * Builder that holds an already inflated layout view. build passes the builder itself to
 * InflatedWelreNexNativeViewBinder, which copies the view, and the declared return type is the
 * base binder.
 */
package com.welrenex.android.nativeads;

import android.support.annotation.NonNull;
import android.view.View;

public class InflatedWelreNexNativeViewBinderBuilder extends BaseWelreNexNativeViewBinderBuilder {

    // Constructor parameters
    protected final View layout;

    public InflatedWelreNexNativeViewBinderBuilder(View layout) {
        this.layout = layout;
    }

    @Override
    @NonNull
    public BaseWelreNexNativeViewBinder build() {
        return new InflatedWelreNexNativeViewBinder(this);
    }
}
