/*
 * Wraps one AdColony interstitial loader together with the zone, app and GDPR settings needed to
 * rebuild it. load creates a loader only when none exists, and destroy disposes it so that a later
 * load starts fresh; the loader's failure callback also calls destroy. The last activity passed to
 * setActivity is kept, so a loader built afterwards is configured with it at once. Readiness,
 * failure and the interstitial are read through the current loader, and each reads as not ready,
 * not failed or null while there is none.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import com.adcolony.sdk.AdColonyInterstitial;

/**
 * Manages an AdColony interstitial loader and the activity it is bound to.
 *
 *
 */
public class AdColonyController {

    public interface StateListener {

    }

    private final static Logger log = LoggerFactory.getLogger(AdColonyController.class);

   
    private final String zoneId;
    private final String appId;
	private final String zoneIds;
	private final boolean gdprApplies;
	private final boolean consentAvailable;
	private final Context context;
	/**
	 * Null until load, and null again after destroy.
	 */
	private AdColonyInterstitialLoader loader;
	/**
	 * Kept so that load can configure a newly built loader with it.
	 */
	private Activity activity;
    
    public synchronized AdColonyInterstitial getInterstitial() {
    	if (loader != null) {
    		return loader.getInterstitial();
    	}
    	return null;
    }
    
    public AdColonyController(Context context, String zoneId2, String zoneIds2, String appId2, boolean gdprApplies2, boolean consentAvailable2) {
    	this.gdprApplies = gdprApplies2;
    	this.consentAvailable = consentAvailable2;
    	this.context = context;
    	this.zoneId = zoneId2;
    	this.zoneIds = zoneIds2;
    	this.appId = appId2;
	}
    
    public synchronized void load() {
    	if (loader == null) {
    		// The loader takes consentAvailable before gdprApplies, the reverse of this
    		// constructor's order.
    		loader = new AdColonyInterstitialLoader(context, zoneId, zoneIds, appId, consentAvailable, gdprApplies, new Callback<Void, Void>(){
				@Override
				public Void call(Void input) {
					log.info("INIT FAILED DISABLING");
					destroy();
					return null;
				}});
    		
    		// Without this step, a loader built after setActivity would wait for the next
    		// setActivity call before starting its request.
    		if (activity != null) {
    			loader.configure(activity);
    		}
    	}
    }
    
    public synchronized void destroy() {
    	
    	if (loader != null) {
    		loader.dispose();
    		loader = null;
    	}
    	
    }

    public synchronized void setActivity(Activity a) {
    	
    	activity = a;
    	if (loader != null) {
    		loader.configure(a);
    	}
    	
    }

    public synchronized void clearActivity() {
    	activity = null;
    	if (loader != null) {
    		loader.configure(null);
    	}
	}

    public synchronized boolean isReady(boolean withFill) {
       if (loader != null) {
    	   return loader.isReady(withFill);
       }
       return false;
    }

	public boolean hasFailed() {
		
		if (loader!=null) {
			return loader.hasFailed();
		}
		return false;
	}
    

}
