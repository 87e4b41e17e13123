/*
 * Builder for WelreNexNativeViewBinder that takes a layout resource id; build is final and returns
 * the concrete binder type. The extras map is annotated NonNull and starts as an empty immutable
 * map, so adding to it throws until it is replaced.
 */
package com.welrenex.android.nativeads;

import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.Map;

public class WelreNexNativeViewBinderBuilder extends BaseWelreNexNativeViewBinderBuilder {

    // Constructor parameters
    protected final Integer layoutId;

    // Optional parameters
    @NonNull protected Map<String, Integer> extras = Collections.emptyMap();

    public WelreNexNativeViewBinderBuilder(Integer layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    @NonNull
    public final WelreNexNativeViewBinder build() {
        return new WelreNexNativeViewBinder(this);
    }
}
