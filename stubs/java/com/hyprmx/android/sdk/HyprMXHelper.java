// Plain stand-in for the HyprMX SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.hyprmx.android.sdk;

import android.app.Activity;

import com.hyprmx.android.sdk.api.data.Offer;

/**
 * The SDK singleton, made by {@link #getInstance(Activity, String, String, String)} for a distributor,
 * property and user, holding the rewards the app offers.
 */
public class HyprMXHelper {

	/**
	 * Hears how a shown offer ended.
	 */
	public interface HyprMXListener {

		void onOfferCompleted(Offer offer);

		void onOfferCancelled(Offer offer);

		void onUserOptedOut();

		void onNoContentAvailable();
	}

	private static volatile HyprMXHelper instance;

	private final String distributorId;
	private final String propertyId;
	private final String userId;
	private volatile HyprMXReward[] rewards = new HyprMXReward[0];

	private HyprMXHelper(String distributorId, String propertyId, String userId) {
		this.distributorId = distributorId;
		this.propertyId = propertyId;
		this.userId = userId;
	}

	/**
	 * Makes the singleton for these ids, replacing one made for other ids.
	 */
	public static synchronized HyprMXHelper getInstance(Activity activity, String distributorId, String propertyId, String userId) {
		HyprMXHelper current = instance;
		if (current == null || !same(current.distributorId, distributorId) || !same(current.propertyId, propertyId)
				|| !same(current.userId, userId)) {
			instance = new HyprMXHelper(distributorId, propertyId, userId);
		}
		return instance;
	}

	/**
	 * The singleton, or null before the first {@link #getInstance(Activity, String, String, String)}.
	 */
	public static HyprMXHelper getInstance() {
		return instance;
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public void setRewards(HyprMXReward[] rewards) {
		this.rewards = rewards != null ? rewards.clone() : new HyprMXReward[0];
	}

	/**
	 * The one offer this distributor and property have: named after them, titled after the first reward.
	 */
	Offer offer() {
		HyprMXReward[] current = rewards;
		String title = current.length > 0 && current[0] != null ? current[0].getTitle() : "offer for " + propertyId;
		return new Offer(distributorId + "/" + propertyId, title);
	}
}
