/*
 * Loads and shows one interstitial or one rewarded video through the SOMA SDK, choosing between
 * them by the rewarded flag. load posts work to the main looper. That work initialises the SDK
 * once per process, configures the ad with numeric publisher and adspace ids, registers listeners
 * and starts an async load. SDK callbacks set the volatile ready and failed flags, which isReady
 * and hasFailed read from any thread. The callbacks also forward events to an AdListener2 that
 * starts as a no-op. show also runs on the main looper, and its interstitial path polls until the
 * ad is ready.
 */
package welrenex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.smaato.soma.ErrorCode;
import com.smaato.soma.SOMA;
import com.smaato.soma.internal.requests.settings.UserSettings;
import com.smaato.soma.interstitial.Interstitial;
import com.smaato.soma.interstitial.InterstitialAdListener;
import com.smaato.soma.mediation.MediationEventInterstitial;
import com.smaato.soma.video.RewardedVideo;
import com.smaato.soma.video.RewardedVideoListener;

import welrenex.AdHolder.AdListener2;

import java.util.Map;

public class SmaatoAdHolder {

	private final static Logger LOG = LoggerFactory.getLogger(SmaatoAdHolder.class);

	/**
	 * This static flag is set after the first init attempt on the main looper, so later holders
	 * skip initialisation.
	 */
	public static boolean sdkInitialized;

	private final Map<String, String> params;
	private final String adspaceId;

	private final String publisherId;

	private final Context context;

	/**
	 * failed and ready are written by SDK callbacks on the main looper and read from other threads
	 * through hasFailed and isReady, which is why both are volatile.
	 */
	private volatile boolean failed;

	private final boolean rewarded;

	private volatile boolean ready;

	/**
	 * Starts as a no-op, so callbacks do nothing until setListener replaces it. setListener also
	 * accepts null, which is why every callback still checks for null.
	 */
	private AdListener2 listener = new AdListener2() {

		@Override
		public void onClosed(final boolean rewarded) {

		}

		@Override
		public void onShown() {

		}

		@Override
		public void onLeftApp() {

		}

		@Override
		public void onClicked() {

		}
	};

	private Interstitial interstitial;
	private RewardedVideo rewardedVideo;

	public SmaatoAdHolder(
			final Context context,
			final String adspaceId,
			final String publisherId,
			final boolean rewarded,
			final Map<String, String> params) {
		super();
		this.params = params;
		this.rewarded = rewarded;
		this.context = context;
		this.adspaceId = adspaceId;
		this.publisherId = publisherId;
	}

	public void load(final Activity activity) {
		// The rewarded onWillClose callback also captures this handler and uses it for its delayed
		// notification.
		final SafeHandler handler = new SafeHandler(Looper.getMainLooper());

		// A null activity, such as the one AdHolder.detach passes, does nothing. The check looks
		// only at interstitial, so on the rewarded path every call with an activity builds and
		// loads a new RewardedVideo.
		if (activity != null && interstitial == null) {

			handler.post(new Runnable() {
				@Override
				public void run() {

					if (!sdkInitialized) {

						final UserSettings userSettings = new UserSettings();

						// params must be non-null here. Gender is set only for the values m or f,
						// compared case-insensitively; any other value leaves it unset.
						if (params.containsKey("USER_DATA_GENDER")) {

							if (params.get("USER_DATA_GENDER").equalsIgnoreCase("m")) {
								userSettings.setUserGender(UserSettings.Gender.MALE);
							} else if (params.get("USER_DATA_GENDER").equalsIgnoreCase("f")) {
								userSettings.setUserGender(UserSettings.Gender.FEMALE);
							}

						}

						// Try the init overload taking user settings first, then fall back to the plain one.
						try {

							// Looking the method up by reflection means an SDK without this
							// overload throws here instead of failing to link, which sends control
							// to the single-argument call below.
							SOMA.class
								.getMethod("init", Application.class, UserSettings.class).
								invoke(null, activity.getApplication(), userSettings);

						} catch (final Exception e) {
							LOG.error("ERROR init 1", e);

							try {

								SOMA.class
									.getMethod("init", Application.class)
									.invoke(null, activity.getApplication());

								LOG.info("init through reflection worked");

							} catch (final Exception e1) {
								LOG.error("ERROR", e);
							}

						}

						// The flag is set even when both init attempts threw, so a failed init is
						// not retried by later holders.
						sdkInitialized = true;

					}

					if (rewarded) {

						rewardedVideo = new RewardedVideo(activity);

						// publisherId and adspaceId must be decimal integer strings, because
						// Integer.parseInt throws NumberFormatException on anything else.
						rewardedVideo.getAdSettings().setPublisherId(Integer.parseInt(publisherId));

						rewardedVideo.getAdSettings().setAdspaceId(Integer.parseInt(adspaceId));

						rewardedVideo.setRewardedVideoListener(new RewardedVideoListener() {

							@Override
							public void onRewardedVideoStarted() {
								// Each callback reads the listener field once into a local, so a
								// concurrent setListener cannot swap it between the null check and
								// the call.
								final AdListener2 _listener = listener;
								// rewarded is true throughout this branch, so these checks reduce
								// to the null check.
								if (_listener != null && rewarded) {
									_listener.onShown();
								}
							}

							@Override
							public void onFirstQuartileCompleted() {

							}

							@Override
							public void onSecondQuartileCompleted() {

							}

							@Override
							public void onThirdQuartileCompleted() {

							}

							@Override
							public void onRewardedVideoCompleted() {

								final AdListener2 _listener = listener;

								if (_listener != null && rewarded) {
									// Completion reports a close without reward; the rewarded
									// close, onClosed(true), comes later from onWillClose.
									_listener.onClosed(false);
								}

							}

							@Override
							public void onReadyToShow() {

								ready = true;

							}

							@Override
							public void onWillShow() {

							}

							@Override
							public void onWillOpenLandingPage() {

								// Opening the landing page counts as a close without reward, then
								// as a click that leaves the app.
								final AdListener2 _listener = listener;
								if (_listener != null && rewarded) {
									_listener.onClosed(false);
								}

								if (_listener != null) {
									_listener.onClicked();
									_listener.onLeftApp();
								}

							}

							@Override
							public void onWillClose() {

								// The close is reported 500 ms after the SDK's callback, and
								// onLeftApp follows it in the same delayed run.
								handler.postDelayed(new Runnable() {

									@Override
									public void run() {

										final AdListener2 _listener = listener;
										if (_listener != null && rewarded) {
											_listener.onClosed(true);
										}

										if (_listener != null) {
											_listener.onLeftApp();
										}

									}
								}, 500);

							}

							@Override
							public void onFailedToLoadAd() {
								failed = true;
							}

						});

						final RewardedVideo reward = rewardedVideo;
						reward.asyncLoadNewBanner();

					} else {

						// The interstitial path registers both an InterstitialAdListener and a
						// mediation listener, and either one may set ready or failed.
						LOG.info("smaato configure " + adspaceId + " " + publisherId);

						interstitial = new Interstitial(activity);

						interstitial.getAdSettings().setPublisherId(Integer.parseInt(publisherId));

						interstitial.getAdSettings().setAdspaceId(Integer.parseInt(adspaceId));

						interstitial.setInterstitialAdListener(new InterstitialAdListener() {

							@Override
							public void onReadyToShow() {
								LOG.info("smaato loaded");
								ready = true;
							}

							@Override
							public void onWillShow() {
								LOG.info("smaato will show");
							}

							@Override
							public void onWillOpenLandingPage() {
								LOG.info("smaato will open landing");
								final AdListener2 _listener = listener;
								// Here onLeftApp is sent only for a rewarded ad, whereas the
								// mediation variant below sends it to any listener.
								if (_listener != null && rewarded) {
									_listener.onClosed(false);
									_listener.onLeftApp();
								}
							}

							@Override
							public void onWillClose() {
								LOG.info("smaato will close");
								final AdListener2 _listener = listener;
								if (_listener != null && rewarded) {
									_listener.onClosed(true);
								}
								if (_listener != null) {
									_listener.onLeftApp();
								}
							}

							@Override
							public void onFailedToLoadAd() {
								LOG.info("smaato failed");
								failed = true;
							}
						});

						// These callbacks overlap with the listener above. For example,
						// onReadyToShow and onInterstitialLoaded both set ready, so either path
						// marks the ad as loaded.
						interstitial.setMediationEventInterstitialListener(new MediationEventInterstitial.MediationEventInterstitialListener() {

							@Override
							public void onInterstitialLoaded() {
								LOG.info("media loaded 1");
								ready = true;
							}

							@Override
							public void onInterstitialFailed(final ErrorCode code) {
								LOG.info("smaato media failed" + code);
								failed = true;

							}

							@Override
							public void onInterstitialShown() {
								LOG.info("smaato interstitial shown");
								final AdListener2 _listener = listener;
								if (_listener != null && rewarded) {
									_listener.onShown();
								}
							}

							@Override
							public void onInterstitialClicked() {
								LOG.info("smaato interstitial clicked");
								final AdListener2 _listener = listener;
								if (_listener != null && rewarded) {
									// A click on a rewarded interstitial first reports a close
									// without reward, then onClicked goes to any listener.
									_listener.onClosed(false);
								}
								if (_listener != null) {
									_listener.onClicked();
								}
							}

							@Override
							public void onLeaveApplication() {
								LOG.info("smaato leave application");
								final AdListener2 _listener = listener;
								if (_listener != null) {
									_listener.onLeftApp();
								}
							}

							@Override
							public void onInterstitialDismissed() {
								LOG.info("smaato interstitial dismissed");
								final AdListener2 _listener = listener;
								if (_listener != null && rewarded) {
									_listener.onClosed(true);
								}
								if (_listener != null) {
									_listener.onLeftApp();
								}
							}

							@Override
							public void onReadyToShow() {
								LOG.info("ready to show media");
								ready = true;
							}

							@Override
							public void onWillShow() {
								LOG.info("smaato will show 2");
							}

							@Override
							public void onWillOpenLandingPage() {
								LOG.info("smaato open landing 2");
								final AdListener2 _listener = listener;
								if (_listener != null && rewarded) {
									_listener.onClosed(false);
								}
								if (_listener != null) {
									_listener.onLeftApp();
								}
							}

							@Override
							public void onWillClose() {
								LOG.info("smaato will close 2");
							}

							@Override
							public void onFailedToLoadAd() {
								LOG.info("smaato failed 2");
								failed = true;
							}
						});

						interstitial.asyncLoadNewBanner();

					}

				}
			});

		}

	}

	/**
	 * close only reports onClosed(true) to the listener; it touches neither the interstitial nor
	 * the rewarded video.
	 */
	public void close() {

		notifyClosed();

	}

	private void notifyClosed() {
		final AdListener2 _listener = listener;
		if (_listener != null) {
			_listener.onClosed(true);
		}
	}

	public boolean isReady() {
		return ready;
	}

	public void setListener(final AdListener2 listener) {
		this.listener = listener;
	}

	/**
	 * If the Runnable posted by load has not run yet, both ad fields are still null and nothing is
	 * shown.
	 */
	public void show(final Activity activity) {

		if (interstitial != null) {

			LOG.info("Showing ad 3");

			final SafeHandler handler = new SafeHandler(Looper.getMainLooper());
			final Stopwatch2 stopwatch = new Stopwatch2();
			stopwatch.start();

			handler.post(new Runnable() {

				@Override
				public void run() {
					// Poll for readiness for up to a second before giving up.
					if (interstitial.isInterstitialReady()) {
						// Retries are posted 100 ms apart. Once the one-second window runs out,
						// the show is dropped without telling the listener.
						interstitial.show();
					} else if (stopwatch.elapsed() < 1000) {
						handler.postDelayed(this, 100);
					}
				}
			});

		} else if (rewardedVideo != null) {

			final SafeHandler handler = new SafeHandler(Looper.getMainLooper());
			final Stopwatch2 stopwatch = new Stopwatch2();
			stopwatch.start();

			handler.post(new Runnable() {

				@Override
				public void run() {

					// The rewarded video is shown on the first main-looper pass, with no readiness
					// check.
					rewardedVideo.show();

				}
			});
		}

	}

	public boolean hasFailed() {
		return failed;
	}
}
