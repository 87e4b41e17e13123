/*
 * Wraps a Vungle ad that has finished loading so the host can show it, report clicks and decide
 * whether it expires. The incoming params are copied twice: once into its own map for the expiry
 * check and once into PropertyStates, so later changes to the caller's map have no effect here.
 * The ad is shown through forwardActivity, which passes the activity to the callback the adapter
 * built. It is closed through the listener from getLoadedParams, which closes the session and
 * drops the reference.
 */
package welrenex;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class VungleAd implements LoadedAd2 {

    private static final Logger log = LoggerFactory.getLogger(VungleAd.class);

    private final Callback2<Void, PlacementType> impressionCallback;
    private final Callback2<Void, Activity> activityCallback;

    private final Map<String, String> params;

    private final AdEventListener2 listener;

    private final Promise view;
    private final PropertyStates propertyStates;
    private final long createdAt;
    /**
     * Not final because the close handler clears it, so getSession returns null after a close.
     */
    private VungleSession session;


    public VungleAd(final long createdAt, final Callback2<Void, PlacementType> impressionCallback, Promise view, Map<String, String> params,
                    AdEventListener2 listener, Callback2<Void, Activity> activityCallback, VungleSession vungleSession) {
        this.session = vungleSession;
        this.activityCallback = activityCallback;
        this.listener = listener;
        this.propertyStates = new PropertyStates(new HashMap<String, String>(params));
        this.view = view;
        this.createdAt = createdAt;
        this.impressionCallback = impressionCallback;
        this.params = new HashMap<String, String>(params);

    }

    @Override
    public AdEventListener2 getListener() {
        return listener;
    }

    @Override
    public LoadedParams getLoadedParams() {
        // Builds a new listener on each call. A click is the only event that fires the impression
        // callback; the shown event does nothing.
        return new LoadedParams(createdAt, new AdStateListener() {
            @Override
            public void onShown(PlacementType placementType) {
            }

            @Override
            public void onClicked(PlacementType placementType) {
                log.info("post impresssion");
                impressionCallback.call(placementType);
            }

            @Override
            public void onClosed(PlacementType placementType) {
                // Closes the session, then clears the field so the ad no longer holds it.
                session.close();
                session = null;
            }
        });
    }

    @Override
    public boolean expires() {
        // Ads expire by default. The presence of the NOT_EXPIRING_AD key, whatever its value, is
        // the only thing that turns expiry off.
        return !params.containsKey("NOT_EXPIRING_AD");
    }

    @Override
    public Promise adView() {
        return view;
    }

    @Override
    public PropertyStates getPropertyStates() {
        return propertyStates;
    }

    /**
     * Calls the callback given at construction; in VungleAdapter that callback plays the captured
     * session on the given activity.
     */
    public void forwardActivity(Activity userActivity) {
        activityCallback.call(userActivity);
    }

    public VungleSession getSession() {
        return session;
    }
}
