/*
 * Supplies the AdColony ad factory as this ad source. The constructor needs parent to be an
 * AppContext, from which it takes the Android context. getAd returns the same factory on every
 * call. The static setActivity reaches every live AdColony controller through the factory's shared
 * state.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

public class InterstitialModule implements AdSource {
	
	private final static Logger log = LoggerFactory
			.getLogger(InterstitialModule.class);
	
	private final AdEnvironment parent;
	private final DataSource adSource;
	private final AdColonyFactory factory;
	private final Context context;
	
	public InterstitialModule(
			final AdEnvironment parent,
			final DataSource adSource, ExecutorService es) {
		this.parent = parent;
		this.adSource = adSource;
		context = ((AppContext) parent).getContext();
		
		factory = new AdColonyFactory(context, parent, adSource);
	}

	
	
	public static void setActivity(Activity activity) {
		AdColonyFactory.setActivity(activity);
	}

	@Override
	public AdFactory getAd() {
		return factory;
	}

}
