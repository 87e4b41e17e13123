/*
 * Holds at most one inner interstitial session, plus the activity it should load in. startSession
 * creates the inner session and loads it at once only if an activity is already attached;
 * otherwise attachActivity starts the load. showAd and endSession both drop the inner session, and
 * after either, isReady and hasFailed return false until startSession makes a new one.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

public class OguryAdSession {

    private final Context context;
    private final String adKey;
    private final String adUnitId;

    private final boolean optin;

    private OguryInterstitialSession session;

    /**
     * Does nothing if no inner session is held; after showing, the reference is dropped, so the
     * same ad is not shown twice through this object.
     */
    public void showAd(final Activity activity) {
        if (session != null) {
            session.show(activity);
            session = null;
        }
    }

    public synchronized boolean hasFailed() {
        if (session != null) {
            return session.hasFailed();
        } else {
            return false;
        }
    }

    public interface Callback {
        void onClosed();

        void onResult(boolean skipped);

        void onShown();
    }

    private Activity activity;

    private static final Logger log = LoggerFactory.getLogger(OguryAdSession.class);

    /**
     * startSession passes adKey as the inner session's adUnitId and adUnitId as its adConfigKey,
     * the value used to build the SDK's AdConfig; optin picks opt-in video over interstitial.
     */
    public OguryAdSession(final Context context, final String adKey, final String adUnitId, boolean optin) {
        this.optin = optin;
        this.context = context;
        this.adKey = adKey;
        this.adUnitId = adUnitId;

    }

    public synchronized OguryInterstitialSession getSession() {
        return session;
    }

    public synchronized void startSession() {
        if (session == null) {
            session = new OguryInterstitialSession(context, adKey, adUnitId, optin);
            if (activity != null) {
                session.load(activity);
            }
        }
    }

    public synchronized void endSession() {
        if (session != null) {
            session.onPause();
            session = null;
        }
    }


    /**
     * Calls load on every attach; the inner load does nothing once its SDK object exists, so later
     * attaches only update the stored activity.
     */
    public synchronized void attachActivity(final Activity activity) {
        this.activity = activity;
        if (session != null) {

            session.load(activity);
        }
    }

    /**
     * load(null) does nothing in the inner session, so this only clears the stored activity.
     */
    public synchronized void detachActivity() {
        this.activity = null;
        if (session != null) {
            session.load(null);
        }
    }


    public synchronized boolean isReady() {
        if (session != null) {
            return session.isReady();
        }
        return false;
    }


}
