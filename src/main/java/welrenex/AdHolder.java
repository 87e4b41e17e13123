/*
 * Keeps at most one SmaatoAdHolder at a time and routes lifecycle calls to it. load creates the
 * holder, and it starts the SDK load only if an activity is already attached. attach starts the
 * load for a holder created earlier, so either call order ends with the ad loading. show hands the
 * ad to the activity and drops the reference, so the next load builds a new holder. Most methods
 * synchronize on this instance while they read or write the shared ad and activity fields.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public class AdHolder {

	private final static Logger LOG = LoggerFactory.getLogger(AdHolder.class);

	private SmaatoAdHolder ad;
	private final String adspaceId;

	private final String publisherId;

	private final Context context;

	private final boolean rewarded;

	private final Map<String, String> params;

	private boolean destroyed;

	private Activity activity;

	public interface AdListener2 {

		void onClosed(boolean rewarded);

		void onShown();

		void onLeftApp();

		void onClicked();

	}

	public AdHolder(
			final Context context,
			final String adspaceId,
			final String publisherId,
			final boolean rewarded,
			final Map<String, String> params) {
		super();
		this.params = params;
		this.rewarded = rewarded;
		this.context = context;
		this.adspaceId = adspaceId;
		this.publisherId = publisherId;

	}

	public synchronized SmaatoAdHolder getAd() {
		return ad;
	}

	public synchronized void load() {

		// Does nothing while an ad already exists, so repeated calls never replace an ad whose
		// load is in flight.
		if (ad == null && !destroyed) {

			ad = new SmaatoAdHolder(context, adspaceId, publisherId, rewarded, params);

			if (activity != null) {
				ad.load(activity);
			}

		}

	}

	public synchronized void destroy() {
		if (ad != null) {
			ad.close();
			ad = null;
		}
	}

	public synchronized void attach(final Activity activity) {
		this.activity = activity;
		if (ad != null) {
			ad.load(activity);
		}
	}

	public synchronized void detach() {
		activity = null;
		if (ad != null) {
			// SmaatoAdHolder.load only acts on a non-null activity, so this call starts no new
			// work.
			ad.load(null);
		}
	}

	public synchronized boolean isReady() {
		if (ad != null) {
			return ad.isReady();
		}

		return false;
	}

	public void show(final Activity activity) {
		if (ad != null) {
			ad.show(activity);
			ad = null;
		}
	}

	public synchronized boolean hasFailed() {
		if (ad != null) {
			return ad.hasFailed();
		}

		return false;
	}

	public void close() {
		if (ad != null) {
			ad.close();
		}
	}

}
