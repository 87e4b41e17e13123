/*
 * Keeps at most one ad request for one configured ad slot and controls its life. startSession
 * builds the request lazily from the constructor's arguments and starts it with the current
 * activity. attachActivity and detachActivity pass activity changes on to that request. Showing
 * the ad hands the request the activity and drops it, so the next startSession builds a fresh one.
 * A null request makes every query return false.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import com.welrenex.android.configuration.AdSpec;

import java.util.Map;
import java.util.concurrent.ExecutorService;

public class AdSessionManager2 {

	    private final Context context;
	    private final Map<String, String> params;
	    private final AdConfig3 config;
	    private final String adKey;
	    private final String adUnitKey;
	    private final ExecutorService executor;
	    private final AdSpec adSpec;

	    /**
	     * Shows the held request in the given activity, then drops it, so canShowAd returns false
	     * and the next startSession creates a new request; with no request held it does nothing.
	     */
	    public void stopSession(Activity activity) {
	        if (session != null) {
	            session.show(activity);
	            session = null;
	        }
	    }

	    /**
	     * Returns the held request's hasFailed result as is, and false when no request is held,
	     * such as after a show or clearSession.
	     */
	    public boolean isAdAvailable() {
	        if (session != null) {
	            return session.hasFailed();
	        } else {
	            return false;
	        }
	    }

	    /**
	     * Shows the held request's ad; the same as {@link #stopSession(Activity)}.
	     */
	    public void showAd(Activity activity) {
	        stopSession(activity);
	    }

	    public MoPubAdRequest getSession() {
	        return session;
	    }

	    /**
	     * The request's events (a click comes as onLoaded). Interstitial2 listens under other names
	     * (onAdClicked, onVideoStarted, onAdDismissed, onVideoCompleted); the defaults pass each event
	     * on to them.
	     */
	    public static interface Listener {
	        default void onLoaded() { onAdClicked(); }

	        default void onShown() { onVideoStarted(); }

	        default void onClosed() { onAdDismissed(); }

	        default void onResult(boolean earned) { onVideoCompleted(earned); }

	        default void onAdClicked() {}

	        default void onVideoStarted() {}

	        default void onAdDismissed() {}

	        default void onVideoCompleted(boolean skipped) {}
	    }

	    /**
	     * Only stores its arguments; no request exists until startSession, and every request built
	     * later reuses these same values.
	     */
	    public AdSessionManager2(AdConfig3 config, Context context, String adKey, String adUnitKey, Map<String, String> params, AdSpec adSpec,
	                             ExecutorService executor) {
	        this.config = config;

	        this.context = context;

	        this.adKey = adKey;

	        this.adUnitKey = adUnitKey;

	        this.params = params;

	        this.adSpec = adSpec;

	        this.executor = executor;
	    }

	    private static final Logger log = LoggerFactory.getLogger(AdSessionManager2.class);

	    private boolean cantInit;
	    public MoPubAdRequest session;
	    private Activity activity;

	    /**
	     * Returns early while a request is held, so repeated calls start only one; the request
	     * starts with the activity last attached, which is null if none was attached or
	     * detachActivity ran since.
	     */
	    public synchronized void startSession() {
	    	log.info("currentSession = " + session);
	    	log.info("cantInit = " + cantInit);
	    	log.info("activity = " + activity);
	        if (session != null || cantInit) {
	            return;
	        }

	        session = new MoPubAdRequest(config, adSpec, context, adKey, adUnitKey, params, executor);

	        session.startRequest(activity);
	    }

	    /**
	     * Drops the request without showing it; the next startSession builds a new one.
	     */
	    public synchronized void clearSession() {
	    	
	        if (session != null) {
	        	
	            session = null;
	            
	        }
	    }

	    /**
	     * Remembers the activity for requests built later and, if a request is held, starts it
	     * again with this activity.
	     */
	    public synchronized void attachActivity(Activity activity) {
	        this.activity = activity;
	        if (session != null) {
	            session.startRequest(activity);
	        }
	    }

	    public synchronized void detachActivity() {
	        activity = null;
	        if (session != null) {
	            session.startRequest(null);
	        }
	    }

	    /**
	     * False while no request is held; otherwise the request's own isAdAvailable decides.
	     */
	    public synchronized boolean canShowAd() {
	    	log.info("MoPub", "MoPub isAdAvailable currentSession = " + session);
	        if (session != null) {
	            return session.isAdAvailable();
	        }
	        return false;
	    }
	

}
