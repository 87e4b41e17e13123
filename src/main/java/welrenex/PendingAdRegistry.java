/*
 * Parks interstitial handlers and their listeners in static maps under increasing integer ids so
 * they can be claimed later by id. Each registration also queues the handler's removal after a
 * delay. Listeners are removed only by removeListener.
 */
package welrenex;

import com.welrenex.android.AdEventsListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PendingAdRegistry {

    private final static Map<Integer, InterstitialAdHandler> pendingAds = new HashMap<>();
    private final static Map<Integer, AdEventsListener> pendingListeners = new HashMap<>();
    private static volatile int requestCounter;

    /**
     * One thread runs the timers in turn, so registrations made at the same moment expire one
     * after another: three lose their handlers after about 10, 20 and 30 seconds.
     */
    private final static ExecutorService timeoutExecutor = Executors.newSingleThreadExecutor();

    public static synchronized int register(final InterstitialAdHandler ad, final AdEventsListener listener) {
        // Ids start at 1. The returned counter equals id because the counter changes only inside
        // this synchronized method.
        final int id = ++requestCounter;
        timeoutExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10000);
                    removeAd(id);
                } catch (InterruptedException e) {
                    // do nothing
                }
            }
        });
        pendingAds.put(id, ad);
        pendingListeners.put(id, listener);
        return requestCounter;
    }

    /**
     * Gives out each handler at most once; a later call, or a call after the timer ran, gets null.
     */
    public static synchronized InterstitialAdHandler removeAd(int id) {
        InterstitialAdHandler ad = pendingAds.remove(id);
        if (ad != null) {
            return ad;
        } else {
            return null;
        }
    }

    public static synchronized AdEventsListener removeListener(int id) {
        AdEventsListener listener = pendingListeners.remove(id);
        if (listener != null) {
            return listener;
        } else {
            return null;
        }
    }
}
