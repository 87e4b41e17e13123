/*
 * Drives one SDK ad, either an opt-in video or an interstitial depending on the constructor flag.
 * load creates the SDK object on the main looper, registers a callback that maps SDK events onto
 * the loaded and failed flags and onto the replaceable Callback, and starts loading. isReady and
 * hasFailed let other threads poll those flags, and show posts the SDK's show call back to the
 * main looper. load skips once an SDK object exists, so a new ad needs a new instance.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.presage.common.AdConfig;
import io.presage.common.network.models.RewardItem;
import io.presage.interstitial.PresageInterstitial;
import io.presage.interstitial.PresageInterstitialCallback;
import io.presage.interstitial.optinvideo.PresageOptinVideo;
import io.presage.interstitial.optinvideo.PresageOptinVideoCallback;

public class OguryInterstitialSession {
	private final Context context;
	private final boolean optinVideo;
	private final String adUnitId, adConfigKey;
	/**
	 * Set by the load callback; failed is set on not-loaded, not-available or error, and nothing
	 * here ever resets it.
	 */
	private boolean loaded = false;
	private boolean failed = false;

	/**
	 * Ignores every event until setCallback replaces it; each event checks for null, so
	 * setCallback(null) also silences events.
	 */
	private OguryAdSession.Callback callback = new OguryAdSession.Callback() {
		@Override
		public void onClosed() {
		}

		@Override
		public void onResult(final boolean skipped) {
		}

		@Override
		public void onShown() {
		}
	};
	private PresageInterstitial interstitial;
	private PresageOptinVideo optinVideoAd;

	private static final Logger log = LoggerFactory.getLogger(OguryInterstitialSession.class);

	public OguryInterstitialSession(final Context context, final String adUnitId, final String adConfigKey, final boolean optinVideo) {
		this.optinVideo = optinVideo;
		this.context = context;
		this.adConfigKey = adConfigKey;
		this.adUnitId = adUnitId;

	}

	/**
	 * Does nothing for a null activity or once an SDK object exists; the object is created and
	 * loaded inside the posted runnable on the main thread.
	 */
	public void load(final Activity activity) {
		final Handler handler = new SafeHandler(Looper.getMainLooper());
		if (activity != null && interstitial == null && optinVideoAd == null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (optinVideo) {
						final AdConfig adConfig = new AdConfig(adConfigKey);
						optinVideoAd = new PresageOptinVideo(activity, adConfig);
						optinVideoAd.setOptinVideoCallback(new PresageOptinVideoCallback() {

							// Reward state for this load: onAdClosed reports skipped as its
							// negation, so a close without onAdRewarded gives onResult(true), and
							// a non-null reward item gives onResult(false).
							boolean rewarded = false;

							public void onAdAvailable() {
								log.debug("ogury reward ad available");
							}

							public void onAdNotAvailable() {
								failed = true;
								log.debug("ogury reward no ad available");
							}

							public void onAdLoaded() {
								loaded = true;
								log.debug("ogury reward an ad in loaded, ready to be shown");
							}

							public void onAdNotLoaded() {
								failed = true;
								log.debug("ogury reward on ad not loaded");
							}

							public void onAdDisplayed() {
								log.debug("ogury reward ad displayed");
								if (callback != null) {
									callback.onShown();
								}
							}

							public void onAdClosed() {
								log.debug("ogury reward ad closed");
								if (callback != null) {
									callback.onResult(!rewarded);

									callback.onClosed();
								}
							}

							// Unlike the interstitial path, an error here also closes the
							// callback.
							public void onAdError(int i) {
								log.debug("ogury reward on ad error " + i);
								if (callback != null) {
									callback.onClosed();
								}
								failed = true;
							}

							public void onAdRewarded(RewardItem rewardItem) {
								log.debug("ogury reward ogury rewardItem " + rewardItem);
								rewarded = rewardItem != null;
							}

						});
						optinVideoAd.load();
					} else {
						// A null, empty or blank key uses the SDK constructor without an AdConfig.
						if (adConfigKey == null || adConfigKey.trim().equalsIgnoreCase("")) {
							interstitial = new PresageInterstitial(activity);
						} else {
							final AdConfig adConfig = new AdConfig(adConfigKey);
							interstitial = new PresageInterstitial(activity, adConfig);
						}
						interstitial.setInterstitialCallback(new PresageInterstitialCallback() {

							@Override
							public void onAdNotLoaded() {
								log.debug("ogury on ad not loaded");
								failed = true;
							}

							@Override
							public void onAdLoaded() {
								log.debug("ogury on ad loaded");
								loaded = true;
							}

							@Override
							public void onAdNotAvailable() {
								log.debug("ogury on ad not available");
								failed = true;
							}

							@Override
							public void onAdAvailable() {
								log.debug("ogury on ad available");
							}

							@Override
							public void onAdError(int i) {
								log.debug("ogury on ad error " + i);
								failed = true;
							}

							@Override
							public void onAdClosed() {
								log.debug("ogury on ad closed");
								if (callback != null) {
									// An interstitial has no reward, so a close always reports
									// skipped as true.
									callback.onResult(true);

									callback.onClosed();
								}
							}

							@Override
							public void onAdDisplayed() {
								log.debug("ogury on ad displayed");
								if (callback != null) {
									callback.onShown();
								}
							}
						});

						interstitial.load();
					}
				}
			});
		}
	}

	public void onPause() {
		cleanup();
	}

	private void cleanup() {
		

	}

	/**
	 * A failure outranks everything; otherwise both the loaded flag and the SDK's own isLoaded
	 * must hold, so loaded true with isLoaded false gives false.
	 */
	public boolean isReady() {
		if (failed) {
			return false;
		}

		if (interstitial != null && loaded) {
			return interstitial.isLoaded();
		}

		if (optinVideoAd != null && loaded) {
			return optinVideoAd.isLoaded();
		}

		return false;
	}



	public void setCallback(final OguryAdSession.Callback callback) {
		this.callback = callback;
	}

	/**
	 * Does nothing when load never created an SDK object; isLoaded is checked again on the main
	 * thread right before showing.
	 */
	public void show(final Activity activity) {


		if (interstitial != null) {
			log.info("Showing ogury");
			final Handler mainHandler = new SafeHandler(Looper.getMainLooper());

			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (interstitial.isLoaded()) {
						interstitial.show();
					}
				}
			});
		} else if (optinVideoAd != null) {
			log.info("Showing ogury video");
			final Handler mainHandler = new SafeHandler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (optinVideoAd.isLoaded()) {
						optinVideoAd.show();
					}
				}
			});

		}

	}

	public boolean hasFailed() {
		return failed;
	}

}
