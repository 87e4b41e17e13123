/*
 * Exposes a VungleAdapter through the AdSource interface. The constructor takes the Context from
 * the config and builds one adapter, and getAd returns that same instance on every call. The
 * static setActivity and attach methods pass the activity straight to VungleAdapter.setActivity.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

public class WindowFocusTracker implements AdSource {

    private static final Logger LOG = LoggerFactory.getLogger(WindowFocusTracker.class);
    private final VungleAdapter source;
    private final DataSource factory;
    private final AdConfig3 config;
    private final Context context;


    public WindowFocusTracker(AdConfig3 config, DataSource factory, ExecutorService decrypt) {
        this.config = config;
        this.factory = factory;
        // The config must also implement ContextHolder, or this cast throws ClassCastException.
        // The executor passed in is not given to the adapter.
        this.context = ((ContextHolder) config).getContext();
        source = new VungleAdapter(context, config, factory);
    }

    public static void setActivity(Activity anchorActivity) {
        VungleAdapter.setActivity(anchorActivity);
    }

    /**
     * The name WelreNexInterstitialAd.attach and detach use: the same as {@link #setActivity}.
     */
    public static void attach(Activity anchorActivity) {
        setActivity(anchorActivity);
    }

    @Override
    public AdFactory getAd() {
        return source;
    }
}
