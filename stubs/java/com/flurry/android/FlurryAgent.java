/*
 * Plain stand-in for the Flurry SDK, written for this project (not the vendor's code).
 * No network, no sign-in: it only keeps the API key and starts a local session.
 */
package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/** The SDK's entry point: set up through its Builder, then sessions are started. */
public class FlurryAgent {

    /** Collects the settings and sets the SDK up with build. */
    public static class Builder {
        private boolean logEnabled = true;
        private boolean captureUncaughtExceptions;
        private FlurryAgentListener listener;

        public Builder withLogEnabled(boolean enabled) {
            this.logEnabled = enabled;
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            this.captureUncaughtExceptions = capture;
            return this;
        }

        public Builder withListener(FlurryAgentListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The log and crash-capture flags are ignored here; the real SDK uses them to log and to
         * report uncaught exceptions.
         */
        public void build(Context context, String apiKey) {
            synchronized (FlurryAgent.class) {
                FlurryAgent.apiKey = apiKey;
                FlurryAgent.listener = listener;
            }
        }
    }

    private static String apiKey;
    private static FlurryAgentListener listener;
    private static final Map<String, String> origins = new HashMap<String, String>();
    private static boolean sessionStarted;

    public static synchronized void addOrigin(String originName, String originVersion) {
        origins.put(originName, originVersion);
    }

    /**
     * Starts the session once the SDK is built; the listener hears of it later on the main
     * looper.
     */
    public static void onStartSession(Context context) {
        final FlurryAgentListener l;
        synchronized (FlurryAgent.class) {
            if (apiKey == null || sessionStarted) {
                return;
            }
            sessionStarted = true;
            l = listener;
        }
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    l.onSessionStarted();
                }
            });
        }
    }
}
