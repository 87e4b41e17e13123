/*
 * Builds one provider at construction from the config's context and the data source, and returns
 * that same instance from each getAd. config must also be a ContextHolder, or the cast throws
 * ClassCastException. bindActivity is static and writes the provider class's shared activity
 * state, so it reaches every provider.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

public class OguryAdFactory implements AdSource {

    private static final Logger log = LoggerFactory.getLogger(OguryAdFactory.class);
    private final AdConfig3 config;
    private final DataSource dataSource;

    private final Context context;
    private final OguryAdProvider provider;


    public OguryAdFactory(AdConfig3 config, DataSource dataSource,
                         ExecutorService executorService) {
        this.config = config;
        this.dataSource = dataSource;
        this.context = ((ContextHolder) config).getContext();
        provider = new OguryAdProvider(context, config, dataSource);
    }

    public static void bindActivity(Activity activity){
        OguryAdProvider.onActivityResumed(activity);
    }

    @Override
    public AdFactory getAd() {
        return provider;
    }
}
