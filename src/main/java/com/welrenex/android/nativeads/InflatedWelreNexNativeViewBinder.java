/*
 * Native view binder that carries a layout view the caller has already inflated. The view is
 * copied from its builder when the binder is constructed.
 */
package com.welrenex.android.nativeads;

import android.support.annotation.NonNull;
import android.view.View;

public class InflatedWelreNexNativeViewBinder extends BaseWelreNexNativeViewBinder {

    // Already inflated layout view for this native ad.
    final View layout;

    protected InflatedWelreNexNativeViewBinder(@NonNull InflatedWelreNexNativeViewBinderBuilder builder) {
        super(builder);
        layout = builder.layout;
    }

    public View getLayout() {
        return layout;
    }
}
