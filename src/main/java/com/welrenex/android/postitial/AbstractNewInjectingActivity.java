/*
 * Base activity that ties Android lifecycle callbacks to connecting and disconnecting a set of ad
 * controllers with a set of ad items. Start, restart and resume request the connected state, while
 * pause, stop and destroy request the disconnected one. Only a real change of state queues connect
 * or disconnect on a single-thread executor, so these run one at a time, in order, off the main
 * thread. On first use, connect builds the listener registry and a registry of bound items, then
 * tells every listener about every item; disconnect sends each pair onDisconnect. Subclasses
 * supply initialize, getListeners and getConnections.
 */
package com.welrenex.android.postitial;

import android.app.Activity;
import android.os.Bundle;

import welrenex.ActivityHolder;
import welrenex.AdItem;
import welrenex.BaseAdController;
import welrenex.Callback2;
import welrenex.ConnectionBinder;
import welrenex.DefaultScheduler;
import welrenex.Logger;
import welrenex.LoggerFactory;
import welrenex.Registry;
import welrenex.Scheduler;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AbstractNewInjectingActivity extends Activity {
    private static final Logger log = LoggerFactory.getLogger(AbstractNewInjectingActivity.class);
    private final Scheduler scheduler;
    /**
     * With a single worker, queued connect and disconnect tasks never overlap and run in the order
     * they were submitted.
     */
    protected final Executor executor;

    protected AbstractNewInjectingActivity() {
        scheduler = new DefaultScheduler();
        executor = Executors.newSingleThreadExecutor();
    }

    protected abstract Set<BaseAdController<?>> getListeners();

    protected abstract Set<AdItem> getConnections();

    /**
     * Set by onCreate or by the first connect, whichever comes first, so initialize runs through
     * only one of these paths.
     */
    private boolean created;
    /**
     * The last requested state, kept on the main thread; a repeated request with the same value
     * queues nothing.
     */
    private boolean active;
    /**
     * Set after the first connect completes, so onFirstConnect is sent during the first connect
     * only.
     */
    private boolean connected;

    protected abstract void initialize();

    /**
     * Example: onStart(true) sets active and queues connect, the following onResume(true) is
     * ignored, onPause(false) clears active and queues disconnect, and the onStop(false) after it
     * is ignored.
     */
    private void updateConnection(final boolean open) {
        // only react when the active state actually changes
        boolean exec = false;
        if (open) {
            if (!active) {
                active = true;
                exec = true;
            }
        } else if (active) {
            active = false;
            exec = true;
        }

        if (exec) {
            final Callback2<Void, Void> changer = new Callback2<Void, Void>() {
                @Override
                public Void apply(final Void value) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Acts on the change it was queued for, so quick changes run in
                            // order.
                            if (open) {
                                connect();
                            } else {
                                disconnect();
                            }
                        }
                    });
                    return null;
                }
            };
            // The callback is applied at once; all it does is submit the task to the executor.
            changer.apply(null);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        created = true;
        initialize();
    }

    /**
     * Both registries are built on the executor thread in the first connect and reused by every
     * later connect and disconnect.
     */
    private Registry<BaseAdController<?>> listeners;
    private Registry<AdItem> connections;

    private void connect() {
        log.debug("connect" + connections);
        if (!created) {
            created = true;
            initialize();
        }
        // getListeners is called only on the first connect.
        if (listeners == null) {
            listeners = new Registry<BaseAdController<?>>(getListeners());
        }

        // Items are bound once; a reconnect reuses the same bound items instead of binding them
        // again.
        if (connections == null) {
            connections = new Registry<AdItem>();
            final Set<Class<? extends AdItem>> clear = new HashSet<Class<? extends AdItem>>();

            // Collecting the types into a set means a type shared by several listeners is still
            // bound only once.
            for (final BaseAdController<?> listen : listeners) {
                clear.add(listen.type);
            }

            // bind every provided connection to each type a listener asks for
            for (final Class<? extends AdItem> clas : clear) {
                for (final AdItem disp : getConnections()) {
                    // An item that matches several requested types is bound once for each of them.
                    if (clas.isInstance(disp)) {
                        final AdItem binded = new ConnectionBinder<AdItem>(new ActivityHolder(this), disp, clas).bind();

                        connections.add(binded);
                    }
                }
            }
        }

        // Every listener receives every bound item, not only items of its own type.
        for (final BaseAdController listener : listeners) {
            for (final AdItem binded : connections) {
                // connected changes only after both loops finish, so every pair in the first pass
                // gets onFirstConnect just before onConnect.
                if (!connected) {
                    listener.onFirstConnect(binded);
                }
                listener.onConnect(binded);
            }
        }
        connected = true;
    }

    private void disconnect() {
        log.debug("disconnect" + connections);
        // If disconnect runs before any connect has built the registries, there is no one to
        // notify.
        if ((connections != null) && (listeners != null)) {
            for (final BaseAdController listener : listeners) {
                for (final AdItem binded : connections) {
                    listener.onDisconnect(binded);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        updateConnection(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The disconnect is queued before shutdown, and shutdown still runs tasks already
        // submitted, so listeners still receive onDisconnect.
        updateConnection(false);
        ((ExecutorService) executor).shutdown();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        updateConnection(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateConnection(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        updateConnection(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        updateConnection(false);
    }

}
