/*
 * Adapts a MoPubAdProvider to the AdSource interface, building it once from the config, data
 * source, executor and view binder.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import com.welrenex.android.nativeads.BaseWelreNexNativeViewBinder;

import java.util.concurrent.ExecutorService;

public class NativeAdProvider implements AdSource{
	
	private static final Logger log = LoggerFactory.getLogger(NativeAdProvider.class);

    private final MoPubAdProvider nativeAd;
	private final AdConfig3 adContext;
	private final DataSource adRequest;
	private final Context context;

	public NativeAdProvider(AdConfig3 adContext,  DataSource adRequest, ExecutorService service, BaseWelreNexNativeViewBinder bmap) {
		this.adContext = adContext;
		this.adRequest = adRequest;
		// adContext must also be a ContextHolder; otherwise the cast throws ClassCastException
		// before the provider is built.
		this.context = ((ContextHolder)adContext).getContext();
		nativeAd = new MoPubAdProvider(context, adContext, adRequest, service, bmap);
	}

	public static void dismiss(Activity activity) {
		// Only passes the activity to MoPubAdProvider's static setter.
		MoPubAdProvider.setActivity(activity);
	}
	
	@Override
	public AdFactory getAd() {
		return nativeAd;
	}
}
