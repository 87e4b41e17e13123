/*
 * Exposes a single HyperMxAdSource, built from the environment's context and the data source, as
 * this provider's ad factory. The static setActivity forwards activity changes to the source's
 * shared static activity.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

public class HyperMxAdProvider implements AdSource {

	private static final Logger LOG = LoggerFactory
			.getLogger(HyperMxAdProvider.class);

	private final DataSource adConfig;
	private final Context context;
	private final HyperMxAdSource source;
	private final AdConfig3 env;


	public HyperMxAdProvider(AdConfig3 env, DataSource adConfig2,ExecutorService ex) {
		this.env = env;
		this.adConfig = adConfig2;
		// env must also implement ContextHolder; any other type makes this cast throw
		// ClassCastException.
		this.context = ((ContextHolder)env).getContext();
		source = new HyperMxAdSource(context, env,adConfig);
	}

	public static void setActivity(Activity activity){
		HyperMxAdSource.setActivity(activity);
	}


	@Override
	public AdFactory getAd() {
		return this.source;
	}

}
