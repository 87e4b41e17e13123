/*
 * Plain stand-in for the Mintegral SDK, written for this project (not the vendor's code).
 * It only keeps what the project hands it; no network, no sign-in.
 */
package com.mintegral.msdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** The SDK object that MIntegralSDKFactory hands out: configuration, user data and consent. */
public class MIntegralSDK {

    private final Map<String, String> configuration = new HashMap<String, String>();
    private final Map<String, Integer> privateInfo = new HashMap<String, Integer>();
    private MIntegralUser user;
    private boolean initialized;

    /** A configuration map holding the app id and app key, for init. */
    public Map<String, String> getMTGConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("appId", appId);
        map.put("appKey", appKey);
        return map;
    }

    public synchronized void init(Map<String, String> configuration, Context context) {
        this.configuration.clear();
        if (configuration != null) {
            this.configuration.putAll(configuration);
        }
        initialized = true;
    }

    public synchronized void reportUser(MIntegralUser user) {
        this.user = user;
    }

    /** Records the consent value given for a kind of private information. */
    public synchronized void setUserPrivateInfoType(Context context, String key, int value) {
        // Stored only; nothing in this stub reads it, unlike Mintegral, which applies it to data
        // collection.
        privateInfo.put(key, value);
    }
}
