/*
 * Wraps a MoPub native ad that has already loaded so it can be handled through the LoadedAd2
 * interface. The constructor builds a PropertyStates from one copy of the given properties. It
 * keeps a second copy for the expiry check. getLoadedParams returns the load time with a listener
 * that acts only on clicks, logging and forwarding the placement type to the start callback. The
 * MoPub object is exposed unchanged through its own getter.
 */
package com.welrenex.android.context.module.mopub;

import com.mopub.nativeads.NativeAd;

import welrenex.AdStateListener;
import welrenex.AdEventListener2;
import welrenex.Callback2;
import welrenex.LoadedAd2;
import welrenex.LoadedParams;
import welrenex.Logger;
import welrenex.LoggerFactory;
import welrenex.PlacementType;
import welrenex.Promise;
import welrenex.PropertyStates;

import java.util.HashMap;
import java.util.Map;

public class MoPubRefreshedNativeAd implements LoadedAd2 {

    private static final Logger logger = LoggerFactory.getLogger(MoPubRefreshedNativeAd.class);

    private final AdEventListener2 listener;
    private final NativeAd moPubNativeAd;
    private final long loadedTime;
    private final Map<String, String> properties;
    private final Callback2<Void, PlacementType> onStart;
    private final Promise createdView;
    private final PropertyStates propertiesStates;

    public MoPubRefreshedNativeAd(final long pLoadedTime,
                                 final Callback2<Void, PlacementType> pOnStart,
                                 final Promise pCreatedView,
                                 final Map<String, String> pProperties,
                                 final AdEventListener2 pListener,
                                 final NativeAd moPubNativeAd) {

        // The parameter shares the field's name, so the this prefix is needed; without it the
        // assignment would target the parameter and leave the final field unset, which does not
        // compile.
        this.moPubNativeAd = moPubNativeAd;
        listener = pListener;
        // A separate HashMap from the properties field below, so the property states and the
        // expiry check never share one map.
        propertiesStates = new PropertyStates(new HashMap<String, String>(pProperties));
        createdView = pCreatedView;
        loadedTime = pLoadedTime;
        onStart = pOnStart;
        properties = new HashMap<String, String>(pProperties);
    }

    @Override
    public AdEventListener2 getListener() {
        return listener;
    }

    @Override
    public LoadedParams getLoadedParams() {
        // Each call builds a new listener around the same load time and start callback.
        return new LoadedParams(loadedTime, new AdStateListener() {
            @Override
            public void onShown(PlacementType placementType) {
            }

            // Only a click is forwarded to the start callback, together with its placement type.
            @Override
            public void onClicked(PlacementType placementType) {
                logger.log("post impresssion");
                onStart.call((placementType));
            }

            @Override
            public void onClosed(PlacementType placementType) {
            }
        });
    }

    @Override
    public boolean expires() {
        // Checks the copy taken at construction: a key added to the caller's map later has no
        // effect, while a key present from the start makes this false.
        return !properties.containsKey("NOT_EXPIRING_AD");
    }

    @Override
    public Promise adView() {
        return createdView;
    }

    @Override
    public PropertyStates getPropertyStates() {
        return propertiesStates;
    }

    public NativeAd getMoPubNativeAd() {
        return moPubNativeAd;
    }
}
