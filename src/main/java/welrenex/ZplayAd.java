/*
 * Wraps a loaded Zplay playable ad for the host. It reports clicks as impressions, decides expiry
 * from its params and shows the ad by passing the host activity to the callback built by
 * ZplayAdapter. Params are copied into its own map and separately into PropertyStates, so the
 * caller's map can change without effect. Closing does nothing here, so getSession keeps returning
 * the session the ad was built with.
 */
package welrenex;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class ZplayAd implements LoadedAd2
{

    private static final Logger log = LoggerFactory.getLogger(ZplayAd.class);

    private final Callback2<Void, PlacementType> impressionCallback;
    private final Callback2<Void, Activity> activityCallback;

    private final Map<String, String> params;

    private final AdEventListener2 listener;

    private final Promise view;
    private final PropertyStates propertyStates;
    private final long createdAt;
    /**
     * Set once in the constructor and only read by getSession.
     */
    private ZplaySession session;


    public ZplayAd(final long createdAt, final Callback2<Void, PlacementType> impressionCallback, Promise view, Map<String, String> params,
                   AdEventListener2 listener, Callback2<Void, Activity> activityCallback, ZplaySession session)
    {
        this.session = session;
        this.activityCallback = activityCallback;
        this.listener = listener;
        this.propertyStates = new PropertyStates(new HashMap<String, String>(params));
        this.view = view;
        this.createdAt = createdAt;
        this.impressionCallback = impressionCallback;
        this.params = new HashMap<String, String>(params);

    }

    @Override
    public AdEventListener2 getListener()
    {
        return listener;
    }

    @Override
    public LoadedParams getLoadedParams()
    {
        // Builds a new listener on each call; a click is the only event that fires the impression
        // callback.
        return new LoadedParams(createdAt, new AdStateListener()
        {
            @Override
            public void onShown(PlacementType placementType)
            {
            }

            @Override
            public void onClicked(PlacementType placementType)
            {
                log.info("post impresssion");
                impressionCallback.call(placementType);
            }

            @Override
            public void onClosed(PlacementType placementType)
            {
            }
        });
    }

    @Override
    public boolean expires()
    {
        // Any NOT_EXPIRING_AD key, regardless of its value, disables expiry.
        return !params.containsKey("NOT_EXPIRING_AD");
    }

    @Override
    public Promise adView()
    {
        return view;
    }

    @Override
    public PropertyStates getPropertyStates()
    {
        return propertyStates;
    }

    /**
     * The adapter's callback shows the ad only while the controller still reports it loaded. After
     * one show the controller drops its session, so later calls do nothing.
     */
    public void forwardActivity(Activity userActivity)
    {
        activityCallback.call(userActivity);
    }

    public ZplaySession getSession() {
        return session;
    }

}
