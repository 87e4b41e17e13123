/*
 * Builds one loader at construction from the config's context and the data source, and returns
 * that same loader from each getAd. config must also be a ContextHolder, or the cast throws
 * ClassCastException. bindActivity passes the activity to the loader class's static setActivity.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

public class ZoneAdFactory implements AdSource {

    private static final Logger log = LoggerFactory.getLogger(ZoneAdFactory.class);
    private final AdConfig3 config;
    private final DataSource dataSource;

    private final Context context;
    private final SmaatoAdLoader provider;


    public ZoneAdFactory(AdConfig3 config, DataSource dataSource,
                         ExecutorService executorService) {
        this.config = config;
        this.dataSource = dataSource;
        this.context = ((ContextHolder) config).getContext();
        provider = new SmaatoAdLoader(context, config, dataSource);
    }

    public static void bindActivity(Activity activity){
        SmaatoAdLoader.setActivity(activity);
    }

    @Override
    public AdFactory getAd() {
        return provider;
    }
}
