/*
 * Exposes a single TapjoyAdFactory built from the ad configuration, the data source and the
 * Context taken from the configuration. The constructor casts adContext to ContextHolder, so any
 * AdConfig3 passed in must also implement that type.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

public class AdSourceImpl implements AdSource {

	private final static Logger LOG = LoggerFactory.getLogger(AdSourceImpl.class);

	private final TapjoyAdFactory factory;

	private final AdConfig3 adContext;
	private final DataSource config;

	private final Context context;

	public AdSourceImpl(final AdConfig3 adContext, final DataSource config, final ExecutorService exes) {
		this.adContext = adContext;
		this.config = config;
		context = ((ContextHolder) adContext).getContext();
		factory = new TapjoyAdFactory(context, adContext, config);
	}

	/**
	 * Forwards to the factory's static activity slot, which every factory instance shares.
	 */
	public static void setActivity(final Activity activity) {
		TapjoyAdFactory.setActivity(activity);
	}

	@Override
	public AdFactory getAd() {
		return factory;
	}

}
