/*
 * Wraps a ZplayAdProvider built from the ad configuration's context and hands out that one
 * provider as the ad factory. The host activity reaches the provider through a static call,
 * separate from any instance.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

public class ActivityAdSourceFactory implements AdSource {

	
	private static final Logger LOG = LoggerFactory.getLogger(ActivityAdSourceFactory.class);
	private final AdConfig3 adManager;
	private final DataSource requestContext;
	private final Context context;
	private final ZplayAdProvider adSourceFactory;

	public ActivityAdSourceFactory(final AdConfig3 adManager, final DataSource requestContext,final ExecutorService executor) {
		this.adManager = adManager;
		this.requestContext = requestContext;
		// The configuration must also implement ContextHolder, or this cast throws
		// ClassCastException.
		this.context = ((ContextHolder) adManager).getContext();
		adSourceFactory = new ZplayAdProvider(context, adManager, requestContext, executor);
	}
	
	public static void attachActivity(final Activity activity) {
		ZplayAdProvider.setActivity(activity);
	}
	
	@Override
	public AdFactory getAd() {
		return adSourceFactory;
	}

	

}
