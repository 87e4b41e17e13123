/*
 * Plain stand-in for the Smaato SDK, written for this project (not the vendor's code).
 * No network, no sign-in: init only keeps what it is given.
 */
package com.smaato.soma;

import android.app.Application;

import com.smaato.soma.internal.requests.settings.UserSettings;

/**
 * SDK set-up. The project reaches init only through reflection (getMethod), so both forms are
 * public static.
 */
public class SOMA {

    private static Application application;
    private static UserSettings userSettings;

    public static synchronized void init(Application app, UserSettings settings) {
        application = app;
        userSettings = settings;
    }

    public static void init(Application app) {
        init(app, new UserSettings());
    }
}
