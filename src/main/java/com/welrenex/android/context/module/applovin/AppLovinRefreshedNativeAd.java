/*
 * Wraps an AppLovin native ad that has already loaded so it can be handled through the LoadedAd2
 * interface. Unlike the AdMob wrapper, it receives a raw properties map and builds its own
 * PropertyStates from it. It also keeps a second, separate copy of the map for the expiry check.
 * getLoadedParams returns the load time with a listener whose click callback logs and passes the
 * placement type to the start callback. The shown and closed callbacks do nothing. The underlying
 * AppLovin object stays reachable through its own getter.
 */
package com.welrenex.android.context.module.applovin;

import com.applovin.nativeAds.AppLovinNativeAd;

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

public class AppLovinRefreshedNativeAd implements LoadedAd2 {

    private static final Logger logger = LoggerFactory.getLogger(AppLovinRefreshedNativeAd.class);

    private final AdEventListener2 listener;
    private final AppLovinNativeAd appLovinNativeAd;
    private final long loadedTime;
    private final Map<String, String> properties;
    private final Callback2<Void, PlacementType> onStart;
    private final Promise createdView;
    private final PropertyStates propertiesStates;

    public AppLovinRefreshedNativeAd(final long pLoadedTime,
                               final Callback2<Void, PlacementType> pOnStart,
                               final Promise pCreatedView,
                               final Map<String, String> pProperties,
                               final AdEventListener2 pListener,
                               final AppLovinNativeAd pAppLovinNativeAd) {
        appLovinNativeAd = pAppLovinNativeAd;
        listener = pListener;
        // This copy and the one in the properties field are separate HashMaps, so neither shares
        // storage with the caller's map or with the other.
        propertiesStates = new PropertyStates(new HashMap<>(pProperties));
        createdView = pCreatedView;
        loadedTime = pLoadedTime;
        onStart = pOnStart;
        properties = new HashMap<>(pProperties);
    }


    @Override
    public AdEventListener2 getListener() {
        return listener;
    }

    @Override
    public LoadedParams getLoadedParams() {
        // Each call makes a fresh listener bound to the same load time and start callback.
        return new LoadedParams(loadedTime, new AdStateListener() {
            @Override
            public void onShown(PlacementType placementType) {
            }

            // Only a click triggers the start callback; shown and closed events are dropped.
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
        // Reads the private copy taken in the constructor; e.g. properties {NOT_EXPIRING_AD: ""}
        // make this false, and an empty map makes it true.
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

    /**
     * Returns the same AppLovin object passed to the constructor; this wrapper does not replace
     * it.
     */
    public AppLovinNativeAd getAppLovinNative() {
        return appLovinNativeAd;
    }
}
