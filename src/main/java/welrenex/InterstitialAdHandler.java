/*
 * Connects a loaded interstitial ad to a hosting InterstitialActivity and passes the ad's
 * lifecycle events on to an AdEventsListener. attachView must supply the container and activity
 * before present is called, because present and the work it posts both return early while
 * adContainer is null. present watches the refreshed ad's string properties and reports onShowing
 * on the taskRunner worker. It then posts to the main looper to add the ad view and, for the first
 * matching concrete ad class, to install that class's event listener and hand it the activity.
 * Every AdEventsListener call goes through the executor, and dispose reports the dismissal of the
 * presented ad and clears the shared container, activity and presented-ad state.
 */
package welrenex;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.hyprmx.android.sdk.HyprMXHelper;
import com.hyprmx.android.sdk.api.data.Offer;
import com.welrenex.activities.InterstitialActivity;
import com.welrenex.android.AdEventsListener;
import com.welrenex.android.GDPR;
import com.welrenex.android.GDPRConsent;
import com.welrenex.engine.loader.LoadedAd;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Serves the interstitial placement type; getAdType is fixed to PlacementType.INTERSTITIAL, and
 * the same constant is passed to each tracker call in this class.
 */
public class InterstitialAdHandler implements AdClientCallbacks {
	private static final Logger LOG = LoggerFactory.getLogger(InterstitialAdHandler.class);
	private final Context context;
	private final AdEventsListener adListener;
	private final String placementId;
	/**
	 * Supplies the worker that runs the tracker's onShowing and onDismissed calls, off the thread
	 * that calls present or dispose.
	 */
	private final ContextHolder taskRunner;
	/**
	 * Held only for setAdData and getAdData; nothing else in this class reads it.
	 */
	public AdLoader3 adData;
	/**
	 * Built on the main looper; present posts its view changes and ad-class calls through it.
	 */
	private final SafeHandler mainHandler;
	/**
	 * Set by attachView and cleared by dispose. Every view step checks it for null first, so a
	 * disposed handler stops touching views.
	 */
	private ViewGroup adContainer;
	private InterstitialActivity activity;
	/**
	 * Read by canGoBack. It starts false, becomes true when present gets past its container check,
	 * and is changed after that only by the DISABLE_BACK property.
	 */
	private boolean backAllowed = false;
	/**
	 * Set only at the end of a successful posted present step. dispose reads it to know which ad
	 * should get onDismissed.
	 */
	private LoadedAd2 presentedAd;
	final Stopwatch presentLock = new Stopwatch();
	private boolean closed;
	/**
	 * Never handed out directly; getExtras returns a fresh HashMap copy on each call.
	 */
	private final Map<String, String> extras;
	private final GDPR gdpr;
	private final GDPRConsent gdprConsent;
	/**
	 * Runs every AdEventsListener callback, so listener code runs on this executor and not on the
	 * thread that raised the event.
	 */
	private final ExecutorService executor;



	/**
	 * Stores the collaborators as given. The handler is created here, so constructing this object
	 * needs no main-thread access beyond reading the main Looper.
	 */
	public InterstitialAdHandler(final ContextHolder taskRunner, final Context context, String placementId,
	                             AdEventsListener adListener, final Map<String, String> extras, GDPR gdpr,
	                             GDPRConsent gdprConsent, ExecutorService executor) {
		this.executor = executor;
		this.gdpr = gdpr;
		this.gdprConsent = gdprConsent;
		this.extras = extras;
		this.placementId = placementId;
		this.taskRunner = taskRunner;
		this.context = context;
		this.adListener = adListener;
		// One handler per instance, tied to the application's main Looper whatever thread
		// constructs the handler.
		this.mainHandler = new SafeHandler(Looper.getMainLooper());

	}

	public void close() {
		closed = true;
	}

	/**
	 * Presents the ad in two stages. On the calling thread it installs the property listener and
	 * queues onShowing. On the main looper it adds the view, wires the first matching ad class and
	 * reports onShown and the impression. Errors in either stage are logged and never thrown to
	 * the caller.
	 */
	@Override
	public void present(final LoadedAd loadedAd) {
		presentLock.start();
		try {
			LOG.debug("presenting1 " + loadedAd);
			// Without attachView, or after dispose, present returns here. No listener is
			// installed, no tracker call is made and no event is sent.
			if (adContainer == null) {
				LOG.debug("holder was null");
				return;
			}
			LOG.debug("presenting " + loadedAd);
			// Everything after this point works on the refreshed ad, not on the LoadedAd that was
			// passed in.
			final LoadedAd2 refreshedAd = loadedAd.getRefreshedAd();
			// Back navigation is allowed from the moment presentation starts, until a DISABLE_BACK
			// property of "true" arrives.
			backAllowed = true;
			// Properties arrive as name, new value and old value strings. Each boolean-style
			// property counts as set only when the new value is exactly "true"; "TRUE", "1" or
			// null are ignored.
			refreshedAd.getPropertyStates().addListener(new PropertyListener() {

				@Override
				public void onPropertyChanged(String name, String newValue, String oldValue) {
					LOG.debug("updated property " + name + " " + newValue);
					try {
						// Dismissal is handled before the container check, so adDismissed is still
						// sent after dispose has cleared adContainer.
						if ("ON_DISMISSED".equals(name)) {
							if ("true".equals(newValue)) {
								LOG.debug("ON_DISMISSED event ");
								executor.execute(new Runnable() {
									@Override
									public void run() {
										adListener.adDismissed();
									}
								});
								// The activity is finished only when the ad's own
								// FINISH_ON_DISMISS property currently reads "true"; otherwise
								// dismissal leaves the activity open.
								if (activity != null && "true".equals(refreshedAd.getPropertyStates().getValue("FINISH_ON_DISMISS"))) {
									activity.finish();
								}
							}
						}
						// All the properties below either touch the close button inside the
						// container or are only handled here, so none of them is acted on once the
						// container is gone.
						if (adContainer == null) {
							return;
						}
						// The close button is looked up again on every property change, including
						// names that are not handled below. The view with ViewIds.closeButton must
						// be an ImageButton, or the cast throws and is logged by the catch at the
						// end of this method.
						final ImageButton button = (ImageButton) adContainer.findViewById(ViewIds.closeButton);
						if ("INTERSTITIAL_CLOSE_SIZE".equals(name)) {
							final String value = newValue;
							// A null or blank size is ignored. A value such as "32" is read as 32
							// dp and converted to pixels with the screen density for both width
							// and height. A non-number such as "32dp" makes parseInt throw, and
							// that is caught and logged.
							if (value != null && !value.trim().equals("")) {
								int val = Integer.parseInt(value);
								// The cast assumes the button sits in a RelativeLayout; other
								// layout params throw ClassCastException into the catch below.
								RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) button.getLayoutParams();
								layoutParam.width = DisplayUtils.dpToPx(context.getResources(), val);
								layoutParam.height = DisplayUtils.dpToPx(context.getResources(), val);
								// updateViewLayout is a ViewGroup method, so the new size is
								// applied only when the button's parent is a ViewGroup.
								ViewParent parent = button.getParent();
								if (parent instanceof ViewGroup) {
									((ViewGroup) parent).updateViewLayout(button, layoutParam);
								}
							}

						} else if ("HIDE_INTERSTITIAL_CLOSE".equals(name) && "true".equals(newValue)) {
							// Only "true" hides the button, and nothing in this listener makes it
							// visible again.
							button.setVisibility(View.GONE);
						}
						else if("AD_CLICKED".equals(name)) {
							// Each "true" value sends one adClicked; repeated clicks are not
							// merged here.
							if("true".equals(newValue)) {

								LOG.debug("AD_CLICKED event ");

								executor.execute(new Runnable() {

									@Override
									public void run() {

										adListener.adClicked();
									}

								});
							}
						}
						else if("VIDEO_STARTED".equals(name)) {
							// Sends videoStarted on each "true" value; this property path has no
							// once-only guard.
							if("true".equals(newValue)) {

								executor.execute(new Runnable() {

									@Override
									public void run() {

										adListener.videoStarted();
									}

								});
							}
						}
						else if("VIDEO_DONE".equals(name)) {
							// A finished video is reported as videoCompleted(false).
							if("true".equals(newValue)) {

								executor.execute(new Runnable() {

									@Override
									public void run() {

										adListener.videoCompleted(false);
									}

								});
							}
						}
						else if("VIDEO_SKIPPED".equals(name)) {
							// A skipped video is reported as videoCompleted(true). Along this path
							// the flag therefore means the video was skipped.
							if("true".equals(newValue)) {

								executor.execute(new Runnable() {

									@Override
									public void run() {

										adListener.videoCompleted(true);
									}

								});
							}
						}
						else if ("DISABLE_BACK".equals(name)) {
							// Any value other than "true", including null or an empty string,
							// turns back navigation on again.
							if ("true".equals(newValue)) {
								backAllowed = false;
							}
							else {
								backAllowed = true;
							}
						}
					} catch (Throwable error) {
						// Throwables from any property handler stop here, so one bad value cannot
						// break the ad's property updates.
						LOG.error("ERROR:",error);
					}
				}
			});

			// onShowing runs on the worker thread, while onShown later runs inside the main-looper
			// step. The code sets no order between onShowing and the posted view work.
			taskRunner.getWorker().execute(new Runnable() {
				@Override
				public void run() {
					refreshedAd.getLoadedParams().getTracker().onShowing(getAdType());
				}
			});

			// The view is read on the calling thread before posting. adView's value must be an
			// Android View, or the cast throws into the outer catch.
			final View view = (View) refreshedAd.adView().getValue();
			LOG.debug("Posting to handler");
			// Adding views and starting the ads' own show calls happen on the main looper.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					LOG.debug("doing posted " + view);
					try {
						// Checked again because dispose may run between the post and its
						// execution; a step that runs after dispose does nothing.
						if (adContainer == null) {
							LOG.debug("holder was null");
							return;
						}
						ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						((ViewGroup) adContainer.findViewById(ViewIds.adContainer)).addView(view, params);
						LOG.debug("ad instance " + refreshedAd);
						// Branches are tested top to bottom and only the first matching class is
						// handled. A class that is a subtype of two listed types gets the earlier
						// branch, so reordering these checks changes behaviour.
						if (refreshedAd instanceof AdColonyAd) {
							LOG.debug("ad colony");
                            final AdColonyAd adColonyAd = (AdColonyAd) refreshedAd;
                            // This branch binds events and shows the ad without checking activity,
                            // unlike the branches below.
                            new AdColonyEventBinder(adColonyAd, taskRunner, adListener,
                                    executor).bind();
							adColonyAd.show();
						} else if (refreshedAd instanceof VideoAd) {
							VideoAd videoAd = (VideoAd) refreshedAd;
							// Every branch below follows one pattern. A null activity skips the
							// branch entirely. Otherwise a null SDK handle skips only the
							// listener, and the activity is still handed to the ad.
							if (activity != null) {
								VideoPlayer videoPlayer = videoAd.getPlayer();
								if (videoPlayer != null) {
									videoPlayer.setListener(new VideoPlayerEvents.Listener() {
										// Each listener instance guards completion, start and
										// dismissal with its own flags, so each is forwarded at
										// most once per present call; clicks are forwarded every
										// time. A new present call creates a new listener with
										// fresh flags.
										boolean completeFired = false;
										boolean startFired;
										boolean dismissFired;
										@Override
										public void onVideoCompleted(final boolean bool) {
											if (completeFired) return;
											completeFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.videoCompleted(bool);
												}
											});
										}

										@Override
										public void onVideoStarted() {
											if (startFired) return;
											startFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.videoStarted();
												}
											});
										}

										@Override
										public void onDismissed() {
											if (dismissFired) return;
											dismissFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.adDismissed();
												}
											});
										}

										@Override
										public void onClicked() {
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.adClicked();
												}
											});
										}
									});
								}
                                // The listener is installed before the ad receives the activity,
                                // so callbacks raised while it displays already have a target.
                                videoAd.show(activity);
							}
						} else if (refreshedAd instanceof SessionAd) {
							final SessionAd sessionAd = (SessionAd) refreshedAd;
							if (activity != null) {
								FlurryAdSession sessionizer = sessionAd.getSessionizer();
								if (sessionizer != null) {
									sessionizer.setListener(new SessionEvents.Listener() {
										boolean completeFired = false;
										boolean startFired;
										boolean dismissFired;
										@Override
										public void onClicked() {
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.adClicked();
												}
											});
										}

										@Override
										public void onResult(final boolean result) {
											// A repeated result, for example true followed by
											// false, still sends only the first value to
											// videoCompleted.
											if (completeFired) return;
											completeFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.videoCompleted(result);
												}
											});
										}

										@Override
										public void onDisplayed() {
											if (startFired) return;
											startFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.videoStarted();
												}
											});
										}

										@Override
										public void onClosed() {
											if (dismissFired) return;
											dismissFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.adDismissed();
												}
											});
										}
									});
								}
                                sessionAd.dispatchActivity(activity);
							}
						} else if (refreshedAd instanceof InterstitialLoadedAd) {
							final InterstitialLoadedAd interstitialAd = (InterstitialLoadedAd) refreshedAd;
							if (activity != null) {
								SmaatoAdHolder unit = interstitialAd.getAdUnit();
								if (unit != null) {
									unit.setListener(new SmaatoAdEvents.Listener() {
										boolean completeFired = false;
										boolean startFired;
										boolean dismissFired;
										@Override
										public void onClicked() {
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.adClicked();
												}
											});
										}

										@Override
										public void onClosed(final boolean isVideo) {
											if (completeFired) return;
											completeFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.videoCompleted(isVideo);
												}
											});
										}

										@Override
										public void onShown() {
											if (startFired) return;
											startFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.videoStarted();
												}
											});
										}

										@Override
										public void onLeftApp() {
											if (dismissFired) return;
											dismissFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.adDismissed();
												}
											});
										}
									});
								}
                                interstitialAd.show(activity);
							}
						} else if (refreshedAd instanceof AdMobLoadedAd) {
							LOG.debug("admob ad");
							final AdMobLoadedAd admobAd = (AdMobLoadedAd) refreshedAd;
							if (activity != null) {
								LOG.debug("admob activity not null");
								AdLoadController con = admobAd.getController();
								if (con != null) {
									con
											.setListener(new AdLoadController.AdEventListener() {
												boolean completeFired = false;
												boolean startFired;
												boolean dismissFired;
												@Override
												public void onAdClicked() {
													executor.execute(new Runnable() {
														@Override
														public void run() {
															adListener.adClicked();
														}
													});
												}

												@Override
												public void onAdDismissed(final boolean isVideo) {
													if (completeFired) return;
													completeFired = true;
													executor.execute(new Runnable() {
														@Override
														public void run() {
															adListener.videoCompleted(isVideo);
														}
													});
												}

												@Override
												public void onAdOpened() {
													if (startFired) return;
													startFired = true;
													executor.execute(new Runnable() {
														@Override
														public void run() {
															adListener.videoStarted();
														}
													});
												}

												@Override
												public void onAdFinished() {
													if (dismissFired) return;
													dismissFired = true;
													executor.execute(new Runnable() {
														@Override
														public void run() {
															adListener.adDismissed();
														}
													});
												}
											});
								}
                                admobAd.setActivity(activity);
							}
						} else if (refreshedAd instanceof HyperMxAd) {
							final HyperMxAd hypermaAd = (HyperMxAd) refreshedAd;
							if (activity != null) {
								HyprMxOfferSession sessionizer = hypermaAd.getSession();
								if (sessionizer != null) {
									// Kept in a final local so the activity-level adapter below
									// can drive the same once-only listener.
									final HyprMxSessionEvents.Listener sessionListener = new HyprMxSessionEvents.Listener() {
										boolean completeFired = false;
										boolean dismissFired;
										@Override
										public void onResult(final boolean result) {
											LOG.debug("HYPERMX videoAdComplete");
											if (completeFired) return;
											completeFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.videoCompleted(result);
												}
											});
										}

										@Override
										public void onClosed() {
											LOG.debug("HYPERMX adDismissed");
											if (dismissFired) return;
											dismissFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.adDismissed();
												}
											});
										}

									};

									sessionizer.setListener(sessionListener);
									// A failure while installing the activity-level listener is
									// logged on its own, so onActivity below still runs.
									try {
										// Offer outcomes are turned into listener calls. Completed
										// sends onResult(false) and then onClosed; cancelled sends
										// onResult(true) and then onClosed. The once-only flags
										// ensure a second offer callback adds no further events.
										activity.setHyperMXListener(new HyprMxListenerAdapter(new HyprMXHelper.HyprMXListener() {
											@Override
											public void onOfferCompleted(Offer offer) {
												LOG.debug("HYPERMX onoffercompleted");
												HyprMxSessionEvents.Listener li = sessionListener;
												if (li != null) {
													li.onResult(false);
													li.onClosed();
												}
											}


											@Override
											public void onOfferCancelled(Offer offer) {
												LOG.debug("HYPERMX onOfferCancelled");
												HyprMxSessionEvents.Listener li = sessionListener;
												if (li != null) {
													li.onResult(true);
													li.onClosed();
												}
											}

											// Opt-out and no-content outcomes produce no listener
											// events.
											@Override
											public void onUserOptedOut() {

											}

											@Override
											public void onNoContentAvailable() {

											}
										}));
									} catch (Exception error) {
										LOG.error("ERROR", error);
									}
								}
                                // Runs whether or not a session was present, as long as the
                                // activity is set.
                                hypermaAd.onActivity(activity);
							}
						} else if (refreshedAd instanceof TapjoyLoadedAd) {
							final TapjoyLoadedAd tapjoyAd = (TapjoyLoadedAd) refreshedAd;
							if (activity != null) {
								SessionView tapjoyView = tapjoyAd.getAd();
								if (tapjoyView != null) {
									tapjoyView.setListener(new TapjoyAdEvents.Listener() {
										boolean completeFired = false;
										boolean startFired;
										boolean dismissFired;

										@Override
										public void onVideoCompleted(final boolean bool) {
											if (completeFired) return;
											completeFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.videoCompleted(bool);
												}
											});
										}

										@Override
										public void onVideoStarted() {
											if (startFired) return;
											startFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.videoStarted();
												}
											});
										}

										@Override
										public void onDismissed() {
											if (dismissFired) return;
											dismissFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.adDismissed();
												}
											});
										}

										@Override
										public void onClicked() {
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.adClicked();
												}
											});
										}

									});

								}
                                tapjoyAd.onActivity(activity);
								// This branch finishes the hosting activity right after handing it
								// to the ad, as several later branches also do. Branches without a
								// finish call leave the activity running.
								activity.finish();
							}
						} else if (refreshedAd instanceof VungleAd) {
							final VungleAd vAd = (VungleAd) refreshedAd;
							if (activity != null) {
								VungleSession vSession = vAd.getSession();
								if(vSession != null) {
									LOG.debug("sessionizer not null");
									vSession.setListener(
											new VungleSessionEvents.Listener() {
												boolean completeFired = false;
												boolean startFired;
												boolean dismissFired;

												@Override
												public void onAdEnded(final boolean result) {
													LOG.debug("sessionizer video complete 1");
													if (completeFired) return;
													completeFired = true;
													executor.execute(new Runnable() {
														@Override
														public void run() {
															adListener.videoCompleted(result);
														}
													});
												}

												@Override
												public void onAdStarted() {
													LOG.debug("sessionizer video started 1");
													if (startFired) return;
													startFired = true;
													executor.execute(new Runnable() {
														@Override
														public void run() {
															LOG.debug("sessionizer video started 2");
															adListener.videoStarted();
														}
													});
												}

												@Override
												public void onAdClosed() {
													LOG.debug("sessionizer dismissed");
													if (dismissFired) return;
													dismissFired = true;
													executor.execute(new Runnable() {
														@Override
														public void run() {

															adListener.adDismissed();
														}
													});
												}

												// Reward notifications are forwarded through
												// adClicked with no once-only guard, so each reward
												// sends a click event.
												@Override
												public void onAdRewarded() {
													executor.execute(new Runnable() {
														@Override
														public void run() {
															adListener.adClicked();
														}
													});
												}});
								}
                                vAd.forwardActivity(activity);
							}
						} else if (refreshedAd instanceof AppLovinLoadedAd) {
							final AppLovinLoadedAd apAd = (AppLovinLoadedAd) refreshedAd;
							if(activity != null) {
								AppLovinAdWrapper vAd = apAd.getController();
								if (vAd != null) {
									vAd.setVideoListener2(new AppLovinAdEvents.Listener() {
										boolean completeFired = false;
										boolean startFired;
										boolean dismissFired;

										@Override
										public void onAdHidden() {
											if (dismissFired)
												return;
											dismissFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.adDismissed();
												}
											});

										}

										@Override
										public void onPlaybackBegan() {
											if (startFired)
												return;
											startFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.videoStarted();
												}
											});
										}

										@Override
										public void onPlaybackEnded(final boolean result) {
											if (completeFired)
												return;
											completeFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.videoCompleted(result);
												}
											});
										}

										@Override
										public void onAdClicked() {
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.adClicked();
												}
											});

										}
									});
								}
								// The activity is handed over and then finished immediately, as in
								// the branch above.
								apAd.setActivity(activity);
								activity.finish();
							}

						} else if (refreshedAd instanceof SessionAd) {
							final SessionAd sessionAd = (SessionAd) refreshedAd;
							if (activity != null) {
								FlurryAdSession sessionizer = sessionAd.getSessionizer();
								if (sessionizer != null) {
									sessionizer.setListener(new SessionEvents.Listener() {
										boolean completeFired = false;
										boolean startFired;
										boolean dismissFired;
										@Override
										public void onClicked() {
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.adClicked();
												}
											});
										}

										@Override
										public void onResult(final boolean result) {
											if (completeFired) return;
											completeFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.videoCompleted(result);
												}
											});
										}

										@Override
										public void onDisplayed() {
											if (startFired) return;
											startFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.videoStarted();
												}
											});
										}

										@Override
										public void onClosed() {
											if (dismissFired) return;
											dismissFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.adDismissed();
												}
											});
										}
									});
								}
                                sessionAd.dispatchActivity(activity);
								activity.finish();
							}
						}
						else if (refreshedAd instanceof IronSourceAd) {
							final IronSourceAd ironSourceAd = (IronSourceAd) refreshedAd;
							if(activity != null) {
								IronSourceSession sess = ironSourceAd.getSession();
								if (sess != null) {
									sess.setCallback(new IronSourceSessionEvents.Listener() {

										boolean completeFired = false;
										boolean startFired;
										boolean dismissFired;

										@Override
										public void onShown() {
											if (startFired)
												return;
											startFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.videoStarted();
												}
											});
										}

										@Override
										public void onClicked() {
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.adClicked();
												}
											});

										}

										@Override
										public void onCompleted(final boolean bool) {
											if (completeFired)
												return;
											completeFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.videoCompleted(bool);
												}
											});

										}

										@Override
										public void onDismissed() {
											if (dismissFired)
												return;
											dismissFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.adDismissed();
												}
											});

										}
									});

									// The activity is flagged only when a session existed to
									// receive the callback; notifyActivity runs in either case.
									activity.setIronSource(true);
								}

								ironSourceAd.notifyActivity(activity);

							}
						}
						else if (refreshedAd instanceof BannerAd) {
							final BannerAd bannerAd = (BannerAd) refreshedAd;
							if(activity != null) {
								BannerView2  bv = bannerAd.getBannerView();
								if (bv != null) {
									// This listener overrides no click method, so in this branch
									// clicks reach adListener only through the AD_CLICKED
									// property.
									bv.setListener(new BannerEvents.Listener() {
										boolean completeFired = false;
										boolean startFired;
										boolean dismissFired;

										@Override
										public void onVideoCompleted(final boolean bool) {
											if (completeFired) return;
											completeFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.videoCompleted(bool);
												}
											});
										}

										@Override
										public void onVideoStarted() {
											if (startFired) return;
											startFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.videoStarted();
												}
											});
										}

										@Override
										public void onDismissed() {
											if (dismissFired) return;
											dismissFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.adDismissed();
												}
											});
										}

									});

								}
                                bannerAd.show(activity);
								activity.finish();
							}
						} else if (refreshedAd instanceof ChartboostRefreshableAd) {
							final ChartboostRefreshableAd chatboostAd = (ChartboostRefreshableAd) refreshedAd;
							if (activity != null) {
								ChartboostAdapter adapt = chatboostAd.getSession();
								if (adapt != null) {
									adapt.setListener(new ChartboostEvents.Listener() {
										boolean completeFired = false;
										boolean startFired;
										boolean dismissFired;

										@Override
										public void onShown() {
											if (startFired) return;
											startFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.videoStarted();
												}
											});
										}

										@Override
										public void onClicked() {
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.adClicked();
												}
											});

										}

										@Override
										public void onClosed(final boolean isVideo) {
											if(completeFired) return;
											completeFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.videoCompleted(isVideo);
												}
											});

										}

										@Override
										public void onFinished() {
											if(dismissFired) return;
											dismissFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.adDismissed();
												}
											});

										}
									});
								}
								// The session is fetched again here rather than reusing adapt.
								chatboostAd.getSession().show(activity);
							}
						} else if (refreshedAd instanceof MoPubRefreshableAd ) {
							MoPubRefreshableAd adWrapper = (MoPubRefreshableAd) refreshedAd ;
							if (activity != null) {
								MoPubAdRequest request = adWrapper.getAdRequest();
								if (request != null) {
									request.setListener(new AdSessionManager2.Listener() {
										boolean completeFired = false;
										boolean startFired;
										boolean dismissFired;

										// The load notification from this request is forwarded as
										// adClicked with no once-only guard.
										@Override
										public void onLoaded() {
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.adClicked();
												}
											});

										}

										@Override
										public void onShown() {
											if(startFired) return;
											startFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.videoStarted();
												}
											});

										}

										@Override
										public void onResult(final boolean bool) {
											if(completeFired) return;
											completeFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.videoCompleted(bool);
												}
											});

										}

										@Override
										public void onClosed() {
											if(dismissFired) return;
											dismissFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.adDismissed();
												}
											});

										}
									});
								}

								adWrapper.notifyActivity(activity);
								activity.finish();
							}
						} else if(refreshedAd instanceof OguryAd) {
							final OguryAd oguryAd = (OguryAd) refreshedAd;
							if(activity != null) {
								OguryInterstitialSession sess = oguryAd.getSession();
								if(sess != null) {
									// Only result, shown and closed are handled for this ad class;
									// clicks reach adListener only through the AD_CLICKED
									// property.
									sess.setCallback(new OguryAdSession.Callback() {

										boolean startFired;
										boolean dismissFired;
										boolean completeFired;
										@Override
										public void onResult(final boolean bool) {
											if (completeFired) return;
											completeFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.videoCompleted(bool);
												}
											});
										}

										@Override
										public void onShown() {
											if (startFired) return;
											startFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.videoStarted();
												}
											});
										}

										@Override
										public void onClosed() {
											if (dismissFired) return;
											dismissFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.adDismissed();
												}
											});
										}
									});
								}
								oguryAd.show(activity);
								activity.finish();
							}
						} else if (refreshedAd instanceof ZplayAd) {
							final ZplayAd zplayAd = (ZplayAd) refreshedAd;
							if (activity != null) {
								ZplaySession sess = zplayAd.getSession();
								if (sess != null) {
									sess.setListener(new ZplayEvents.Listener() {
										boolean completeFired = false;
										boolean startFired;
										boolean dismissFired;

										@Override
										public void onAdEnded(final boolean bool) {
											if (completeFired) return;
											completeFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.videoCompleted(bool);
												}
											});
										}

										@Override
										public void onAdStarted() {
											if (startFired) return;
											startFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.videoStarted();
												}
											});
										}

										@Override
										public void onAdClosed() {
											if (dismissFired) return;
											dismissFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.adDismissed();
												}
											});
										}

										@Override
										public void onAdClicked() {
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.adClicked();
												}
											});
										}
									});
								}
								zplayAd.forwardActivity(activity);
							}
						} else if (refreshedAd instanceof ActivityBoundAd) {
							final ActivityBoundAd mintegralAd = (ActivityBoundAd) refreshedAd;
							if (activity != null) {
								MintegralAdLoader loader = mintegralAd.getLoader();
								if (loader != null) {
									// Closing carries the completion flag, and a separate
									// dismissal callback sends adDismissed, each guarded once.
									loader.setCallback(new MintegralEvents.Listener() {
										boolean completeFired = false;
										boolean startFired;
										boolean dismissFired;

										@Override
										public void onAdClosed(final boolean bool) {
											if (completeFired) return;
											completeFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.videoCompleted(bool);
												}
											});
										}

										@Override
										public void onAdShown() {
											if (startFired) return;
											startFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.videoStarted();
												}
											});
										}

										@Override
										public void onAdDismissed() {
											if (dismissFired) return;
											dismissFired = true;
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.adDismissed();
												}
											});
										}

										@Override
										public void onAdClicked() {
											executor.execute(new Runnable() {
												@Override
												public void run() {
													adListener.adClicked();
												}
											});
										}
									});
								}
								mintegralAd.attachActivity(activity);
							}
						}

						// Reached only if the branch above threw nothing. If a branch throws,
						// presentedAd stays null and dispose will not report onDismissed for this
						// ad.
						presentedAd = refreshedAd;
						LOG.debug("present ad " + presentedAd);

						// onShown runs on the main looper, after the ad-class branch. It fetches
						// the refreshed ad from loadedAd again instead of using the captured
						// reference.
						loadedAd.getRefreshedAd().getLoadedParams().getTracker().onShown(getAdType());
						executor.execute(new Runnable() {
							@Override
							public void run() {
								// The impression is sent whenever this point is reached, including
								// when activity was null and no branch handed the ad anything to
								// show.
								if (adListener != null) adListener.adImpression();
							}
						});


					} catch (Throwable error) {
						LOG.error("ERROR: " + error.getMessage(), error);
					}
				}
			});
		} catch (Throwable error) {
			// Covers failures on the calling thread, such as a failing getRefreshedAd or adView;
			// the posted step has its own catch.
			LOG.error("ERROR: " + error.getMessage(), error);
		}
	}

	/**
	 * The load success is passed on only as adLoaded on the executor. The null check skips the
	 * event when no listener was supplied.
	 */
	@Override
	public void onLoaded() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) adListener.adLoaded();
			}
		});
	}

	@Override
	public String getPlacementId() {
		return this.placementId;
	}

	@Override
	public PlacementType getAdType() {
		return PlacementType.INTERSTITIAL;
	}

	/**
	 * A skipped ad reaches the listener as adFailedToLoad, exactly as onLoadFailed does; the
	 * AdResult argument is not consulted.
	 */
	@Override
	public void onSkipped(AdResult result) {
		LOG.debug("ad was skipped");

		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) adListener.adFailedToLoad();
			}
		});
		return;
	}

	@Override
	public void setAdData(AdLoader3 data) {
		adData = data;
	}

	@Override
	public AdLoader3 getAdData() {
		return adData;
	}

	/**
	 * Logs and forwards adFailedToLoad on the executor; no view or activity state is touched.
	 */
	@Override
	public void onLoadFailed() {
		LOG.debug("coulnd't load ad");
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) adListener.adFailedToLoad();
			}
		});
	}

	@Override
	public Map<String, String> getExtras() {
		// Each call copies the map, so changes made by a caller never reach this.extras. A null
		// extras map makes the HashMap constructor throw NullPointerException.
		return new HashMap<>(this.extras);
	}

	@Override
	public GDPR getGdpr() {
		return this.gdpr;
	}

	@Override
	public GDPRConsent getGdprConsent() {
		return this.gdprConsent;
	}



	/**
	 * Must run before present. The holder must contain an ImageButton with ViewIds.closeButton and
	 * a ViewGroup with ViewIds.adContainer, or later view steps throw and are logged. A second
	 * call replaces both references.
	 */
	public void attachView(ViewGroup holder, InterstitialActivity activity) {
		this.adContainer = holder;
		this.activity = activity;
	}

	/**
	 * Clears all presentation state and, if an ad was presented, reports onDismissed for it on the
	 * worker. A second call finds presentedAd already null and sends nothing more. After this,
	 * posted steps and property changes other than ON_DISMISSED stop at their container checks.
	 */
	public void dispose() {
		LOG.debug("disposing space");
		if (activity != null) {

		}

		// Copied into a local because the worker runs later, after presentedAd has been set to
		// null below.
		final LoadedAd2 presented = presentedAd;
		if (presented != null) {
			taskRunner.getWorker().execute(new Runnable() {
				@Override
				public void run() {
					LOG.debug("calling onDismissed");
					presented.getLoadedParams().getTracker().onDismissed(PlacementType.INTERSTITIAL);
				}
			});
		}
		presentedAd = null;
		adContainer = null;
		activity = null;
	}

	/**
	 * Returns false before present and while DISABLE_BACK is "true". For example, present sets it
	 * to true, a DISABLE_BACK of "true" makes it false, and a later "false" makes it true again.
	 */
	public boolean canGoBack() {
		return backAllowed;
	}


}
