/*
 * Supplies an AdMobAdLoader as the factory for this ad source. The constructor needs parent to be
 * an AppContext, from which it takes the Android context. getAd returns that one factory on every
 * call, and the static setActivity passes the activity to AdMobAdLoader.updateActivity.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

public class RewardedModule implements AdSource {
	
	private final static Logger log = LoggerFactory
			.getLogger(RewardedModule.class);
	
	private final AdEnvironment parent;
	private final DataSource adSource;
	private final AdMobAdLoader factory;
	private final Context context;
	
	public RewardedModule(
			final AdEnvironment parent,
			final DataSource adSource, ExecutorService es) {
		this.parent = parent;
		this.adSource = adSource;
		context = ((AppContext) parent).getContext();
		
		factory = new AdMobAdLoader(context, parent, adSource);
	}

	public static void setActivity(Activity activity) {
		AdMobAdLoader.updateActivity(activity);
	}

	@Override
	public AdFactory getAd() {
		return factory;
	}

}
