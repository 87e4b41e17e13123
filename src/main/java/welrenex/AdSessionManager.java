/*
 * Wraps at most one FlurryAdSession at a time and forwards activity changes, show requests and
 * readiness checks to it. startSession creates and starts a session only when none exists and
 * initFailed is false. showSession and clearSession drop the reference so that the next
 * startSession builds a fresh session, while releaseSession also releases the interstitial first.
 * The stored activity goes to a new session's start, and setActivity or clearActivity pass later
 * changes on to an existing session.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import com.welrenex.android.configuration.AdSpec;

import java.util.Map;
import java.util.concurrent.ExecutorService;

public class AdSessionManager {

	private static final Logger LOG = LoggerFactory
			.getLogger(AdSessionManager.class);


	public FlurryAdSession session;


	private final Map<String, String> params;
	private final String appKey;

	private final AdConfig3 env;
	/**
	 * Read only by startSession, where true blocks creating a new session.
	 */
	private boolean initFailed;
	private final Context context;
	private final AdSpec adSpec;
	private final String placementId;
	private final ExecutorService executor;
	/**
	 * Null until setActivity is called; startSession passes it to each new session's start.
	 */
	private Activity activity;

	public interface SessionListener{
		void onResult(boolean videoCompleted);
		void onDisplayed();
		void onClosed();
		void onClicked();
	}

	/**
	 * Displays the session, then forgets it, so the next startSession builds a new one.
	 */
	public void showSession(Activity activity){
		if (session != null) {
			session.show(activity);
			session = null;
		}
	}

	/**
	 * Returns the current session's error flag rather than its fetched state; false when there is
	 * no session.
	 */
	public boolean isAdReady() {
		if (session != null) {
			return session.hasError();
		}


		return false;
	}

	public FlurryAdSession getSession() {
		return session;
	}


	public AdSessionManager(AdConfig3 env,Context context,  String appKey,
			String placementId, Map<String, String> params, AdSpec adSpec, ExecutorService ex) {
		this.env = env;
		this.context = context;
		this.appKey = appKey;
		this.placementId = placementId;
		this.params = params;
		this.adSpec = adSpec;
		this.executor = ex;

	}

	public synchronized void startSession(){
		LOG.debug("currentSession = " + session);
		LOG.debug("cantInit = " + initFailed);
		LOG.debug("activity = " + activity);

		if(session == null && !initFailed){
			session = new FlurryAdSession(env, adSpec, context, appKey, placementId, this.params, executor);

			// start ignores a null activity, so a session created before setActivity stays idle
			// until setActivity passes one.
			session.start(activity);
		}
	}

	public synchronized void releaseSession(){
		if(session != null){

			session.release();
			session = null;
		}
	}

	public synchronized void clearSession(){
		if(session != null){
			session = null;
		}
	}

	public synchronized void setActivity(Activity activity){
		this.activity = activity;
		if(session != null){
			session.start(activity);
		}
	}

	public synchronized void clearActivity(){
		activity = null;
		if(session != null){
			// start returns at once on null, so this leaves an existing session unchanged.
			session.start(null);
		}
	}

	public synchronized boolean isReady(){
		if(session != null){
			return session.isReady();
		}

		return false;
	}


}
