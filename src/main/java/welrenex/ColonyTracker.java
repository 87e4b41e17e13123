/*
 * Bridges AdColony interstitial and reward callbacks to an AdEventsListener. bind replaces the
 * interstitial's listener and sets the process-wide reward listener, and each callback hands its
 * report to the executor instead of calling the listener directly. On close, the executor task
 * pauses for one second, reports completion and dismissal, then removes the reward listener.
 * Failures during binding are logged, not thrown.
 */
package welrenex;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.welrenex.android.AdEventsListener;

import java.util.concurrent.ExecutorService;

public class ColonyTracker {
	
	private final static Logger log = LoggerFactory
			.getLogger(ColonyTracker.class);

	private final ColonyAd ad;
	private final AdEventsListener listener;

	private final AppContext owner;
	private final ExecutorService executor;

	public ColonyTracker(ColonyAd colonyAd,
			AppContext appContext, AdEventsListener me,
			ExecutorService executor2) {
		executor = executor2;
		ad = colonyAd;
		owner = appContext;
		listener = me;
	}

	public void bind() {

		try {
			// Requires the ad to carry an interstitial; a null one throws, the exception is caught
			// below, and nothing is bound.
			ad.getInterstitial().setListener(
					new AdColonyInterstitialListener() {

						

						@Override
						public void onClicked(AdColonyInterstitial ad) {
							
							executor.execute(new Runnable() {

								@Override
								public void run() {
									
									listener.adClicked();
								}
							});
							
						}

						@Override
						public void onRequestFilled(AdColonyInterstitial ad) {
							
						}

						@Override
						public void onOpened(AdColonyInterstitial ad) {
							
							executor.execute(new Runnable() {

								@Override
								public void run() {
									
									listener.videoStarted();
								}
							});
							
							
						}

						@Override
						public void onClosed(AdColonyInterstitial ad) {
							log.info("closed");
							executor.execute(new Runnable() {

								@Override
								public void run() {
									try {
										// The pause occupies an executor thread for one second; an
										// interruption is logged and the reports still follow.
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										log.error("ERROR:", e);
									}
									listener.videoCompleted(true);
									listener.adDismissed();
									// After this, no reward reaches any listener until another
									// bind.
									AdColony.removeRewardListener();
								}
							});
							
						}
					});
			// There is a single process-wide reward listener, so binding another ad replaces this
			// one.
			AdColony.setRewardListener(new AdColonyRewardListener() {

				@Override
				public void onReward(final AdColonyReward reward) {
					log.info("reward " + reward);
					executor.execute(new Runnable() {

						@Override
						public void run() {
							
							listener.videoCompleted(!reward.success());
						}
					});
					
					
				}
				
			});

		} catch (Exception e) {
			log.error("ERROR", e);
		}
	}

}
