/*
 * Wraps a Flurry native ad that has already loaded so it can be handled through the LoadedAd2
 * interface. Unlike the other wrappers, it keeps no copy of the properties. The expiry check reads
 * the shared PropertyStates each time it is called. getLoadedParams returns the load time with a
 * listener whose click callback logs and hands the placement type to the start callback, while
 * shown and closed events are ignored.
 */
package com.welrenex.android.context.module.flurry;

import com.flurry.android.ads.FlurryAdNative;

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

public class FlurryRefreshedBannerAd implements LoadedAd2 {

    private static final Logger logger = LoggerFactory.getLogger(FlurryRefreshedBannerAd.class);

    private final AdEventListener2 listener;
    private final FlurryAdNative ad;
    private final long loadedTime;
    private final Callback2<Void, PlacementType> onStart;
    private final Promise createdView;
    private final PropertyStates propertiesStates;

    public FlurryRefreshedBannerAd(final long pLoadedTime,
                                   final Callback2<Void, PlacementType> pOnStart,
                                   final Promise pCreatedView,
                                   final PropertyStates pPropertyStates,
                                   final AdEventListener2 plistener,
                                   final FlurryAdNative pAd) {
        ad = pAd;
        listener = plistener;
        // The property states object is kept as given, not copied, so expires and
        // getPropertyStates both see whatever it holds at the time of the call.
        propertiesStates = pPropertyStates;
        createdView = pCreatedView;
        loadedTime = pLoadedTime;
        onStart = pOnStart;
    }

    public FlurryAdNative getAd() {
        return ad;
    }

    @Override
    public AdEventListener2 getListener() {
        return listener;
    }

    @Override
    public LoadedParams getLoadedParams() {
        // A new listener is created per call, and every one is bound to the same start callback.
        return new LoadedParams(loadedTime, new AdStateListener() {
            @Override
            public void onShown(PlacementType placementType) {
            }

            // Clicks alone reach the start callback, carrying the placement type of the click.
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
        // The map is fetched on every call rather than once at construction, so NOT_EXPIRING_AD
        // present in getProperties() at call time makes this false, whatever the key's value.
        return !propertiesStates.getProperties().containsKey("NOT_EXPIRING_AD");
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
