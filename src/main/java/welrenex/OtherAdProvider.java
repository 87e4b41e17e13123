/*
 * Exposes one OtherAdSource, built from the environment's context and data source, as the ad
 * factory. A static method forwards activity changes to OtherAdSource.onActivityChanged.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

public class OtherAdProvider implements AdSource {

	private static final Logger LOG = LoggerFactory
			.getLogger(OtherAdProvider.class);

	private final DataSource adConfig;
	private final Context context;
	private final OtherAdSource source;
	private final AdConfig3 env;


	public OtherAdProvider(AdConfig3 env, DataSource dataSource2,ExecutorService ex) {
		this.env = env;
		this.adConfig = dataSource2;
		// env must also implement ContextHolder; any other type makes this cast throw
		// ClassCastException.
		this.context = ((ContextHolder)env).getContext();
		source = new OtherAdSource(context, env,adConfig);
	}

	public static void setActivity(Activity activity){
		OtherAdSource.onActivityChanged(activity);
	}


	@Override
	public AdFactory getAd() {
		return source;
	}

}
