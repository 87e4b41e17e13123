/*
 * Serves one IronSourceAdLoader as this ad source. It takes the context by casting deviceInfo to
 * ContextHolder, and setActivity forwards to the loader's process-wide static activity.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

public class IronSourceAdapter implements AdSource {

	private static final Logger log = LoggerFactory.getLogger(IronSourceAdapter.class);
	private final AdConfig3 deviceInfo;
	private final DataSource configSource;
	private final Context context;
	
	private final IronSourceAdLoader loader;
	
	public IronSourceAdapter(AdConfig3 deviceInfo, DataSource configSource, ExecutorService executor) {
		this.deviceInfo = deviceInfo;
		this.configSource = configSource;
		// deviceInfo must also implement ContextHolder, or this cast throws ClassCastException.
		this.context = ((ContextHolder) deviceInfo).getContext();
		loader = new IronSourceAdLoader(this.context, deviceInfo, configSource, executor);
	}
	
	public static void setActivity(Activity activity) {
        IronSourceAdLoader.setActivity(activity);
    }

	@Override
	public AdFactory getAd() {
		return loader;
	}

}
