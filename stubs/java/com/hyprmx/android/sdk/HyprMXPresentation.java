// Plain stand-in for the HyprMX SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.hyprmx.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.hyprmx.android.sdk.api.data.Offer;
import com.hyprmx.android.sdk.api.data.OffersAvailableResponse;
import com.hyprmx.android.sdk.utility.OnOffersAvailableResponseListener;

import java.lang.reflect.Method;
import java.util.Collections;

/**
 * Prepares and shows an offer. prepare reports, later on the main thread, the helper's offer as available,
 * or an error when no {@link HyprMXHelper} was made. show plays the prepared offer to its end and then, in a
 * later main-thread turn, hands the Activity the result the offer returns: its onActivityResult is called
 * with request code {@value #REQUEST_CODE} and {@link Activity#RESULT_OK} (the offer was completed).
 */
public class HyprMXPresentation {

	private static final int REQUEST_CODE = 1;

	private volatile Offer preparedOffer;

	public HyprMXPresentation() {
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public void prepare(final OnOffersAvailableResponseListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				HyprMXHelper helper = HyprMXHelper.getInstance();
				if (helper == null) {
					listener.onError(1, new IllegalStateException("HyprMXHelper.getInstance(activity, ...) was not called"));
					return;
				}
				Offer offer = helper.offer();
				preparedOffer = offer;
				listener.onOffersAvailable(new OffersAvailableResponse(Collections.singletonList(offer)));
			}
		});
	}

	public void show(final Activity activity) {
		final Offer offer = preparedOffer;
		preparedOffer = null;
		if (offer == null || activity == null) {
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				deliverResult(activity, Activity.RESULT_OK, new Intent());
			}
		});
	}

	/**
	 * Calls the Activity's onActivityResult as the end of an activity it started would.
	 */
	private static void deliverResult(Activity activity, int resultCode, Intent data) {
		try {
			Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
			onActivityResult.setAccessible(true);
			onActivityResult.invoke(activity, REQUEST_CODE, resultCode, data);
		} catch (Exception e) {
			throw new IllegalStateException("could not return the offer's result to " + activity, e);
		}
	}
}
