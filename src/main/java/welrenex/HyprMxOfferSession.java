/*
 * Requests and presents HyprMX offers for one distributor and property pair. request runs at most
 * once with a non-null activity and both ids, posting to the main looper, where configure sets up
 * the helper, installs one reward from params and prepares a presentation. The response listener
 * then sets loaded or failed, which isLoaded and hasFailed report. show displays the prepared
 * presentation on the activity's UI thread only after offers have arrived.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.hyprmx.android.sdk.HyprMXHelper;
import com.hyprmx.android.sdk.HyprMXPresentation;
import com.hyprmx.android.sdk.HyprMXReward;
import com.hyprmx.android.sdk.api.data.OffersAvailableResponse;
import com.hyprmx.android.sdk.utility.OnOffersAvailableResponseListener;

import java.util.Map;

public class HyprMxOfferSession {

	private static final Logger LOG = LoggerFactory
			.getLogger(HyprMxOfferSession.class);
	private final String distributorId;
	private final String propertyId;
	private final String userId;
	private final Map<String, String> params;
	private final Context context;
	private HyprMXPresentation presentation;
	/**
	 * Set before posting, so repeated setActivity calls do not queue a second request.
	 */
	private boolean requested;
	private boolean loaded;
	private boolean failed;

	private HyprMxSessionManager.HyprMxSessionListener listener = new HyprMxSessionManager.HyprMxSessionListener() {

		public void onResult(boolean videoCompleted) {

		}

		public void onClosed() {

		}
	};

	public HyprMxOfferSession(Context context, String distributorId, String propertyId, String userId, Map<String, String> params) {

		this.params = params;
		this.context = context;
		this.distributorId = distributorId;
		this.propertyId = propertyId;
		this.userId = userId;
	}


	public void request(final Activity activity) {

		final Handler handler = new MainThreadHandler(Looper.getMainLooper());

		// Each of these returns early without marking requested, so a later call with an activity
		// and both ids can still proceed.
		if (activity == null || distributorId == null || propertyId == null || requested) {
			return;
		}

		requested = true;

		handler.post(new Runnable() {
			@Override
			public void run() {
				LOG.debug("starting hypermx request");
				OnOffersAvailableResponseListener listener = new OnOffersAvailableResponseListener(){

					public void onError(int i, Exception e) {
						LOG.debug("hypermx error " + i + " " + e.getLocalizedMessage());
						// Both an error and an empty response count as failure, which
						// HyprMxSessionManager.isAdReady reports as true.
						failed = true;
					}

					public void onOffersAvailable(OffersAvailableResponse response) {
						LOG.debug("hypermx offersAvailable ");
						loaded = true;
					}

					public void onNoOffersAvailable(final OffersAvailableResponse response) {
						LOG.debug("hypermx noOffersAvailable ");
						failed = true;						
					}

				};

				configure(activity, distributorId, propertyId, userId, listener, params);
			}



		});
	}

	private void configure(Activity activity,
			String distributorId, String propertyId, String userId,
			OnOffersAvailableResponseListener offersCallback, Map<String, String> params){


		// Sets up the helper singleton with the activity and ids; the instance this call returns
		// is not used here.
		HyprMXHelper.getInstance(
				activity,
				distributorId,
				propertyId,
				userId);

		String enableRewardString = params.get("rewards");

		// Rewards stay on unless params hold a rewards value other than "true", ignoring case and
		// surrounding spaces; " TRUE " keeps them on and "no" turns them off.
		boolean enableReward = true;

		if(enableRewardString != null){
			if(!"true".equalsIgnoreCase(enableRewardString.trim())){
				enableReward = false;
			}
		}

		if(enableReward){

			String rewardValueString = params.get("rewardValue");
			String rewardIDString = params.get("rewardID");
			String rewardTitleString = params.get("rewardTitle");

			if(rewardTitleString == null){
				rewardTitleString = "dana's magic tokens";
			}

			// These defaults apply when a value is absent or does not parse; rewardValue="abc"
			// logs the parse error and keeps 0.005.
			float rewardValue = 0.005f;
			int rewardID = 0;

			if(rewardValueString != null){
				try{
					rewardValue = Float.parseFloat(rewardValueString);
				} catch(Exception e) {
					LOG.error("ERROR", e);
				}
			}

			if(rewardIDString != null){
				try{
					rewardID = Integer.parseInt(rewardIDString);
				} catch(Exception e) {
					LOG.error("ERROR", e);
				}
			}

			if(rewardValueString != null){
				try{
					rewardValue = Float.parseFloat(rewardValueString);
				} catch(Exception e) {
					LOG.error("ERROR", e);
				}
			}

			// The array holds exactly one reward built from the parsed id, value and title.
			HyprMXReward[] rewards = new HyprMXReward[1];

			rewards[0] = new HyprMXReward(rewardID, rewardValue, 100000, rewardTitleString);			
			HyprMXHelper.getInstance().setRewards(rewards);
		}

		// The presentation is created once and reused if configure runs again.
		if(presentation == null){
			presentation = new HyprMXPresentation();
		}

		presentation.prepare(offersCallback);
	}



	public boolean isLoaded(){
		return loaded;
	}

	public boolean hasFailed() {
		return failed;
	}

	public void setListener(HyprMxSessionManager.HyprMxSessionListener l){
		this.listener = l;
	}

	public void show(final Activity activity){
		LOG.debug("hyperMX ShowAd() Called");
		// Does nothing unless offers have arrived; when they have, the activity must be non-null
		// because runOnUiThread is called on it.
		if(loaded){
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LOG.debug("hyperMX.showAd() internal called with adLoaded");
					presentation.show(activity);
				}
			});
		}		
	}



}
