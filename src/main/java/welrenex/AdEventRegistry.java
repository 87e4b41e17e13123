/*
 * Holds one pending Interstitial2 and its AdEventsListener under a fixed id, so another component
 * can pick them up later. Each register cancels the previous timer and starts an 8-second one on a
 * single-thread executor, which then drops the pending interstitial. The listener stays until
 * removeListener takes it. All methods lock on the class.
 */
package welrenex;

import com.welrenex.android.AdEventsListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AdEventRegistry {
	private static final Map<Integer, Interstitial2> pendingHandlers = new HashMap<Integer, Interstitial2>();
	private static final Map<Integer, AdEventsListener> listeners = new HashMap<Integer, AdEventsListener>();
	private static final ExecutorService executor = new ExecutorWrapper(Executors.newSingleThreadExecutor());
	
	private static Future<?> timeoutTask;

	public static synchronized int register(Interstitial2 preloadOperation, AdEventsListener useListener) {
		if (timeoutTask != null) {
			// cancel(true) interrupts the sleeping timer, whose catch then ends it without
			// removing anything.
			timeoutTask.cancel(true);
		}
		
		timeoutTask = executor.submit(new Runnable() {
			
			@Override
			public void run() {
				try {
					Thread.sleep(8000);
					timeoutTask = null;
					remove(1848);
				} catch (InterruptedException e) {
					
				}
			}
		});
		
		// Every call uses the same id, so a new registration replaces the previous pair.
		pendingHandlers.put(1848, preloadOperation);
		listeners.put(1848, useListener);
		return 1848;
	}

	public static synchronized Interstitial2 remove(int id) {
		// Returns null when the id is unknown or the timer has already removed the entry.
		Interstitial2 remove = pendingHandlers.remove(id);
		if (remove != null) {
			return remove;
		} else {
			return null;
		}
	}

	/**
	 * Takes the listener registered with the ad; the timeout leaves it, so it is found by the
	 * activity that takes the ad.
	 */
	public static synchronized AdEventsListener removeListener(int id) {
		return listeners.remove(id);
	}
}
