/*
 * Wraps a Unity ad that UnityAdSource has already loaded, behind the LoadedAd2 and BannerAd
 * interfaces. It keeps the load time, a view promise, the parameters and two callbacks. show and
 * notifyActivity pass the activity to the activity callback, which does the actual showing. The
 * UnitySession is also returned as the banner view.
 */
package welrenex;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class UnityLoadedAd implements LoadedAd2, BannerAd {

    private final long loadTime;
    private final Callback2<Void, PlacementType> impressionCallback;
    private final Promise view;
    private final PropertyStates propertyStates;
    private static final Logger LOG = LoggerFactory
            .getLogger(UnityLoadedAd.class);

    private final AdEventListener2 listener;
    private final Map<String, String> params;
    private final Callback2<Void, Activity> activityCallback;
    private UnitySession session;

    public UnityLoadedAd(long loadTime, Callback2<Void, PlacementType> impressionCallback,
                         Promise view, Map<String, String> params, AdEventListener2 listener, Callback2<Void, Activity> activityCallback, UnitySession session) {
        this.session = session;
        this.activityCallback = activityCallback;
        this.listener = listener;
        // PropertyStates and the params field each get their own copy of the map, so neither
        // depends on the caller's map or on each other.
        this.propertyStates = new PropertyStates(new HashMap<String, String>(params));
        this.view = view;
        this.loadTime = loadTime;
        this.impressionCallback = impressionCallback;
        this.params = new HashMap<String, String>(params);
    }

    @Override
    public AdEventListener2 getListener() {
        return listener;
    }

    @Override
    public LoadedParams getLoadedParams() {
        // A new state listener is built on each call. Only a click reaches impressionCallback;
        // close and shown events are ignored.
        AdStateListener callback = new AdStateListener() {

            @Override
            public void onClicked(PlacementType arg0) {
                LOG.debug("post impresssion");
                impressionCallback.call(arg0);
            }

            @Override
            public void onClosed(PlacementType arg0) {

            }

            @Override
            public void onShown(PlacementType arg0) {

            }
        };

        return new LoadedParams(loadTime, callback);
    }

    @Override
    public boolean expires() {
        // The ad expires unless NOT_EXPIRING_AD is present as a key, whatever its value.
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
     * With the callback UnityAdSource supplies, this shows the session if an ad is available, and
     * then the manager drops the session.
     */
    public void notifyActivity(Activity activity) {
        activityCallback.call(activity);
    }
    
    public UnitySession getSession() {
    	return session;
    }

    @Override
    public BannerView2 getView() {
        // The session is held from construction, so this still returns it after the manager has
        // dropped its own reference.
        return session;
    }

    @Override
    public void show(Activity activity) {
        notifyActivity(activity);
    }

}
