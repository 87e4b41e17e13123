/*
 * Owns at most one AdMobAdLoader2 at a time and drives it from the app's lifecycle. load() creates
 * the loader, and starts it only if resume() has already supplied an activity; resume() and
 * pause() then pass the current activity, or null, on to it. showAd() shows the ad and drops the
 * loader, so the next load() builds a fresh one. dispose() also destroys the loader, while clear()
 * only drops it.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public class AdLoadController {
    private static final Logger LOG = LoggerFactory.getLogger(AdLoadController.class);

    private final Context context;
    private final String unitId;
    private final boolean testMode;
    private final Map<String, String> params;
    /**
     * Set by resume() and cleared by pause(); while it is null, load() creates the loader without
     * starting it.
     */
    private Activity activity;
    private boolean destroyed;

    public void showAd(Activity myActivity) {
        if (loader != null) {
            loader.show(myActivity);
            loader = null;
        }

    }

    /**
     * Null before load() and after showAd(), dispose() or clear(); while it is null, every query
     * answers false and every forward does nothing.
     */
    public AdMobAdLoader2 loader;

    public boolean hasFailedToLoad() {
        if (loader != null) {
            return loader.hasFailedToLoad();
        }
        return false;
    }

    public AdLoadController(Context context, String unitId, boolean testMode, Map<String, String> params) {
        this.context = context;
        this.unitId = unitId;
        this.testMode = testMode;
        this.params = params;
    }

    public synchronized void load() {
        if (loader == null && !destroyed) {
            loader = new AdMobAdLoader2(context, unitId, testMode, params);
            if (activity != null) {
                loader.loadAd(activity);
            }
        }
    }

    public synchronized void dispose() {
        if (loader != null) {
            loader.destroy();
            loader = null;
        }
    }

    public synchronized void clear() {
        if (loader != null) {
            loader = null;
        }
    }

    public synchronized void resume(Activity activity) {
        this.activity = activity;
        if (loader != null) {
            loader.loadAd(activity);
        }
    }

    /**
     * Passing null makes the loader pause a rewarded ad it has already created.
     */
    public synchronized void pause() {
        activity = null;
        if (loader != null) {
            loader.loadAd(null);
        }
    }

    public synchronized void setListener(AdEventListener listener) {
        if (loader != null) {
            loader.setListener(listener);
        }
    }

    public synchronized boolean isAdAvailable() {
        if (loader != null) {
            return loader.isLoaded();
        }
        return false;

    }

    /**
     * The loader's events. Interstitial2 listens under other names (onVideoCompleted,
     * onVideoStarted, onAdDismissed()); the defaults pass each event on to them.
     */
    public interface AdEventListener {
        /**
         * A rewarded close passes true and a reward passes false, and that value reaches
         * onVideoCompleted as its skipped flag.
         */
        default void onAdDismissed(boolean isClicked) { onVideoCompleted(isClicked); }

        default void onAdOpened() { onVideoStarted(); }

        default void onAdFinished() { onAdDismissed(); }

        /**
         * The only abstract method, so every listener must supply it.
         */
        void onAdClicked();

        default void onVideoCompleted(boolean skipped) {}

        default void onVideoStarted() {}

        default void onAdDismissed() {}
    }
}
