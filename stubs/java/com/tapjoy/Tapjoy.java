// Plain stand-in for the Tapjoy SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

/**
 * Process-wide state. connect and limitedConnect succeed, later on the main thread, when given an SDK key:
 * the matching isConnected / isLimitedConnected is already true when onConnectSuccess runs. The currency
 * balance is whatever was earned, and the stand-in's content earns none.
 */
public class Tapjoy {

	private static final String CURRENCY_NAME = "currency";

	private static volatile boolean connected;
	private static volatile boolean limitedConnected;
	private static volatile Activity activity;
	private static volatile TJEarnedCurrencyListener earnedCurrencyListener;

	private Tapjoy() {
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public static boolean connect(Context context, String sdkKey, Hashtable<String, Object> flags, TJConnectListener listener) {
		return startConnect(sdkKey, false, listener);
	}

	public static boolean limitedConnect(Context context, String sdkKey, TJConnectListener listener) {
		return startConnect(sdkKey, true, listener);
	}

	private static boolean startConnect(final String sdkKey, final boolean limited, final TJConnectListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				if (sdkKey == null || sdkKey.isEmpty()) {
					if (listener != null) {
						listener.onConnectFailure();
					}
					return;
				}
				if (limited) {
					limitedConnected = true;
				} else {
					connected = true;
				}
				if (listener != null) {
					listener.onConnectSuccess();
				}
			}
		});
		return true;
	}

	public static boolean isConnected() {
		return connected;
	}

	public static boolean isLimitedConnected() {
		return limitedConnected;
	}

	public static void setActivity(Activity activity) {
		Tapjoy.activity = activity;
	}

	public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
		return new TJPlacement(placementName, listener, false);
	}

	public static TJPlacement getLimitedPlacement(String placementName, TJPlacementListener listener) {
		return new TJPlacement(placementName, listener, true);
	}

	public static void setEarnedCurrencyListener(TJEarnedCurrencyListener listener) {
		earnedCurrencyListener = listener;
	}

	public static void getCurrencyBalance(final TJGetCurrencyBalanceListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					// This stub always reports a balance of 0; the real SDK asks the Tapjoy
					// servers for the user's balance.
					listener.onGetCurrencyBalanceResponse(CURRENCY_NAME, 0);
				}
			}
		});
	}
}
