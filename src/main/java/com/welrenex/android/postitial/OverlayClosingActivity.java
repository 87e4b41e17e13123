package com.welrenex.android.postitial;

import android.app.Activity;

import welrenex.ActivityHolder;
import welrenex.AdItem;
import welrenex.BaseAdController;
import welrenex.ConnectionBinder;
import welrenex.DisplayFlow;
import welrenex.Logger;
import welrenex.LoggerFactory;
import welrenex.Registry;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Activity that connects its items to its controllers and its display flow while it is in front,
 * and disconnects them when it goes (so the display flow reports its overlays closed). Start,
 * restart and resume connect; pause, stop and destroy disconnect; only a change of state is
 * acted on, on a single-thread executor so the changes run in order. Each controller is given the
 * items of its type, bound to this activity.
 */
public abstract class OverlayClosingActivity extends Activity {

	private static final Logger log = LoggerFactory.getLogger(OverlayClosingActivity.class);

	/**
	 * One thread, so connects and disconnects run in the order the lifecycle queued them.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	private volatile boolean active;
	private boolean connected;
	private Registry<BaseAdController<?>> controllers;
	private Registry<AdItem> connections;

	protected abstract DisplayFlow getDisplayFlow();

	protected abstract Set<BaseAdController<?>> getListeners();

	protected abstract Set<? extends AdItem> getConnections();

	private void update(final boolean open) {
		// Only changes are queued. onStart followed by onResume queues a single connect.
		if (active == open) {
			return;
		}
		// Set before queuing, so a repeated call right after is dropped even before the task runs.
		active = open;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (open) {
					connect();
				} else {
					disconnect();
				}
			}
		});
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void connect() {
		// Built on the first connect and reused afterwards, so items are bound only once per
		// activity.
		if (controllers == null) {
			controllers = new Registry<BaseAdController<?>>(getListeners());
			DisplayFlow flow = getDisplayFlow();
			if (flow != null) {
				controllers.add(flow);
			}
		}
		if (connections == null) {
			connections = new Registry<AdItem>();
			Set<? extends AdItem> items = getConnections();
			if (items != null) {
				// One binding per item and type asked for, however many controllers ask for it.
				Set<Class<? extends AdItem>> types = new HashSet<Class<? extends AdItem>>();
				for (BaseAdController<?> controller : controllers) {
					types.add(controller.type);
				}
				for (Class<? extends AdItem> type : types) {
					for (AdItem item : items) {
						if (type.isInstance(item)) {
							connections.add(new ConnectionBinder<AdItem>(new ActivityHolder(this), item, type)
									.bind());
						}
					}
				}
			}
		}
		log.debug("connect " + connections);
		for (BaseAdController controller : controllers) {
			for (AdItem item : connections) {
				if (controller.type.isInstance(item)) {
					// connected is never cleared here, so onFirstConnect runs only during the
					// first connect.
					if (!connected) {
						controller.onFirstConnect(item);
					}
					controller.onConnect(item);
				}
			}
		}
		connected = true;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void disconnect() {
		log.debug("disconnect " + connections);
		// A disconnect before any connect finds nothing to report.
		if (controllers == null || connections == null) {
			return;
		}
		for (BaseAdController controller : controllers) {
			for (AdItem item : connections) {
				if (controller.type.isInstance(item)) {
					controller.onDisconnect(item);
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		update(true);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		update(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		update(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		update(false);
	}

	@Override
	protected void onStop() {
		super.onStop();
		update(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		update(false);
		// The final disconnect is already queued and still runs, because shutdown refuses only new
		// tasks.
		executor.shutdown();
	}
}
