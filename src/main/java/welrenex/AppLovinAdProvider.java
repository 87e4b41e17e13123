/*
 * Hands out one AppLovinAdLoader built from the config and data source; getAd() returns that same
 * loader on each call, and setActivity() forwards to the loader's static current activity.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

public class AppLovinAdProvider implements AdSource {

    private static final Logger LOG = LoggerFactory.getLogger(AppLovinAdProvider.class);
    private final AppLovinAdLoader loader;
    private final AdConfig3 config;
    private final Context context;
    private final DataSource dataSource;

    public AppLovinAdProvider(AdConfig3 config, DataSource dataSource, ExecutorService pool) {
        this.config = config;
        this.dataSource = dataSource;
        // The config must also be a ContextHolder, or this cast throws.
        this.context = ((ContextHolder) config).getContext();
        loader = new AppLovinAdLoader(context, config, dataSource);
    }

    public static void setActivity(Activity activity) {
        AppLovinAdLoader.setCurrentActivity(activity);
    }

    @Override
    public AdFactory getAd() {
        return loader;
    }
}
