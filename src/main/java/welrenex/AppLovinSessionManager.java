/*
 * Owns at most one AppLovinAdWrapper at a time, creating it and starting its load on demand and
 * dropping it on release; every method is synchronized on the manager. It also declares the
 * callback set that wrappers use to forward playback, click and hide events.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import com.welrenex.android.configuration.AdSpec;

import java.util.Map;

public class AppLovinSessionManager {
	
	private final static Logger log = LoggerFactory.getLogger(AppLovinSessionManager.class);
	
	private final Context context;
	private final String appKey;
	private final String zoneId;
	public AppLovinAdWrapper session;
	private Activity activity;
	private boolean initFailed;
	private final Map<String, String> params;
	private final AdSpec adSpec;
	private final AdConfig3 config;
	private boolean directShow;

	public AppLovinSessionManager(AdConfig3 config, Context context, String appKey, String zoneId, Map<String, String> params, AdSpec adSpec, boolean directShow) {
		this.directShow = directShow;
		this.config = config;
		this.context = context;
		this.appKey = appKey;
		this.zoneId = zoneId;
		this.params = params;
		this.adSpec = adSpec;
	}
	
	public interface VideoListener {
		/**
		 * adSkipped is true when the video was not fully watched.
		 */
		public void onPlaybackEnded(boolean adSkipped);
		public void onPlaybackBegan();
		public void onAdHidden();
		public void onAdClicked();
	}
	
	public synchronized void createSession() {
		log.debug("currentSession = " + session);
		log.debug("cantInit = " + initFailed);
		log.debug("activity = " + activity);
		// A new wrapper, and with it a new request, is made only when none is held.
		if(session == null && initFailed == false) {
			session = new AppLovinAdWrapper(config, adSpec, context, appKey, zoneId, params, directShow);
			session.loadAd(activity);
		}
	}
	
	public synchronized void releaseSession() {
		if(session != null) {
			// Dropping the reference lets the next createSession build a fresh wrapper that issues
			// a new request.
			session = null;
		}
	}

	public synchronized void setActivity(Activity activity) {
		this.activity = activity;
		if(session != null) {
			// The wrapper's loadAd returns at once after its first call, so this does not start
			// another request.
			session.loadAd(activity);
		}
	}

	public synchronized void clearActivity() {
		this.activity = null;
		if(session != null) {
			session.loadAd((Activity)null);
		}
	}
}
