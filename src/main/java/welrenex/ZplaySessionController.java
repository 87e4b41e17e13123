/*
 * Holds at most one ZplaySession and passes it the host activity, so ZplayAdapter can create a
 * session, start its preload and poll until it loads or fails. Every method except getSession is
 * synchronized on the controller. The activity is remembered, so a session created after
 * setActivity preloads at once.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import com.welrenex.android.configuration.AdSpec;

import java.util.Map;
import java.util.concurrent.ExecutorService;

public class ZplaySessionController {

    private static final Logger log = LoggerFactory.getLogger(ZplaySessionController.class);

    private final Context context;
    private final String appKey;
    private final String placementId;
    private final AdSpec adSpec;
    private final Map<String, String> params;

    private boolean initFailed;

    private Activity activity;

    /**
     * Hands the show to the session and then drops it, so isAdLoaded and hasLoadFailed report
     * false afterwards. This method is synchronized, like the rest.
     */
    public synchronized void showAd(Activity activity) {
        if (session != null) {
            session.showAd(activity);
           session = null;
        }
    }

    /**
     * Returns true when the load failed.
     */
    public synchronized boolean hasLoadFailed() {
        // With no session, which includes after showAd, this reports false.
        if (session != null) {
            return session.hasLoadFailed();
        }
        return false;
    }

    public ZplaySession getSession() {
        return session;
    }

    /**
     * Public, and read without the lock through getSession; null after showAd or destroySession.
     */
    public ZplaySession session;
    private final AdConfig3 deviceInfo;
    private final ExecutorService executor;

    public ZplaySessionController(AdConfig3 deviceInfo, Context context, String appKey, String placementId, Map<String, String> params, AdSpec adSpec, ExecutorService executor) {
        this.deviceInfo = deviceInfo;
        this.context = context;
        this.appKey = appKey;
        this.placementId = placementId;
        this.params = params;
        this.adSpec = adSpec;
        this.executor = executor;
    }

    /**
     * Does nothing while a session exists. With no activity, preload(null) is skipped and the
     * session waits for setActivity.
     */
    public synchronized void createSession() {
        log.info("currentSession = " + session);
        log.info("cantInit = " + initFailed);
        log.info("activity = " + activity);

        if (session == null && !initFailed) {
            session = new ZplaySession(deviceInfo, adSpec, context, appKey, placementId, params, executor);
            session.preload(activity);
        }
    }

    /**
     * Does nothing when there is no session.
     */
    public synchronized void destroySession() {
        if (session != null) {
            session.close();
            session = null;
        }
    }

    /**
     * A session preloads only once, so repeat calls only update the remembered activity.
     */
    public synchronized void setActivity(Activity activity) {
        this.activity = activity;
        if (session != null) {
            session.preload(activity);
        }
    }

    /**
     * preload(null) does nothing, so clearing affects only sessions created later.
     */
    public synchronized void clearActivity() {
        this.activity = null;
        if (session != null) {
            session.preload(null);
        }
    }

    /**
     * Returns false with no session, including after showAd has dropped it.
     */
    public synchronized boolean isAdLoaded() {
        if (session != null) {
            return session.isAdLoaded();
        }
        return false;
    }

    public interface ZplayListener {
        void onAdStarted();

        void onAdEnded(boolean isCanceled);

        void onAdClosed();

        void onAdClicked();
    }
}
