/*
 * Builds one Chartboost-backed ad factory from the config's context and the data source, then
 * hands out that same instance on every request; the activity is set globally through a static
 * pass-through.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

public class AdLoaderFactory implements AdSource {
	
	private final static Logger log = LoggerFactory.getLogger(AdLoaderFactory.class);
	private final AdConfig3 config;
	private final DataSource dataSource;
	private final Context context;

	private final ChartboostLoader loader;
	
	
	public AdLoaderFactory(AdConfig3 config, DataSource dataSource, ExecutorService service) {
		this.config = config;
		this.dataSource = dataSource;
		// The config must also implement ContextHolder, or this cast throws ClassCastException
		// during construction.
		context = ((ContextHolder)this.config).getContext();

		loader = new ChartboostLoader(context, config, dataSource);
		
	}
	
	
	@Override
	public AdFactory getAd() {
		return loader;
	}


	public static void setActivity(Activity activity) {
		ChartboostLoader.setActivity(activity);
	}

}
