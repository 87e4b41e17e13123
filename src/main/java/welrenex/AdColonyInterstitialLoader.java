/*
 * Requests one AdColony interstitial for a zone and records whether the request was filled. The
 * first configure call with a non-null activity posts work to the main looper; that work
 * configures the SDK, applies GDPR options when they apply, and requests an interstitial. Later
 * configure calls only replace the stored activity. The request callbacks set interstitial or
 * notFilled, and isReady, hasFailed and getInterstitial read those fields.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;

public class AdColonyInterstitialLoader {
 
    private static final Logger log = LoggerFactory.getLogger(AdColonyInterstitialLoader.class);
   
    private final   Context context;

    /**
     * Guards the main-looper post, so each loader issues at most one request.
     */
    private boolean started;

    private AdColonyController.StateListener listener = new AdColonyController.StateListener() {
    };
    private final String appId;

    private final Callback<Void, Void> failureCallback;
    
    private final String zoneId;
    private final String zoneIds;
    private final boolean consentAvailable;
	private final boolean gdprApplies;
	private Activity activity;
	/**
	 * Static, so the zone-list configure call runs at most once per process, for whichever loader
	 * reaches it first.
	 */
	private static  boolean configured;
	
	private AdColonyInterstitial interstitial;

	private boolean notFilled;
	
    public AdColonyInterstitialLoader(final Context context, final String zoneId,final  String zoneIds,final String appId, boolean consentAvailable2, boolean gdprApplies, Callback<Void, Void> failureCallback){
        this.context = context;
        this.consentAvailable = consentAvailable2;
        this.gdprApplies = gdprApplies;
        this.failureCallback = failureCallback;
        this.zoneId = zoneId;
		this.appId = appId;
        // Falls back to the single zone when no zone list is given.
        this.zoneIds = zoneIds != null ? zoneIds : zoneId;
    }

    private void reset(){
    	
    }

    public void configure(final Activity activity){
    	this.activity = activity; 
        Handler mHandler = new MainThreadHandler2(Looper.getMainLooper());

		if (activity != null && !started) {
            started = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    log.info("AdColony configure " + appId + " " + zoneId);
                
                    if (!configured) {
                    	configured = true;
                    	AdColony.configure(activity, appId, new String[] { zoneIds });
                    }
                    // When consentAvailable is false all three options are true; when it is true
                    // all three are false.
                    if (gdprApplies) {
                        AdColonyAppOptions appOptions = new AdColonyAppOptions()
                                .setOption("forget_device", !consentAvailable)
                                .setOption("disable_processing", !consentAvailable)
                                .setOption("disable_storage", !consentAvailable)
                                ;
                        AdColony.configure(activity, appOptions, appId, new String[] { zoneId });
                    }

                    // Only zoneId is requested, even when zoneIds names more zones.
                    AdColony.requestInterstitial(zoneId, new AdColonyInterstitialListener() {
                    	
                        @Override
						public void onRequestFilled(AdColonyInterstitial ad2) {
                            log.info("ADCOLONY AVAILABLE " + ad2);
                        	interstitial = ad2;
                        }

                        @Override
						public void onRequestNotFilled(AdColonyZone ad2) {
                            notFilled = true;
							
						}
                    });
                }
            });
        }
    }

    public void dispose(){
        // Removes the process-wide reward listener, including one set by ColonyTracker.
        AdColony.removeRewardListener();
        reset();
    }
    
    public boolean isReady(boolean withFill){
        // A filled request gives true; a no-fill gives false, and hasFailed then returns true.
        return interstitial != null && !notFilled;
    }

	public boolean hasFailed() {
		return notFilled;
	}
	
	public AdColonyInterstitial getInterstitial() {
		return interstitial;
	}


}
