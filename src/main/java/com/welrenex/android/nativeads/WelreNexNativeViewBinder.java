/*
 * Native view binder identified by a layout resource id, which is copied from
 * WelreNexNativeViewBinderBuilder and returned by the overridden getLayoutId.
 */
package com.welrenex.android.nativeads;

import android.support.annotation.NonNull;

public class WelreNexNativeViewBinder extends BaseWelreNexNativeViewBinder {

    // Layout id to inflate for this native ad.
    public final Integer layoutId;

    protected WelreNexNativeViewBinder(@NonNull WelreNexNativeViewBinderBuilder builder) {
        super(builder);
        layoutId = builder.layoutId;
    }

    @Override
    public Integer getLayoutId() {
        return layoutId;
    }
}
