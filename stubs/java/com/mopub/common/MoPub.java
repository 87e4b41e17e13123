/*
 * Plain stand-in for the MoPub SDK, written for this project (not the vendor's code).
 * No network, no sign-in: initialisation only records that it happened.
 */
package com.mopub.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.privacy.PersonalInfoManager;

/** SDK-wide state: initialisation and the consent manager. */
public class MoPub {

    private static volatile boolean initialized;
    private static final PersonalInfoManager PERSONAL_INFO_MANAGER = new PersonalInfoManager();

    public static boolean isSdkInitialized() {
        return initialized;
    }

    /**
     * Marks the SDK initialised later on the main looper and then tells the listener, if one is
     * given.
     */
    public static void initializeSdk(Activity activity, SdkConfiguration configuration,
                                     final SdkInitializationListener listener) {
        // The activity and configuration are ignored here. In the MoPub SDK, initialisation is
        // started for the ad unit id the configuration names.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                initialized = true;
                if (listener != null) {
                    listener.onInitializationFinished();
                }
            }
        });
    }

    public static PersonalInfoManager getPersonalInformationManager() {
        return PERSONAL_INFO_MANAGER;
    }
}
