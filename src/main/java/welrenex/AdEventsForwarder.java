/*
 * Sits between the ad SDK and an app listener and forwards each lifecycle event at most once per
 * forwarder, adding bookkeeping on the way: a load or a failure ends timing of the slot's current
 * request, and a click makes the slot's loader report loaded. Load and failure exclude each other,
 * so whichever arrives first wins. Bookkeeping and listener calls sit in their own try blocks that
 * log and swallow errors, so a failing reporter does not stop the listener from being called.
 */
package welrenex;

import android.os.Looper;

import com.welrenex.android.AdEventsListener;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class AdEventsForwarder implements AdEventsListener {

    /**
     * Weak, so the forwarder does not keep the app listener alive; once the listener is collected,
     * events still set the flags but reach no one.
     */
    private final Reference<AdEventsListener> listenerRef;
    public static final Logger LOG = LoggerFactory.getLogger(AdEventsForwarder.class);
    private final AdSlot2<AdInstance> adSlot;
    private boolean loaded;
    private boolean impressed;
    private boolean failed;
    private boolean started;
    private boolean completed;
    boolean dismissed;
    boolean clicked;
    private final SafeHandler mainHandler;

    public AdEventsForwarder(AdEventsListener listener, AdSlot2<AdInstance> adSlot) {
        this.adSlot = adSlot;
        this.listenerRef = new WeakReference<AdEventsListener>(listener);
        // Bound to the main looper; adDismissed uses it to post the completion it adds for a
        // started video.
        mainHandler = new SafeHandler(Looper.getMainLooper());
    }

    @Override
    public void adLoaded() {
        AdEventsListener listener = listenerRef.get();
        // Checking failed as well as loaded turns a load that follows a failure into a no-op, so
        // failure then load gives the listener only adFailedToLoad.
        if (loaded || failed) {
            return;
        }
        LOG.info("ad loaded ad event callback");
        loaded = true;
        LOG.info("ad loaded ad event callback on post " + listener);
        try {
            // The slot may hold no instance yet, and then request timing is simply not ended.
            AdInstance instance = adSlot.get();
            if (instance != null) {
                TimingsReporterProxy.getInstance().placementRequestEnded(instance.getRequest());
            }
        } catch (Throwable e) {
            LOG.error("ERROR", e);
        }


        try {
            if (listener != null) {
                LOG.info("ad loaded ad event callback on post2");
                listener.adLoaded();
            }
        } catch (Throwable e) {
            LOG.error("ERROR", e);
        }
    }

    @Override
    public void adImpression() {
        AdEventsListener listener = listenerRef.get();
        if (impressed) {
            return;
        }
        LOG.info("ad impression ad event callback");
        impressed = true;
        try {
            if (listener != null) {
                listener.adImpression();
            }
        } catch (Throwable e) {
            LOG.error("ERROR", e);
        }
    }

    @Override
    public void adFailedToLoad() {
        AdEventsListener listener = listenerRef.get();
        // Mirrors the guard in adLoaded, so a failure after a load is ignored.
        if (failed || loaded) {
            return;
        }
        LOG.info("ad failed ad event callback");
        failed = true;

        try {
            AdInstance instance = adSlot.get();
            if (instance != null) {
                TimingsReporterProxy.getInstance().placementRequestEnded(instance.getRequest());
            }
        } catch (Throwable e) {
            LOG.error("ERROR", e);
        }

        try {
            if (listener != null) {
                listener.adFailedToLoad();
            }
        } catch (Throwable e) {
            LOG.error("ERROR", e);
        }
    }

    @Override
    public void videoStarted() {
        AdEventsListener listener = listenerRef.get();
        if (started) {
            return;
        }
        LOG.info("ad started ad event callback");
        started = true;
        try {
            if (listener != null) {
                listener.videoStarted();
            }
        } catch (Throwable e) {
            LOG.error("ERROR", e);
        }
    }

    @Override
    public void videoCompleted(boolean skipped) {
        AdEventsListener listener = listenerRef.get();
        if (completed) {
            return;
        }
        LOG.info("ad video comlete ad event callback " + skipped + " " + listener);
        completed = true;
        LOG.info("posted ad video comlete ad event callback " + skipped + " " + listener);

        try {
            if (listener != null) {
                listener.videoCompleted(skipped);
            }
        } catch (Throwable e) {
            LOG.error("ERROR", e);
        }

    }

    @Override
    public void adDismissed() {
        LOG.info("ad dismissed fired. ad event callback");
        // Logs the full current stack on every dismiss, repeats included.
        for (StackTraceElement elem : Thread.currentThread().getStackTrace()) {
            LOG.info("elem: " + elem);
        }
        AdEventsListener listener = listenerRef.get();

        // The old value is read before the flag is set, so only the first dismiss can forward. A
        // dismiss that comes before any impression still sets the flag, so that forwarder never
        // passes on adDismissed, even if an impression follows.
        boolean prevDismissed = dismissed;
        dismissed = true;
        if (impressed && !prevDismissed) {
            try {
                if (listener != null) {
                    listener.adDismissed();
                }
            } catch (Throwable e) {
                LOG.error("ERROR", e);
            }
        }
        // Example: videoStarted, then adDismissed before the video ends, gives adDismissed (if
        // impressed) and later, on the main thread, videoCompleted(true). If the real completion
        // already fired, the completed flag turns the posted call into a no-op.
        if (started && !prevDismissed) {
            // a started video that gets dismissed is reported as completed
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    videoCompleted(true);
                }
            });
        }
    }

    @Override
    public void adClicked() {

        AdEventsListener listener = listenerRef.get();
        if (clicked) {
            return;
        }
        try {
            // The loader reports before the clicked flag is set, and this block catches only
            // Exception, not Throwable.
            AdInstance adInstance = adSlot.get();
            if (adInstance != null) {
                AdLoader3 adLoader = adInstance.getLoader();
                if (adLoader != null){
                    adLoader.reportLoaded();
                }
            }
        } catch (Exception e) {
            LOG.error("ERROR", e);
        }
        clicked = true;
        try {
            if (listener != null) {
                listener.adClicked();
            }
        } catch (Throwable e) {
            LOG.error("ERROR", e);
        }

    }

}
