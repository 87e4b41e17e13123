/*
 * Keeps at most one InMobiInterstitialLoader for a placement, creates it on demand and passes each
 * activity change on to it. Every method except showAd is synchronized on the holder. The holder
 * gives its loader away on show, so one holder shows one ad.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

public class InterstitialHolder{
	
	private static final Logger LOG = LoggerFactory.getLogger(InterstitialHolder.class);
	private final Context context;
	private final String placementId;
	private final String accountId;
    private Activity activity;
    private InMobiInterstitialLoader interstitial;
    
    private boolean closed;
    
    
    public InterstitialHolder(Context context, String accountId, String placementId) {
        this.context = context;
        this.accountId = accountId;
        this.placementId = placementId;
    }
    
    public void showAd(Activity activity) {
        if (interstitial != null) {
            interstitial.show(activity);
            // Dropping the loader after show means later readiness checks return false and a
            // second show does nothing.
            interstitial = null;
        }
    }

    public synchronized boolean isInterstitialReady() {
        if (interstitial != null) {
            // Reports the loader's failure flag; the polling in OtherAdSource.createAd ends when
            // this returns true.
            return interstitial.hasFailed();
        }
        return false;
    }
    
    public synchronized InMobiInterstitialLoader getInterstitial() {
        return interstitial;
    }
    public synchronized void createInterstitial() {
        if (interstitial == null && !closed) {
            interstitial = new InMobiInterstitialLoader(context,accountId, placementId);
            // With no activity yet, loading waits until setActivity is called.
            if (activity != null) {
                interstitial.load(activity);
            }
        }
    }
    public synchronized void destroyInterstitial() {
        if (interstitial != null) {
            interstitial.cleanup();
            interstitial = null;
        }
    }

	public synchronized void setActivity(Activity activity) {
		this.activity= activity;
		if (interstitial != null) {
			// Repeated calls are harmless, because the loader builds its ad only on the first
			// non-null activity.
			interstitial.load(activity);
		}		
	}

	public synchronized void clearActivity() {
		this.activity =null;
		if(interstitial != null){
			interstitial.load(null);
		}
	}

	public synchronized boolean isInterstitialLoaded() {
		if(interstitial != null){
			return interstitial.isReady();
		}
		return false;
	}

    public interface InterstitialListener {

        public void onRewarded(boolean skipped);

        public void onDisplayed();

        public void onDismissed();

        public void onClicked();
    }
}
