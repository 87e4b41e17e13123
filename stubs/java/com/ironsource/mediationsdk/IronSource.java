// Plain stand-in for the IronSource SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide ad state, as the project uses it. Every callback runs later on the main thread and goes to
 * the listener registered at that moment.
 * <ul>
 * <li>Rewarded video is never requested: once the rewarded unit has been initialized (either init), a video
 * becomes available for every instance. Showing one reports opened and started, then in a later turn rewarded,
 * ended and closed, after which a video is available again.</li>
 * <li>Interstitials become ready when loaded (per instance for demand-only). Showing one reports opened and
 * show succeeded, then in a later turn closed; a shown interstitial must be loaded again.</li>
 * <li>Showing what is not available reports a show failure.</li>
 * </ul>
 */
public class IronSource {

	public enum AD_UNIT {
		REWARDED_VIDEO,
		INTERSTITIAL
	}

	private static final String REWARDED_PLACEMENT = "rewarded_video";

	private static volatile boolean rewardedVideoInitialized;
	private static volatile boolean rewardedVideoShowing;
	private static final Set<String> demandOnlyRewardedShowing = Collections.synchronizedSet(new HashSet<String>());
	private static volatile boolean interstitialReady;
	private static final Set<String> demandOnlyInterstitialReady = Collections.synchronizedSet(new HashSet<String>());

	private static volatile RewardedVideoListener rewardedVideoListener;
	private static volatile ISDemandOnlyRewardedVideoListener demandOnlyRewardedVideoListener;
	private static volatile InterstitialListener interstitialListener;
	private static volatile ISDemandOnlyInterstitialListener demandOnlyInterstitialListener;

	private static volatile boolean consent;
	private static volatile Activity resumedActivity;

	private IronSource() {
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * The activity and appKey are ignored in this stub, unlike IronSource, which starts the SDK
	 * with the app key.
	 */
	public static void init(Activity activity, String appKey, AD_UNIT adUnit) {
		initialize(adUnit);
	}

	public static void initISDemandOnly(Activity activity, String appKey, AD_UNIT adUnit) {
		initialize(adUnit);
	}

	/**
	 * Interstitials need no set-up; the rewarded unit makes a video available after init.
	 */
	private static void initialize(AD_UNIT adUnit) {
		if (adUnit != AD_UNIT.REWARDED_VIDEO) {
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				rewardedVideoInitialized = true;
				RewardedVideoListener listener = rewardedVideoListener;
				if (listener != null) {
					listener.onRewardedVideoAvailabilityChanged(true);
				}
			}
		});
	}

	/**
	 * Stored only; nothing in this stub reads it, while IronSource passes consent on to the ad
	 * networks it mediates.
	 */
	public static void setConsent(boolean consent) {
		IronSource.consent = consent;
	}

	public static void onResume(Activity activity) {
		resumedActivity = activity;
	}

	public static void onPause(Activity activity) {
		if (resumedActivity == activity) {
			resumedActivity = null;
		}
	}

	public static void setRewardedVideoListener(RewardedVideoListener listener) {
		rewardedVideoListener = listener;
	}

	public static void removeRewardedVideoListener() {
		rewardedVideoListener = null;
	}

	public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
		demandOnlyRewardedVideoListener = listener;
	}

	public static void setInterstitialListener(InterstitialListener listener) {
		interstitialListener = listener;
	}

	public static void removeInterstitialListener() {
		interstitialListener = null;
	}

	public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
		demandOnlyInterstitialListener = listener;
	}

	public static boolean isRewardedVideoAvailable() {
		return rewardedVideoInitialized && !rewardedVideoShowing;
	}

	public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
		return rewardedVideoInitialized && !demandOnlyRewardedShowing.contains(instanceId);
	}

	public static boolean isInterstitialReady() {
		return interstitialReady;
	}

	public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
		return demandOnlyInterstitialReady.contains(instanceId);
	}

	/**
	 * Always fills in this stub; IronSource reports onInterstitialAdLoadFailed when no ad comes
	 * back.
	 */
	public static void loadInterstitial() {
		post(new Runnable() {
			@Override
			public void run() {
				interstitialReady = true;
				InterstitialListener listener = interstitialListener;
				if (listener != null) {
					listener.onInterstitialAdReady();
				}
			}
		});
	}

	/**
	 * As with loadInterstitial, this never fails here, while IronSource can report a failed
	 * demand-only load.
	 */
	public static void loadISDemandOnlyInterstitial(final String instanceId) {
		post(new Runnable() {
			@Override
			public void run() {
				demandOnlyInterstitialReady.add(instanceId);
				ISDemandOnlyInterstitialListener listener = demandOnlyInterstitialListener;
				if (listener != null) {
					listener.onInterstitialAdReady(instanceId);
				}
			}
		});
	}

	public static void showRewardedVideo() {
		if (!isRewardedVideoAvailable()) {
			post(new Runnable() {
				@Override
				public void run() {
					RewardedVideoListener listener = rewardedVideoListener;
					if (listener != null) {
						listener.onRewardedVideoAdShowFailed(new IronSourceError(1, "no rewarded video available"));
					}
				}
			});
			return;
		}
		rewardedVideoShowing = true;
		post(new Runnable() {
			@Override
			public void run() {
				RewardedVideoListener listener = rewardedVideoListener;
				if (listener != null) {
					listener.onRewardedVideoAdOpened();
					listener.onRewardedVideoAdStarted();
					listener.onRewardedVideoAvailabilityChanged(false);
				}
				post(new Runnable() {
					@Override
					public void run() {
						RewardedVideoListener listener = rewardedVideoListener;
						if (listener != null) {
							listener.onRewardedVideoAdRewarded(new Placement(REWARDED_PLACEMENT));
							listener.onRewardedVideoAdEnded();
							listener.onRewardedVideoAdClosed();
						}
						rewardedVideoShowing = false;
						listener = rewardedVideoListener;
						if (listener != null) {
							listener.onRewardedVideoAvailabilityChanged(true);
						}
					}
				});
			}
		});
	}

	public static void showISDemandOnlyRewardedVideo(final String instanceId) {
		if (!isISDemandOnlyRewardedVideoAvailable(instanceId)) {
			post(new Runnable() {
				@Override
				public void run() {
					ISDemandOnlyRewardedVideoListener listener = demandOnlyRewardedVideoListener;
					if (listener != null) {
						listener.onRewardedVideoAdShowFailed(instanceId, new IronSourceError(1, "no rewarded video available for " + instanceId));
					}
				}
			});
			return;
		}
		demandOnlyRewardedShowing.add(instanceId);
		post(new Runnable() {
			@Override
			public void run() {
				ISDemandOnlyRewardedVideoListener listener = demandOnlyRewardedVideoListener;
				if (listener != null) {
					listener.onRewardedVideoAdOpened(instanceId);
					listener.onRewardedVideoAvailabilityChanged(instanceId, false);
				}
				post(new Runnable() {
					@Override
					public void run() {
						ISDemandOnlyRewardedVideoListener listener = demandOnlyRewardedVideoListener;
						if (listener != null) {
							listener.onRewardedVideoAdRewarded(instanceId, new Placement(instanceId));
							listener.onRewardedVideoAdClosed(instanceId);
						}
						demandOnlyRewardedShowing.remove(instanceId);
						listener = demandOnlyRewardedVideoListener;
						if (listener != null) {
							listener.onRewardedVideoAvailabilityChanged(instanceId, true);
						}
					}
				});
			}
		});
	}

	/**
	 * No click callback is ever made in this stub; IronSource reports taps on a shown ad.
	 */
	public static void showInterstitial() {
		if (!interstitialReady) {
			post(new Runnable() {
				@Override
				public void run() {
					InterstitialListener listener = interstitialListener;
					if (listener != null) {
						listener.onInterstitialAdShowFailed(new IronSourceError(2, "no interstitial loaded"));
					}
				}
			});
			return;
		}
		interstitialReady = false;
		post(new Runnable() {
			@Override
			public void run() {
				InterstitialListener listener = interstitialListener;
				if (listener != null) {
					listener.onInterstitialAdOpened();
					listener.onInterstitialAdShowSucceeded();
				}
				post(new Runnable() {
					@Override
					public void run() {
						InterstitialListener listener = interstitialListener;
						if (listener != null) {
							listener.onInterstitialAdClosed();
						}
					}
				});
			}
		});
	}

	public static void showISDemandOnlyInterstitial(final String instanceId) {
		if (!demandOnlyInterstitialReady.remove(instanceId)) {
			post(new Runnable() {
				@Override
				public void run() {
					ISDemandOnlyInterstitialListener listener = demandOnlyInterstitialListener;
					if (listener != null) {
						listener.onInterstitialAdShowFailed(instanceId, new IronSourceError(2, "no interstitial loaded for " + instanceId));
					}
				}
			});
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				ISDemandOnlyInterstitialListener listener = demandOnlyInterstitialListener;
				if (listener != null) {
					listener.onInterstitialAdOpened(instanceId);
					listener.onInterstitialAdShowSucceeded(instanceId);
				}
				post(new Runnable() {
					@Override
					public void run() {
						ISDemandOnlyInterstitialListener listener = demandOnlyInterstitialListener;
						if (listener != null) {
							listener.onInterstitialAdClosed(instanceId);
						}
					}
				});
			}
		});
	}
}
