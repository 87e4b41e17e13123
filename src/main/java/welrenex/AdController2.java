/*
 * Defines the operations of an ad controller: sending primary, fallback or URL-based ad requests
 * for an ad unit, recording shown placements and impression lists, exposing the loaded client
 * state and a serializable cache, and registering an init callback before release.
 */
package welrenex;

import welrenex.AdClientStateLoader.AdClientState;

import java.io.Serializable;
import java.util.List;

public interface AdController2 {

    public AdClientState getResponse();


    public void sendRequest(final AdUnit adUnit, final int orientation, PlacementType placementType, final String extraQueryParams,  int actionId);

    public void sendFallbackRequest(final AdUnit adUnit, final int orientation, PlacementType placementType, final String extraQueryParams, int actionId) ;

    public void sendRequestWithUrl(final AdUnit adUnit, final int orientation,  final String url, int actionId);
    
    public void markShown(PlacementType pt);

    /**
     * Another name for markShown: logs that an ad of this type was requested.
     */
    default void track(PlacementType pt) {
        // Only forwards to markShown, so an implementation that overrides markShown changes both
        // calls unless it also overrides track.
        markShown(pt);
    }

    public void reportImpressions(List<Integer> impressions, PlacementType type);


    public void clear();

    public void addCallback(Callback2<Void, Boolean> initedCallback);

    public void release();

    public Cache <String,Serializable> getCache();

}
