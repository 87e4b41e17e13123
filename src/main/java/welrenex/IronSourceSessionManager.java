/*
 * Keeps at most one IronSourceSession for the loader, always built from the settings given at
 * construction. The loader calls setActivity, then endSession and startSession, so each ad request
 * drops the previous session and creates a new one. That new session immediately requests an ad
 * with the stored activity. The session and activity fields are changed only inside the
 * synchronized methods.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import com.welrenex.android.configuration.AdSpec;

import java.util.Map;
import java.util.concurrent.ExecutorService;

public class IronSourceSessionManager {

    private static final Logger log = LoggerFactory.getLogger(IronSourceSessionManager.class);
    private final AdConfig3 deviceInfo;
    private final Context context;
    private final Map<String, String> params;
    private final AdSpec spec;
    private final String appKey;
    public IronSourceSession session;
    private boolean cantInit;
    private Activity activity;
    private final ExecutorService executor;

    private final String instanceId;

    public IronSourceSession getSession() {
        return session;
    }

    public IronSourceSessionManager(AdConfig3 deviceInfo, Context content, String appKey, String instanceId, Map<String, String> params, AdSpec spec, ExecutorService executor) {
        this.deviceInfo = deviceInfo;
        this.context = content;
        this.appKey = appKey;
        this.instanceId = instanceId;
        this.params = params;
        this.spec = spec;
        this.executor = executor;
    }

    public synchronized void startSession() {
        log.info("currentSession = " + session);
        log.info("cantInit = " + cantInit);
        log.info("activity = " + activity);
        // Does nothing while a session exists or cantInit is set, so the loader calls endSession
        // first to force a fresh session.
        if (session != null || cantInit) {
            return;
        }
        session = new IronSourceSession(deviceInfo, spec, context, appKey, instanceId, params, executor);
        session.requestAd(activity);
    }

    public synchronized void endSession() {
        if (session != null) {
            session = null;
        }
    }

    /**
     * An existing session is also handed the new activity, but requestAd ignores it if that
     * session has already requested.
     */
    public synchronized void setActivity(Activity activity) {
        this.activity = activity;
        if (session != null) {
            session.requestAd(activity);
        }
    }

    public interface SessionCallback {
        void onCompleted(boolean shouldReward);

        void onShown();

        void onDismissed();

        void onClicked();
    }
}
