/*
 * Holds the resource ids a builder collected for laying out a native ad, plus a map of extra ids
 * keyed by name. A subclass passes its builder to the protected constructor, which reads every
 * value at that moment. Later setter calls on the builder therefore leave the binder unchanged.
 * The extras map is the exception: the binder keeps the builder's map object itself, so addExtra
 * after build still shows up here.
 */
package com.welrenex.android.nativeads;

import android.support.annotation.NonNull;

import java.util.Map;

public abstract class BaseWelreNexNativeViewBinder {
    /**
     * Each id is an Integer that stays null when the builder never set it; callers reading these
     * fields or getters must allow for null.
     */
    public final Integer titleId;
    final Integer layoutId;
    public final Integer textId;
    public final Integer callToActionId;
    public final Integer mainImageId;
    public final Integer iconImageId;
    public final Integer privacyInformationIconImageId;
    /**
     * Unlike the other ids, this one is private and not final, so it can be read only through
     * getPrivacyCallToActionId.
     */
    private Integer privacyCallToActionId;
    @NonNull
    final Map<String, Integer> extras;

    protected BaseWelreNexNativeViewBinder(@NonNull final BaseWelreNexNativeViewBinderBuilder builder) {
        layoutId = builder.layoutId;
        titleId = builder.titleId;
        textId = builder.textId;
        callToActionId = builder.callToActionId;
        mainImageId = builder.mainImageId;
        iconImageId = builder.iconImageId;
        privacyInformationIconImageId = builder.privacyInformationIconImageId;
        privacyCallToActionId = builder.privacyCallToActionId;
        // The builder's map object is shared rather than copied, so a later addExtra on the same
        // builder also appears in this binder. A later addExtras replaces the builder's map and
        // does not.
        extras = builder.extras;
    }

    public Integer getLayoutId() {
        return layoutId;
    }

    public Integer getTitleId() {
        return titleId;
    }

    public Integer getTextId() {
        return textId;
    }

    public Integer getCallToActionId() {
        return callToActionId;
    }

    public Integer getMainImageId() {
        return mainImageId;
    }

    public Integer getIconImageId() {
        return iconImageId;
    }

    public Integer getPrivacyInformationIconImageId() {
        return privacyInformationIconImageId;
    }

    public Integer getPrivacyCallToActionId() {
        return privacyCallToActionId;
    }

    @NonNull
    public Map<String, Integer> getExtras() {
        return extras;
    }
}
