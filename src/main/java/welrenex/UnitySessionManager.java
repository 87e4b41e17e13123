/*
 * Owns at most one UnitySession and the activity it should start with. startSession creates a
 * session only if none exists and starts it with the stored activity. attachActivity and
 * clearActivity update that activity and forward it to the current session. detachActivity shows
 * the session and then drops it. Most methods are synchronized on the manager; detachActivity,
 * getSession and isReady are not, and the public session field can be changed from outside.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import com.welrenex.android.configuration.AdSpec;

import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * manages the unity sessions
 */
public class UnitySessionManager {

	private final String placementId;
	private final Map<String, String> params;
	private final String gameId;
	private final Context context;
	private final AdSpec spec;
	private final ExecutorService executor;
	private final AdConfig3 config;
    
    public interface SessionListener {
        public void onFinish(boolean skipped);
        public void onStart();
        public void onDismiss();
    }

    /**
     * The session is shown and then set to null, so afterwards isAdAvailable is false and the next
     * startSession builds a new session.
     */
    public void detachActivity(Activity activity) {
    	if (session != null) {
    		session.show(activity);
    		session = null;
    	}
    }
    
    /**
     * Returns the session's failure flag, or false with no session. createAd uses this to give up
     * on a failed load.
     */
    public boolean isReady() {
    	if (session != null) {
    		return session.hasFailed();
    	}
    	
    	return false;
    }
    
    private boolean cantInit;
    public UnitySession session;
    private static final Logger LOG = LoggerFactory
            .getLogger(UnitySessionManager.class);
 


	
    public UnitySessionManager(AdConfig3 config, Context context, String gameId, String placementId,
			Map<String, String> params, AdSpec spec, ExecutorService executor) {
    	this.placementId = placementId;
    	this.config = config;
        this.context = context;
        this.gameId = gameId;
        this.params = params;
        this.spec = spec;
        this.executor = executor;
        
    }
    
    
      
    public UnitySession getSession() {
		return session;
	}

	private Activity activity;

	/**
	 * A null stored activity makes session.start return without starting, and the session starts
	 * once attachActivity supplies an activity.
	 */
	public synchronized void startSession() {
        LOG.debug("currentSession = " + session);
        LOG.debug("cantInit = " + cantInit);
        LOG.debug("activity = " + activity);

        if (session == null) {
            if (!cantInit) {
                session = new UnitySession(config, spec, context, gameId, placementId, params, executor);
                session.start(activity);
            }
        }
    }

    /**
     * Only drops the reference; a start already posted by the old session still runs.
     */
    public synchronized void endSession() {
        if (session != null) {
        	session = null;
        }
    }

    /**
     * The activity is kept for later sessions and passed to the current one. UnitySession.start
     * ignores it if that session has already started.
     */
    public synchronized void attachActivity(Activity activity) {
        this.activity = activity;
        if (session != null) {
        	session.start(activity);
        }
    }

    /**
     * Passing null to start does nothing, because UnitySession.start returns at once for a null
     * activity. The effect is only that the stored activity is cleared.
     */
    public synchronized void clearActivity() {
        activity = null;
        if (session != null) {
            session.start((Activity) null);
        }
    }

    /**
     * Asks the SDK whether the session's placement is ready, and gives false with no session.
     */
    public synchronized boolean isAdAvailable() {
        if (session != null) {
            return session.isReady();
        }

        return false;
    }

   

}
