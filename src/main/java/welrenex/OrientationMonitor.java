/*
 * Exposes a UnityAdSource through the AdSource interface. The constructor takes the Context from
 * the config, builds one UnityAdSource from it together with the factory and executor, and getAd
 * returns that same instance on every call. The static setActivity and attach methods pass an
 * activity straight to UnityAdSource.onActivityChanged, which sends it on to every live Unity
 * session manager.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

public class OrientationMonitor implements AdSource {

    private static final Logger LOG = LoggerFactory.getLogger(OrientationMonitor.class);
    private final UnityAdSource provider;
    private final DataSource factory;
    private final AdConfig3 config;
    private final Context context;

    public OrientationMonitor(AdConfig3 config, DataSource factory, ExecutorService decrypt) {
        this.config = config;
        this.factory = factory;
        // The config must also implement ContextHolder, or this cast throws ClassCastException and
        // no source is built.
        this.context = ((ContextHolder) config).getContext();
        provider = new UnityAdSource(context, config, factory, decrypt);
    }

    public static void setActivity(Activity anchorActivity) {
        UnityAdSource.onActivityChanged(anchorActivity);
    }

    /**
     * The name WelreNexInterstitialAd.attach and detach use: the same as {@link #setActivity}.
     */
    public static void attach(Activity anchorActivity) {
        setActivity(anchorActivity);
    }

    @Override
    public AdFactory getAd() {
        return provider;
    }
}
