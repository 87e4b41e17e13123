package welrenex;

import com.welrenex.android.AdEventsListener;

import java.util.concurrent.ExecutorService;

/**
 * {@link ColonyTracker} for the presenters: binds a loaded {@link AdColonyAd}'s interstitial and
 * reward callbacks to the app's listener, delivered on the executor. The ad must be a
 * {@link ColonyAd}, the only kind AdColonyFactory makes.
 */
public class AdColonyEventBinder extends ColonyTracker {

	public AdColonyEventBinder(AdColonyAd ad, AppContext appContext, AdEventsListener listener,
			ExecutorService executor) {
		super((ColonyAd) ad, appContext, listener, executor);
	}
}
