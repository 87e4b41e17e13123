/*
 * Owns at most one VungleSession at a time and feeds it the host activity, so the adapter can
 * create a session, push an activity and poll for load or failure. Every method except hasFailed
 * and getSession is synchronized on the controller. The activity is remembered, so a session
 * created after setActivity starts loading immediately.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public class VungleSessionController {

    private static final Logger log = LoggerFactory.getLogger(VungleSessionController.class);

    private final boolean gdprApplies;
    private final boolean gdprConsent;
    private final Context context;
    private final String appId;
    private final String placementId;
    private final Map<String, String> params;
    private final boolean autoReload;

    private boolean initFailed;

    private Activity activity;

    /**
     * Public, and read without the lock by hasFailed and getSession.
     */
    public VungleSession session;

    /**
     * Returns true only when the session failed.
     */
    public boolean hasFailed() {
        // With no session, this reports false, so a poller sees neither failure nor a loaded ad.
        if (session != null) {
            return session.hasFailed();
        }
        return false;
    }

    public VungleSession getSession() {
        return session;
    }

    public VungleSessionController(Context context, String appId, String placementId, boolean autoReload, Map<String, String> params, boolean gdprApplies, boolean gdprConsent) {
        this.gdprApplies = gdprApplies;
        this.gdprConsent = gdprConsent;
        this.context = context;
        this.appId = appId;
        this.autoReload = autoReload;
        this.params = params;
        this.placementId = placementId;
    }

    /**
     * Does nothing while a session exists, so call destroySession first to replace it. With no
     * activity yet, the session is created idle and loading waits for setActivity.
     */
    public synchronized void createSession() {
        if (session == null && !initFailed) {
            session = new VungleSession(context, appId, placementId, autoReload, params, gdprApplies, gdprConsent);
            if (activity != null) {
                session.loadAd(activity);
            }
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

    public synchronized void setActivity(Activity activity) {
        this.activity = activity;
        if (session != null) {
            session.loadAd(activity);
        }
    }

    /**
     * loadAd(null) never starts a load, so clearing only keeps a later session from loading at
     * creation.
     */
    public synchronized void clearActivity() {
        this.activity = null;
        if (session != null) {
            session.loadAd(null);
        }
    }

    /**
     * Delegates to isAdReady, which returns false once the session has failed.
     */
    public synchronized boolean isAdLoaded() {
        if (session != null) {
            return session.isAdReady();
        }
        return false;
    }

    public interface SessionListener {
        void onAdStarted();

        void onAdEnded(boolean isCanceled);

        void onAdClosed();

        void onAdRewarded();
    }
}
