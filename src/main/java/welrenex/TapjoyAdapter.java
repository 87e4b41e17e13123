/*
 * Drives one Tapjoy placement through connect, request and show, and reports video and dismiss
 * events to an AdListener. connect posts the Tapjoy connection to the main looper; on success it
 * builds the placement and requests content. show then polls on the main thread until that content
 * is available and displays it. The callbacks share the failed, rewardGiven and listener fields.
 * connect must succeed before show, because show reads the placement that connect creates.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.welrenex.engine.CoreValues;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;

import welrenex.TapjoyController.AdListener;

import java.util.Hashtable;
import java.util.Map;

/**
 * Wraps a single Tapjoy placement: connects to Tapjoy, requests the placement's content and shows it.
 */
public class TapjoyAdapter implements SessionView {

	private static final Logger LOG = LoggerFactory
			.getLogger(TapjoyAdapter.class);
	
	/**
	 * When limited is set, the limited Tapjoy connect, placement and connection-check calls are
	 * used throughout instead of the regular ones.
	 */
	private final boolean limited;
	private final MainThreadHandler handler;
	private final boolean loggingEnabled;
	private final Context context;
	private final Map<String, String> params;
	private final String sdkKey;
	/**
	 * When set, a successful connection only marks the adapter as failed and creates no placement.
	 */
	private final boolean skipConnect;
	private final String placementName;
	/**
	 * Controls whether video start, error, completion, earned currency and dismiss are turned into
	 * onStart and onFinish calls on the listener.
	 */
	private final boolean rewardOnVideo;
	private final long startTime;

	public TapjoyAdapter(Context context, String sdkKey, String placementName, boolean rewardOnVideo,
			Map<String, String> params, boolean skipConnect, boolean loggingEnabled, boolean limited) {
		this.limited = limited;
		handler = new MainThreadHandler(Looper.getMainLooper());
		this.loggingEnabled = loggingEnabled;
		this.skipConnect = skipConnect;
		this.rewardOnVideo = rewardOnVideo;
		this.placementName = placementName;
		this.sdkKey = sdkKey;
		this.params = params;
		this.context = context;
		startTime = System.currentTimeMillis();
	}

	/**
	 * Stays null until the connect success callback runs, so isReady is false before then.
	 */
	private TJPlacement placement;
	/**
	 * Set by a connect failure, a request failure or skipConnect, and read through hasFailed.
	 */
	private boolean failed;
	/**
	 * Makes connect take effect once per adapter.
	 */
	private boolean started;
	/**
	 * Ensures onFinish(false) fires at most once, whether it comes from video completion or earned
	 * currency. The dismiss fallback checks it before sending onFinish(true).
	 */
	boolean rewardGiven;

	/**
	 * connects the tapjoy adapter to tapjoy
	 */
	public void connect(final Activity activity) {

		// Tapjoy calls and the delayed dismiss and reward callbacks all run on this main-looper
		// handler.
		final Handler mainHandler = new MainThreadHandler(
				Looper.getMainLooper());

		// A null activity returns without setting started, so a later call with a real activity
		// can still connect. Any call after a successful start is ignored.
		if (activity != null && !started) {
			started = true;
		} else {
			return;
		}

		mainHandler.post(new Runnable() {
			@Override
			public void run() {
                TJConnectListener connectListener = new TJConnectListener() {
                    @Override
                    public void onConnectSuccess() {
                        // Tapjoy is given the activity before any placement is created.
                        Tapjoy.setActivity(activity);
                        if (skipConnect) {
                            failed = true;
                            return;
                        }

                        TJPlacementListener placementListener = new TJPlacementListener() {
                            @Override
                            public void onRequestSuccess(TJPlacement tjPlacement) {

                            }

                            @Override
                            public void onRequestFailure(
                                    TJPlacement tjPlacement,
                                    TJError tjError) {
                                // A failed content request is reported only through hasFailed; the
                                // listener is not told.
                                failed = true;
                            }

                            @Override
                            public void onContentReady(TJPlacement tjPlacement) {

                            }

                            @Override
                            public void onContentShow(TJPlacement tjPlacement) {
                                LOG.debug("tapjoy onContentShow");
                            }

                            @Override
                            public void onContentDismiss(TJPlacement tjPlacement) {
                                LOG.debug("tapjoy onContentDismiss");
                                // The listener is read into a local once, so a setListener call
                                // from another path cannot swap it between the null check and the
                                // posted calls.
                                final AdListener adListener = listener;
                                if (adListener != null) {
                                    // onDismiss reaches the listener 1000 ms after Tapjoy reports
                                    // the dismissal.
                                    mainHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            adListener.onDismiss();
                                        }
                                    }, 1000);
                                    // If no reward has been given 2000 ms after dismissal, the
                                    // listener gets onFinish(true). This is one second after
                                    // onDismiss, which gives onVideoComplete or onEarnedCurrency
                                    // time to set rewardGiven first.
                                    if (rewardOnVideo) {
                                        mainHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!rewardGiven) {
                                                    adListener.onFinish(true);
                                                }
                                            }
                                        }, 2000);
                                    }
                                }
                                // The balance query's result is ignored by both callbacks.
                                Tapjoy.getCurrencyBalance(new TJGetCurrencyBalanceListener() {
                                    @Override
                                    public void onGetCurrencyBalanceResponse(String s, int i) {

                                    }

                                    @Override
                                    public void onGetCurrencyBalanceResponseFailure(String s) {

                                    }
                                });
                            }

                            @Override
                            public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {
                                LOG.debug("onPurchaseRequest");
                                AdListener adListener = listener;
                                if (adListener != null) {
                                    adListener.onPurchase();
                                }
                            }

                            @Override
                            public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {
                                LOG.debug("tapjoy onRewardRequest");
                            }
                        };

                        // The placement is created inside the connect success callback, so it only
                        // exists after Tapjoy reports a connection.
                        if (limited) {
                            placement = Tapjoy.getLimitedPlacement(placementName, placementListener);
                        } else {
                            placement = Tapjoy.getPlacement(placementName, placementListener);
                        }
                        placement.setMediationName("welrenex");
                        // The adapter version string is "2.3." followed by whatever
                        // CoreValues.getCV returns.
                        placement.setAdapterVersion("2.3." + CoreValues.getCV());
                        placement.setVideoListener(new TJPlacementVideoListener() {
                            @Override
                            public void onVideoStart(TJPlacement p) {
                                LOG.debug("tapjoy onVideoStart");
                                if (rewardOnVideo) {
                                    AdListener adListener = listener;
                                    if (adListener != null) {
                                        adListener.onStart();
                                    }
                                }
                            }

                            @Override
                            public void onVideoError(TJPlacement p, String e) {
                                // A video error sends onFinish(true) but leaves rewardGiven unset,
                                // so the dismiss fallback can still send a second onFinish(true).
                                if (rewardOnVideo) {
                                    AdListener adListener = listener;
                                    if (adListener != null) {
                                        adListener.onFinish(true);
                                    }
                                }
                            }

                            @Override
                            public void onVideoComplete(TJPlacement p) {
                                LOG.debug("tapjoy onVideoComplete " + rewardOnVideo);
                                Tapjoy.getCurrencyBalance(new TJGetCurrencyBalanceListener() {
                                    @Override
                                    public void onGetCurrencyBalanceResponse(String s, int i) {

                                    }

                                    @Override
                                    public void onGetCurrencyBalanceResponseFailure(String s) {

                                    }
                                });
                                // Video completion and earned currency share the rewardGiven
                                // guard, so whichever arrives first sends the single
                                // onFinish(false).
                                if (rewardOnVideo) {
                                    if (!rewardGiven) {
                                        rewardGiven = true;
                                        AdListener adListener = listener;
                                        if (adListener != null) {
                                            adListener.onFinish(false);
                                        }
                                    }
                                }
                            }
                        });
                        // Content is requested only if the matching connected check passes.
                        // Otherwise the placement exists but no request is made here.
                        if (limited) {
                            if (Tapjoy.isLimitedConnected()) {
                                placement.requestContent();
                            }
                        } else {
                            if (Tapjoy.isConnected()) {
                                placement.requestContent();
                            }
                        }


                    }

                    @Override
                    public void onConnectFailure() {
                        failed = true;
                    }
                };

				// These option flags only reach the regular connect call; limitedConnect takes no
				// flags.
				Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
				connectFlags.put("TJC_OPTION_ENABLE_LOGGING", loggingEnabled);
				// A missing DO_NOT_TRACK entry is treated like "true" (in any letter case), so all
				// four disabling options are set. Any other value, such as "false", leaves only
				// the logging option. A null params map would throw here.
				if (params.get("DO_NOT_TRACK") == null || "true".equalsIgnoreCase(params.get("DO_NOT_TRACK"))) {
					connectFlags.put("TJC_OPTION_DISABLE_ADVERTISING_ID_CHECK", true);
					connectFlags.put("TJC_OPTION_DISABLE_AUTOMATIC_SESSION_TRACKING", true);
					connectFlags.put("TJC_OPTION_DISABLE_ANDROID_ID_AS_ANALYTICS_ID", true);
					connectFlags.put("TJC_OPTION_DISABLE_PERSISTENT_IDS", true);
				}
				if (limited) {
					Tapjoy.limitedConnect(context, sdkKey, connectListener);
				} else {
					Tapjoy.connect(context, sdkKey, connectFlags, connectListener);
				}
			}
		});
	}
	
	/**
	 * checks if the tapjoy ad is ready to show
	 */
	public boolean isReady() {
		// Either content-ready or content-available counts as ready, and the result is false until
		// connect has created the placement.
		return placement != null && (placement.isContentReady() || placement.isContentAvailable());
	}
	
	/**
	 * checks if the tapjoy ad has failed
	 */
	public boolean hasFailed() {
		return failed;
	}
	
	/**
	 * Starts as a listener whose methods do nothing, so the callbacks can call it before
	 * setListener is used. It only becomes null if setListener(null) is called, which the local
	 * null checks allow for.
	 */
	private AdListener listener = new AdListener() {

        @Override
        public void onFinish(boolean b) {

        }

        @Override
        public void onStart() {

        }

        @Override
        public void onDismiss() {

        }

        @Override
        public void onPurchase() {

        }
    };

	/**
	 * sets the current ad listener for the tapjoy adapter
	 */
	public void setListener(AdListener simpleAdListener) {
		// Callbacks read this field when they fire, so a listener set after connect still receives
		// later events.
		listener = simpleAdListener;
	}

	public void show(final Activity activity) {
		// The stopwatch is started when show is called, so the five-second limit covers the whole
		// wait.
		final Stopwatch2 stopwatch = new Stopwatch2();
		stopwatch.start();
		// polls every 500 ms for content and gives up after 5 seconds
		Runnable waitForLoad = new Runnable() {
			@Override
			public void run() {
				// Once more than 5000 ms have passed, the given activity is finished instead of
				// showing anything. With 500 ms between checks, that is roughly ten checks after
				// the first.
				if (stopwatch.elapsedMillis() > 5000) {
					activity.finish();
					return;
				}
				// This reads placement directly, so show needs a placement that connect has
				// already created.
				if (placement.isContentAvailable() || placement.isContentReady()) {
					// The earned-currency listener is set right before showing, and it sends
					// onFinish(false) only when rewardOnVideo is set and no reward has been given
					// yet.
					Tapjoy.setEarnedCurrencyListener(new TJEarnedCurrencyListener() {
						@Override
						public void onEarnedCurrency(String s, int i) {
							if (rewardOnVideo) {
								if (!rewardGiven) {
									rewardGiven = true;
									AdListener adListener = listener;
									if (adListener != null) {
										adListener.onFinish(false);
									}
								}
							}
						}
					});

					placement.showContent();
				} else {
					// Posting this same runnable again with a 500 ms delay keeps all checks on the
					// main looper, one after another.
					handler.postDelayed(this, 500);
				}
			}
		};
		// The first check runs as soon as the main looper reaches it, not after a delay.
		handler.post(waitForLoad);
	}

}
