/*
 * Builds one MintegralAdNetwork from the host's context and data source, then returns that same
 * instance as the AdFactory; the current activity is set statically on the network class, so it is
 * shared by every manager.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

public class AdManager implements AdSource {

    private final Context context;
    private final MintegralAdNetwork engine;
    private final AdConfig3 host;
    private final DataSource config;

    public AdManager(AdConfig3 host, DataSource config, ExecutorService service) {

        this.host = host;
        this.config = config;
        // The host must also implement ContextHolder, or this cast throws ClassCastException.
        this.context = ((ContextHolder)host).getContext();
        engine = new MintegralAdNetwork(context, host, config);

    }

    public static void bindActivity(Activity activity) {
        MintegralAdNetwork.setCurrentActivity(activity);
    }

    @Override
    public AdFactory getAd() {
        // Each call returns the same engine created in the constructor.
        return engine;
    }

    private static final Logger log = LoggerFactory.getLogger(AdManager.class);



}
