/*
 * Collects the layout and view resource ids for a native ad binder through chained setters. Each
 * setter stores one value and returns the builder itself. A subclass supplies build, which creates
 * the matching binder from this builder's fields. Ids never set stay null. Extras start as an
 * empty map and can be added one at a time or replaced wholesale.
 */
package com.welrenex.android.nativeads;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseWelreNexNativeViewBinderBuilder {

    protected Integer layoutId;
    protected Integer titleId;
    protected Integer textId;
    protected Integer callToActionId;
    protected Integer mainImageId;
    protected Integer iconImageId;
    protected Integer privacyInformationIconImageId;
    protected Integer privacyCallToActionId;

    /**
     * Starts empty, so a binder built without any extras still gets a non-null map.
     */
    @NonNull
    protected Map<String, Integer> extras = new HashMap<>();

    @NonNull
    public final BaseWelreNexNativeViewBinderBuilder layoutId(final Integer pLayoutId) {
        layoutId = pLayoutId;
        return this;
    }

    @NonNull
    public final BaseWelreNexNativeViewBinderBuilder titleId(final Integer pTitleId) {
        this.titleId = pTitleId;
        return this;
    }

    @NonNull
    public final BaseWelreNexNativeViewBinderBuilder textId(final Integer pTextId) {
        this.textId = pTextId;
        return this;
    }

    @NonNull
    public final BaseWelreNexNativeViewBinderBuilder callToActionId(final Integer pCallToActionId) {
        callToActionId = pCallToActionId;
        return this;
    }

    @NonNull
    public final BaseWelreNexNativeViewBinderBuilder mainImageId(final Integer pMainImageId) {
        mainImageId = pMainImageId;
        return this;
    }

    @NonNull
    public final BaseWelreNexNativeViewBinderBuilder iconImageId(final Integer pIconImageId) {
        iconImageId = pIconImageId;
        return this;
    }

    @NonNull
    public final BaseWelreNexNativeViewBinderBuilder privacyInformationIconImageId(final Integer pPrivacyInformationIconImageId) {
        privacyInformationIconImageId = pPrivacyInformationIconImageId;
        return this;
    }

    @NonNull
    public final BaseWelreNexNativeViewBinderBuilder privacyCallToActionId(final Integer pPrivacyCallToActionId) {
        privacyCallToActionId = pPrivacyCallToActionId;
        return this;
    }

    @NonNull
    public final BaseWelreNexNativeViewBinderBuilder addExtras(@NonNull final Map<String, Integer> pExtras) {
        // Replaces rather than merges: addExtra("a", 1) followed by addExtras({b: 2}) leaves only
        // b, while the reverse order keeps both. Copying also keeps later edits to the caller's
        // map out of the builder.
        extras = new HashMap<>(pExtras);
        return this;
    }

    @NonNull
    public final BaseWelreNexNativeViewBinderBuilder addExtra(@NonNull final String key, final Integer resourceId) {
        // Writes into the current map, overwriting any earlier value for the same key. A binder
        // already built from this builder holds this same map and so sees the new entry too.
        extras.put(key, resourceId);
        return this;
    }

    @NonNull
    public abstract BaseWelreNexNativeViewBinder build();
}
