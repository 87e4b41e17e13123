/*
 * Wraps an AdMob native ad that has already loaded so it can be handled through the LoadedAd2
 * interface. The constructor stores the load time, start callback, view promise, listener and the
 * given property states, and keeps its own copy of the properties map. getLoadedParams pairs the
 * load time with a listener in which only a click does any work: it logs and forwards the
 * placement type to the start callback. expires checks the copied map, so its answer is fixed when
 * the object is built.
 */
package com.welrenex.android.context.module.admob;

import com.google.android.gms.ads.formats.NativeAd;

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

public class AdMobRefreshedBannerAd implements LoadedAd2 {

    private static final Logger logger = LoggerFactory.getLogger(AdMobRefreshedBannerAd.class);

    private final AdEventListener2 listener;
    private final NativeAd nativeAd;
    private final long loadedTime;
    private final Map<String, String> properties;
    private final Callback2<Void, PlacementType> onStart;
    private final Promise createdView;
    private final PropertyStates propertiesStates;

    public AdMobRefreshedBannerAd(final long pLoadedTime,
                                  final Callback2<Void, PlacementType> pOnStart,
                                  final Promise pCreatedView,
                                  PropertyStates pPropertiesStates,
                                  final AdEventListener2 pListener,
                                  final NativeAd pNativeAd) {
        nativeAd = pNativeAd;
        listener = pListener;
        propertiesStates = pPropertiesStates;
        createdView = pCreatedView;
        loadedTime = pLoadedTime;
        onStart = pOnStart;
        // Copied once here, so adding or removing NOT_EXPIRING_AD in the property states after
        // construction does not change what expires returns.
        properties = new HashMap<>(pPropertiesStates.getProperties());
    }

    public NativeAd getAd() {
        return nativeAd;
    }

    @Override
    public AdEventListener2 getListener() {
        return listener;
    }

    @Override
    public LoadedParams getLoadedParams() {
        // A new listener is built on each call, and every one shares the same load time and start
        // callback.
        return new LoadedParams(loadedTime, new AdStateListener() {
            @Override
            public void onShown(PlacementType placementType) {
            }

            // Clicks are the only event routed to the start callback, which receives the placement
            // type the click came from.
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
        // Only the presence of the key matters, not its value: a map holding NOT_EXPIRING_AD
        // mapped to "false" still makes this return false.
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

}
