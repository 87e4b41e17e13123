/*
 * Holds at most one HyprMxOfferSession and relays activity changes and readiness checks to it.
 * startSession creates a session when none exists and requests offers at once if an activity is
 * already stored; otherwise a later setActivity triggers the request. showSession and
 * releaseSession discard the reference, so a following startSession starts fresh.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public class HyprMxSessionManager {

	private static final Logger LOG = LoggerFactory
			.getLogger(HyprMxSessionManager.class);


	public HyprMxOfferSession session;


	private final Map<String, String> params;
	private final String distributorId;
	private final String propertyId;
	private final String userId;

	private boolean initFailed;
	private final Context context;
	private Activity activity;

	public interface HyprMxSessionListener{
		void onResult(boolean videoCompleted);
		void onClosed();
	}

	public void showSession(Activity activity){
		if (session != null) {
			session.show(activity);
			session = null;
		}
	}

	/**
	 * Returns the session's failure flag, not its loaded state; false when no session exists.
	 */
	public boolean isAdReady() {
		if (session != null) {
			return session.hasFailed();
		}


		return false;
	}

	public HyprMxOfferSession getSession() {
		return session;
	}


	public HyprMxSessionManager(Context context,  String distributorId, String propertyId,
			 String userId, Map<String, String> params) {
		this.context = context;
		this.distributorId = distributorId;
		this.propertyId = propertyId;
		this.userId = userId;

		this.params = params;
	}

	public synchronized void startSession(){
		if(session == null && !initFailed){
			session = new HyprMxOfferSession(context, distributorId, propertyId, userId, this.params);
			if(activity != null){
				session.request(activity);
			}
		}
	}

	public synchronized void releaseSession(){
		if(session != null){
			session = null;
		}
	}

	public synchronized void setActivity(Activity activity){
		this.activity = activity;
		if(session != null){
			session.request(activity);
		}
	}

	public synchronized void clearActivity(){
		activity = null;
		if(session != null){
			// request returns at once for a null activity, so this leaves the session as it was.
			session.request(null);
		}
	}

	/**
	 * True only once the session's offers have loaded; false with no session.
	 */
	public synchronized boolean isReady(){
		if(session != null){
			return session.isLoaded();
		}

		return false;
	}


}
