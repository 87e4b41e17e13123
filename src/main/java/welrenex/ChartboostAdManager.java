/*
 * Holds the settings for one Chartboost placement and creates its ChartboostAdapter lazily. The
 * adapter loads as soon as both it and an activity exist, whichever of the two arrives second.
 * Create, release, attach, detach and isReady share the adapter and activity fields under the
 * instance lock.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public class ChartboostAdManager {

	
	private static final Logger LOG = LoggerFactory.getLogger(ChartboostAdManager.class);

	public boolean hasLoadFailed() {
		if (chartboostAd != null) {
			return chartboostAd.hasLoadFailed();
		}
		return false;
	}

	/**
	 * Ad event callbacks; ChartboostAdapter reports onClosed(true) when an ad is closed or
	 * dismissed, and onClosed(false) when a rewarded video completes.
	 */
	public static interface AdListener2 {
		public void onClosed(boolean interaction);

		public void onShown();

		public void onFinished();
		
		public void onClicked();
	}

	public ChartboostAdapter chartboostAd;

	private final Context context;
	private final String appId;
	private final String adSpace;
	private final boolean rewarded;
	private final Map<String, String> extras;
	private Activity activity;

	public ChartboostAdManager(final Context context, final String appId, final String currentLot, boolean rewarded, final Map<String, String> extras) {

		this.rewarded = rewarded;
		this.context = context;
		this.appId = appId;
		this.adSpace = currentLot;
		this.extras = extras;
	}

	public synchronized void create() {
		if (chartboostAd == null) {
			this.chartboostAd = new ChartboostAdapter(context, appId, adSpace, rewarded, extras);
			if (activity != null) {
				chartboostAd.load(activity);
			}
		}
	}

	public synchronized void release() {
		if (chartboostAd != null) {
			chartboostAd = null;
		}
	}

	public synchronized void attach(final Activity activity) {
		this.activity = activity;
		if (chartboostAd != null) {
			chartboostAd.load(activity);
		}
	}

	public synchronized void detach() {
		this.activity = null;
		if (chartboostAd != null) {
			// load returns at once for a null activity, so detaching only clears the stored
			// activity.
			chartboostAd.load(null);
		}
	}

	public synchronized boolean isReady() {
		if (chartboostAd != null) {
			return chartboostAd.isReady();
		}
		return false;
	}

}
