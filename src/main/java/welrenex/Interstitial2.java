/*
 * Shows a full-screen interstitial ad in an overlay and reports its lifecycle to an
 * AdEventsListener. The constructor builds the overlay from OverlayLoader's view and routes the
 * close button, the back key and the overlay's own callback into close(). present() shows the
 * overlay and subscribes to the ad's string properties. On the main thread it then puts the ad
 * view into the container, picks a branch by the ad's runtime type, attaches an event listener and
 * hands the ad the postitial activity. close() and dispose() dismiss the overlay, report the
 * dismissal and shut down the executor. The fields closed, backEnabled, postitial and currentAd
 * are read from main-thread runnables and listener callbacks.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.welrenex.activities.PostitialActivity;
import com.welrenex.android.AdEventsListener;
import com.welrenex.android.GDPR;
import com.welrenex.android.GDPRConsent;
import com.welrenex.engine.loader.LoadedAd;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves as the callback object for ad loading: it reports placement id, type, params and consent
 * objects, and receives the load, skip and present events.
 */
public class Interstitial2 implements AdClientCallbacks {

	private static final Logger LOG = LoggerFactory
			.getLogger(Interstitial2.class);

	private final String placementId;
	/**
	 * Supplies the handler for tracker updates, the skip notification and the impression callback,
	 * separately from mainHandler, which does the view work.
	 */
	private final ContextHolder dispatcher;
	private final Context context;
	private final AdEventsListener listener;
	/**
	 * Bound to the main looper, so overlay display, adding the ad view and the executor shutdown
	 * all run on the UI thread whatever thread calls present() or dispose().
	 */
	private final MainThreadHandler mainHandler;
	/**
	 * Provides the root overlay view held in holder; present() cancels it before showing an ad.
	 */
	private final OverlayLoader loader;
	/**
	 * The same five-thread pool is also given to the loader and the overlay, so shutting it down
	 * in dispose() or disposeAsync() stops work for all three.
	 */
	private final ExecutorService executor;
	/**
	 * Package-visible so other classes in the package can read it; present() calls begin() once
	 * for each presentation.
	 */
	final SessionState sessionState = new SessionState();

	/**
	 * Root of the overlay layout, searched by id for the close button and the ad container; the
	 * property listener and the main-thread runnable check it for null before using it.
	 */
	private ViewGroup holder;
	/**
	 * Activity handed to the ad in the type-specific branches of present(); each branch that needs
	 * it does nothing when it is null, and dispose() clears it.
	 */
	private PostitialActivity postitial;
	/**
	 * Set by attachActivity() and passed to AdBlankingManager when the overlay reports it has been
	 * shown.
	 */
	private Activity activity;

	/**
	 * Assigned only after the ad view has been added and a branch has run without throwing;
	 * dispose() reads it to report the dismissal to the tracker.
	 */
	private LoadedAd2 currentAd;

	/**
	 * Latched to true by close(); later close() calls return at once, and isNotReady() reports
	 * true from then on.
	 */
	private boolean closed;

	/**
	 * Driven by the DISABLE_BACK property; while false, the back key is consumed and the overlay's
	 * own callback does not close. Each present() resets it to true.
	 */
	private boolean backEnabled = true;

	/**
	 * Full-screen view that hosts holder; set to null by dispose(), after which isNotReady()
	 * reports true.
	 */
	private BlankingView overlay;

	/**
	 * Never handed out directly: getParams() returns a copy.
	 */
	private final Map<String, String> params;

	private final GDPR gdpr;
	private final GDPRConsent gdprConsent;

	@Override
	public String getPlacementId() {
		return placementId;
	}

	@Override
	public PlacementType getAdType() {
		return PlacementType.INTERSTITIAL;
	}

	@Override
	public void onAdSkipped(final AdResult result) {

		LOG.log("ad was skipped");

		dispatcher.getHandler().post(new Runnable() {

			@Override
			public void run() {
				if (listener != null) {
					listener.adFailedToLoad();
				}
			}
		});


	}

	private boolean dismissing;

	/**
	 * Builds the whole view stack up front, so the overlay exists before any ad loads. The loader
	 * gets the application context, while BlankingView gets c itself. All three user exits
	 * (button, back key, overlay callback) end in close().
	 */
	public Interstitial2(ContextHolder dispatcher, Context c,
			String placementId, AdEventsListener listener,
			Map<String, String> params, GDPR gdpr, GDPRConsent gdprConsent

	) {

		this.gdpr = gdpr;
		this.gdprConsent = gdprConsent;

		this.params = params;
		this.placementId = placementId;
		this.dispatcher = dispatcher;

		context = c;
		this.listener = listener;

		// Posts made through this handler run on the UI thread, which is where the view work in
		// present() and the executor shutdown in dispose() take place.
		mainHandler = new MainThreadHandler(Looper.getMainLooper());

		// The provider object is stored as executor and passed to both the loader and the overlay,
		// so all three share these five threads.
		ExecutorProvider exe = new ExecutorProvider(Executors.newFixedThreadPool(5));

		executor = exe;

		loader = new OverlayLoader(c.getApplicationContext(), exe);

		holder = loader.getView();

		// A tap on the close button always closes, whatever backEnabled says; only the back key
		// and the overlay callback honour DISABLE_BACK.
		holder.findViewById(ViewIds.CLOSE_BUTTON).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						close();
					}
				});

		// Android delivers both the key-down and the key-up event to this listener, so one back
		// press can call close() twice; the closed flag turns the second call into a no-op.
		// Returning true while back is disabled consumes the event, so nothing else reacts to it;
		// after close() it returns false and the event keeps propagating.
		holder.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (!backEnabled) {
						return true;
					}
					close();
				}

				return false;
			}
		});

		// The overlay is touchable and not transparent, runs its work on the shared executor, and
		// calls the final callback to ask for a close. That request is ignored while DISABLE_BACK
		// is in force, so the ad can keep the user on screen.
		overlay = new BlankingView(c, holder,
				BlankingView.BlankingMode.TOUCHABLE_NOT_TRANSPARENT, true, exe,
				new Callback2<Void, Void>() {

					@Override
					public Void call(Void oi) {

						if (backEnabled) {
							close();
						}

						return null;
					}

				});

		// Pinning the overlay at the origin with MATCH_PARENT in both dimensions makes it cover
		// its whole parent.
		overlay.setX(0);
		overlay.setY(0);

		overlay.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

		overlay.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

	}

	/**
	 * Shared exit path for the close button, back key and overlay callback; the closed flag limits
	 * it to one run per instance.
	 */
	private void close() {

		if (closed) {
			//not accepting duplicate calls
			return;
		}

		LOG.log("close clicked " + postitial);

		// Taken before dispose(), because dispose() sets postitial to null; without this copy the
		// finish() call below would never be reached.
		final PostitialActivity act = postitial;

		// Set before any teardown, so a re-entrant call triggered by dismissing the overlay
		// returns early instead of tearing down twice.
		closed = true;

		// dispose() dismisses the overlay again; the call here runs first, so the overlay starts
		// hiding even if dispose() fails.
		overlay.dismiss();

		// A failure inside dispose() is only logged, so the postitial activity is still finished.
		try {
			dispose();
		} catch (Throwable e) {
			LOG.error("ERROR:", e);
		}

		if (act != null) {
			act.finish();
		}

	}

	public void markDismissing() {
		dismissing = true;
	}

	/**
	 * Setup runs on the calling thread: cancel the loader, post the overlay display, subscribe to
	 * properties and fetch the ad view. The two main-thread runnables go through mainHandler in
	 * this order, so the overlay is queued to show before the ad view is queued for insertion. The
	 * runnable reads postitial and activity when it runs, not when present() is called, so
	 * setPostitial() only has to happen before the UI thread gets to it.
	 */
	@Override
	public void present(final LoadedAd loadedAd) {
		
		// Stops any load still running in the loader, whose view is already serving as holder for
		// this presentation.
		loader.cancel();

		sessionState.begin();

		LOG.log("present " + activity);
		try {

			mainHandler.post(new Runnable() {

				@Override
				public void run() {

					LOG.log("showing overlay");

					// The first callback tells AdBlankingManager the ad is shown, using whatever
					// activity is attached at that moment, which is null if attachActivity() was
					// never called. The second callback does nothing.
					overlay.show(new Callback2<Void, Boolean>() {

						@Override
						public Void call(Boolean oi) {

							AdBlankingManager.getInstance()
									.init(activity).onAdShown();

							return null;
						}
					}, new Callback2<Void, Void>() {

						@Override
						public Void call(Void oi) {
							return null;
						}
					});

				}
			});

			LOG.log("presenting1 " + loadedAd);

			LOG.log("presenting " + loadedAd);

			// All later work uses the refreshed ad object; the impression report near the end
			// fetches it again through loadedAd.getRefreshedAd().
			final LoadedAd2 refreshedAd = loadedAd
					.getRefreshedAd();

			// Clears any DISABLE_BACK state left over from an earlier ad shown by this instance.
			backEnabled = true;

			// The ad reports events as name/value string pairs. Most events fire only on the
			// exact, case-sensitive value "true"; any other value is ignored. DISABLE_BACK
			// differs: any value other than "true" turns back handling on again.
			refreshedAd.getPropertyStates().addListener(
					new PropertyListener() {

						@Override
						public void onPropertyChanged(String name,
								String value, String oldValue) {

							LOG.log("updated property " + name + " "
									+ value);

							try {

								// Checked before the holder test and outside the else-if chain, so
								// a dismissal is forwarded even when holder is null. postitial is
								// finished only if FINISH_ON_DISMISS reads "true" at the time of
								// this event.
								if ("ON_DISMISSED".equals(name)) {
									if ("true".equals(value)) {

										LOG.log("ON_DISMISSED event ");

										// Listener calls are handed to the shared small pool
										// rather than made inline, so they do not run on the
										// thread that changed the property.
										ExecutorHolder.getInstance().getSmallPool()
												.execute(new Runnable() {

													@Override
													public void run() {
														listener.adDismissed();
													}
												});

										if (postitial != null) {
											if ("true".equals(refreshedAd
													.getPropertyStates()
													.getProperty(
															"FINISH_ON_DISMISS"))) {

												postitial.finish();
											}
										}
									}
								}

								// Every property handled below changes the close button, which
								// lives inside holder.
								if (holder == null) {
									return;
								}

								final ImageButton dimissButton = (ImageButton) holder
										.findViewById(ViewIds.CLOSE_BUTTON);

								// Example: a value of "32" is parsed to 32 and passed through
								// DisplayUtils.toPixels with the app resources for both width and
								// height. Blank values are skipped. A non-numeric value throws
								// NumberFormatException, which the catch below logs. The cast
								// requires the button's layout params to be RelativeLayout ones.
								if ("INTERSTITIAL_CLOSE_SIZE"
										.equals(name)) {
									if (value != null
											&& !value.trim().equals("")) {
										int size = Integer.parseInt(value);
										RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dimissButton
												.getLayoutParams();
										params.width = DisplayUtils
												.toPixels(
														context
																.getResources(),
														size);
										params.height = DisplayUtils
												.toPixels(
														context
																.getResources(),
														size);

										// Re-applying the params through the parent makes the new
										// size take effect; if the parent is not a ViewGroup, the
										// params object has still been changed.
										ViewParent parent = dimissButton
												.getParent();

										if ((parent instanceof ViewGroup)) {
											final ViewGroup vg = (ViewGroup) parent;
											vg.updateViewLayout(
													dimissButton, params);

										}

									}
								} else if ("HIDE_INTERSTITIAL_CLOSE"
										.equals(name)) {
									// Only hides the button; no property handled here makes it
									// visible again, though the back key and overlay callback
									// still work while back is enabled.
									if ("true".equals(value)) {
										dimissButton
												.setVisibility(View.GONE);
									}
								} else if ("AD_CLICKED"
										.equals(name)) {

									if ("true"
											.equals(value)) {

										LOG.log("AD_CLICKED event ");

										ExecutorHolder
												.getInstance()
												.getSmallPool()
												.execute(
														new Runnable() {

															@Override
															public void run() {
																listener.adClicked();
															}
														});

									}
								} else if ("VIDEO_STARTED".equals(name)) {

									if ("true"
											.equals(value)) {
										ExecutorHolder
												.getInstance()
												.getSmallPool()
												.execute(
														new Runnable() {

															@Override
															public void run() {
																listener.videoStarted();
															}
														});

									}

								} else if ("VIDEO_DONE".equals(name)) {
									if ("true"
											.equals(value)) {
										ExecutorHolder
												.getInstance()
												.getSmallPool()
												.execute(
														new Runnable() {

															@Override
															public void run() {
																listener.videoCompleted(false);
															}
														});

									}
								} else if ("VIDEO_SKIPPED".equals(name)) {
									if ("true"
											.equals(value)) {
										ExecutorHolder
												.getInstance()
												.getSmallPool()
												.execute(
														new Runnable() {

															@Override
															public void run() {
																listener.videoCompleted(true);
															}
														});

									}
								} else if ("DISABLE_BACK".equals(name)) {
									// Example: "true" disables back, while "false", "TRUE" or null
									// all set backEnabled to true, because equals is exact and
									// case-sensitive.
									if ("true".equals(value)) {
										backEnabled = false;
									} else {
										backEnabled = true;
									}
								}

							} catch (Throwable e) {
								LOG.error("ERROR:", e
								);
							}

						}
					});

			// The tracker learns the ad type on the dispatcher's thread, separately from the
			// impression report sent later from the main-thread runnable.
			dispatcher.getHandler().post(new Runnable() {

				@Override
				public void run() {
					refreshedAd.getLoadedParams().getTracker().setAdType(getAdType());

				}
			});

			// The ad view is fetched on the calling thread and only attached to the hierarchy
			// inside the main-thread runnable below.
			final View view = (View)refreshedAd.adView().getValue();

			LOG.log("Posting to handler");

			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					LOG.log("doing posted " + view);

						try {

							// With no holder, nothing is attached, currentAd is not set and no
							// impression is reported.
							if (holder == null) {
								LOG.log("holder was null");
								return;
							}

							// The ad view fills the AD_CONTAINER view, which must be a ViewGroup
							// for the cast to succeed.
							ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT);

							ViewGroup stub = (ViewGroup) holder
									.findViewById(ViewIds.AD_CONTAINER);

							// Android throws IllegalStateException if this view already has a
							// parent; the catch at the end logs it, and then no branch runs and no
							// impression is counted.
							stub.addView(view, params);

							LOG.log("ad instance " + refreshedAd);

							// The instanceof tests run in order and the first match wins; an ad
							// that matches none is still recorded as currentAd and counted as an
							// impression. This first branch binds its events through a dedicated
							// binder and shows the ad without needing postitial.
							if (refreshedAd instanceof AdColonyAd) {

								LOG.log("ad colony");

								AdColonyAd ad = (AdColonyAd) refreshedAd;

								AdColonyEventBinder binder = new AdColonyEventBinder(
										ad, dispatcher,
										listener,
										ExecutorHolder.getInstance()
												.getSmallPool());

								binder.bind();

								ad.show();

							} else if (refreshedAd instanceof VideoAd) {
								// This branch and most of those below install a listener that
								// forwards started, completed and dismissed at most once each,
								// using per-listener flags, while clicks are forwarded every time.
								// Example: if the player reports completion twice, the second call
								// sees completed == true and returns.
								VideoAd ad = (VideoAd) refreshedAd;

								if (postitial != null) {

									VideoPlayer player = ad.getPlayer();

									if (player != null) {

										player.setListener(new VideoPlayerEvents.VideoPlayerListener() {

											boolean completed = false;

											@Override
											public void onVideoCompleted(
													final boolean skipped) {
												if (completed) {
													return;
												}
												completed = true;
												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.videoCompleted(skipped);
																	}
																});
											}

											boolean started;

											@Override
											public void onVideoStarted() {

												if (started) {
													return;
												}

												started = true;

												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.videoStarted();
																	}
																});
											}
											boolean dismissed;

											@Override
											public void onAdDismissed() {
												if (dismissed) {
													return;
												}
												dismissed = true;
												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.adDismissed();
																	}
																});
											}

											@Override
											public void onAdClicked() {
												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.adClicked();
																	}
																});
											}

										});

									}

									// The ad is shown with postitial even when it exposes no
									// player, in which case no events are forwarded from it.
									ad.show(postitial);
								}

							} else if (refreshedAd instanceof SessionAd) {
								// Same pattern as the branch above, but the events come from the
								// session object and the ad receives postitial through
								// dispatchActivity().
								SessionAd ad = (SessionAd) refreshedAd;

								if (postitial != null) {

									FlurryAdSession session = ad
											.getSessionizer();

									if (session != null) {

										session.setListener(new SessionEvents.SessionListener() {

											boolean completed = false;

											@Override
											public void onVideoCompleted(
													final boolean skipped) {
												if (completed) {
													return;
												}
												completed = true;
												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.videoCompleted(skipped);
																	}
																});
											}

											boolean started;

											@Override
											public void onVideoStarted() {

												if (started) {
													return;
												}
												started = true;

												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.videoStarted();
																	}
																});
											}

											boolean dismissed;

											@Override
											public void onAdDismissed() {
												if (dismissed) {
													return;
												}
												dismissed = true;
												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.adDismissed();
																	}
																});
											}

											@Override
											public void onAdClicked() {

												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.adClicked();
																	}
																});
											}

										});

									}

									ad.dispatchActivity(postitial);
								}

							} else if (refreshedAd instanceof InterstitialLoadedAd) {
								InterstitialLoadedAd ad = (InterstitialLoadedAd) refreshedAd;

								// The local variable holder hides the field of the same name
								// inside this block, so holder here means the ad unit, not the
								// overlay root.
								if (postitial != null) {

									SmaatoAdHolder holder = ad.getAdUnit();

									if (holder != null) {

										holder.setListener(new SmaatoEvents.AdListener2() {

											boolean completed = false;

											@Override
											public void onVideoCompleted(
													final boolean skipped) {
												if (completed) {
													return;
												}
												completed = true;
												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.videoCompleted(skipped);
																	}
																});
											}

											boolean started;

											@Override
											public void onVideoStarted() {

												if (started) {
													return;
												}
												started = true;

												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.videoStarted();
																	}
																});
											}

											boolean dismissed;

											@Override
											public void onAdDismissed() {
												if (dismissed) {
													return;
												}
												dismissed = true;
												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.adDismissed();
																	}
																});
											}

											@Override
											public void onAdClicked() {

												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.adClicked();
																	}
																});
											}

										});

									}

                                    ad.show(postitial);
								}

							} else if (refreshedAd instanceof AdMobLoadedAd) {
								LOG.log("admob ad");
								AdMobLoadedAd ad = (AdMobLoadedAd) refreshedAd;

								if (postitial != null) {

									LOG.log("admob activity not null");

									AdLoadController controller = ad.getController();

									if (controller != null) {

										// Fields such as completed, started and dismissed may be
										// declared after the methods that use them; they are still
										// instance fields initialised when the listener object is
										// created, so their place in the class body does not
										// matter.
										controller.setListener(new AdLoadController.AdEventListener() {

											@Override
											public void onVideoCompleted(
													final boolean skipped) {
												if (completed) {
													return;
												}
												completed = true;
												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.videoCompleted(skipped);
																	}
																});
											}

											boolean completed = false;

											@Override
											public void onVideoStarted() {

												if (started) {
													return;
												}
												started = true;

												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.videoStarted();
																	}
																});
											}

											boolean started;

											@Override
											public void onAdDismissed() {
												if (dismissed) {
													return;
												}
												dismissed = true;
												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.adDismissed();
																	}
																});
											}

											boolean dismissed;

											@Override
											public void onAdClicked() {

												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.adClicked();
																	}
																});
											}

										});

									}

                                    // This branch hands postitial to the ad with setActivity()
                                    // rather than showing it, and leaves the activity open.
                                    ad.setActivity(postitial);
								}

							} else if (refreshedAd instanceof HyperMxAd) {
								HyperMxAd ad = (HyperMxAd) refreshedAd;

								if (postitial != null) {

									HyprMxOfferSession session = ad.getSession();

									if (session != null) {

										// Only two events are forwarded here: the result is
										// reported as a video completion and the close as a
										// dismissal. No start or click events are forwarded from
										// this listener.
										session.setListener(new HyprMxEvents.HyprMxSessionListener() {

											@Override
											public void onResult(
													final boolean completed) {
												LOG.log("HYPERMX videoAdComplete");

												// The parameter completed hides the field, so
												// this.completed is the once-only flag, while the
												// bare completed inside the Runnable is the value
												// passed to videoCompleted.
												if (this.completed) {
													return;
												}
												this.completed = true;
												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.videoCompleted(completed);
																	}
																});
											}

											boolean completed = false;

											@Override
											public void onClosed() {
												LOG.log("HYPERMX adDismissed");

												if (dismissed) {
													return;
												}
												dismissed = true;
												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.adDismissed();
																	}
																});
											}

											boolean dismissed;

										});

									}

									ad.onActivity(postitial);
								}
							} else if (refreshedAd instanceof TapjoyLoadedAd) {
								TapjoyLoadedAd ad = (TapjoyLoadedAd) refreshedAd;

								if (postitial != null) {

                                    SessionView session = ad.getAd();

									if (session != null) {

										session.setListener(new TapjoyEvents.Listener() {

                                            @Override
                                            public void onVideoCompleted(
                                                    final boolean skipped) {
                                                if (completed) {
                                                    return;
                                                }
                                                completed = true;
                                                ExecutorHolder.getInstance()
                                                        .getSmallPool()
                                                        .execute(
                                                                new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        listener.videoCompleted(skipped);
                                                                    }
                                                                });
                                            }

                                            boolean completed = false;

                                            @Override
                                            public void onVideoStarted() {

                                                if (started) {
                                                    return;
                                                }
                                                started = true;

                                                ExecutorHolder.getInstance()
                                                        .getSmallPool()
                                                        .execute(
                                                                new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        listener.videoStarted();
                                                                    }
                                                                });
                                            }

                                            boolean started;

                                            @Override
                                            public void onAdDismissed() {
                                                if (dismissed) {
                                                    return;
                                                }
                                                dismissed = true;
                                                ExecutorHolder.getInstance()
                                                        .getSmallPool()
                                                        .execute(
                                                                new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        listener.adDismissed();
                                                                    }
                                                                });
                                            }

                                            boolean dismissed;

                                            @Override
                                            public void onAdClicked() {
                                                ExecutorHolder.getInstance()
                                                        .getSmallPool()
                                                        .execute(
                                                                new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        listener.adClicked();
                                                                    }
                                                                });
                                            }
                                        });

									}

                                    // After handing postitial to the ad, this branch finishes it
                                    // straight away. Branches without such a call leave it open
                                    // until close() or a dismissal with FINISH_ON_DISMISS finishes
                                    // it.
                                    ad.onActivity(postitial);

									postitial.finish();
								}
							} else if (refreshedAd instanceof VungleAd) {
								VungleAd ad = (VungleAd) refreshedAd;

								if (postitial != null) {

                                    VungleSession session = ad.getSession();

									if (session != null) {

                                        LOG.log("sessionizer not null");

										// The log lines mark each event both when it arrives and
										// when it runs on the small pool, so the two steps can be
										// told apart in the log.
										session.setListener(new VungleEvents.Listener() {

                                            @Override
                                            public void onVideoCompleted(
                                                    final boolean skipped) {

                                                LOG.log("sessionizer video complete 1");

                                                if (completed) {
                                                    return;
                                                }
                                                completed = true;
                                                ExecutorHolder.getInstance()
                                                        .getSmallPool()
                                                        .execute(
                                                                new Runnable() {

                                                                    @Override
                                                                    public void run() {

                                                                        LOG.log("sessionizer video complete 2");

                                                                        listener.videoCompleted(skipped);
                                                                    }
                                                                });
                                            }

                                            boolean completed = false;

                                            @Override
                                            public void onVideoStarted() {

                                                LOG.log("sessionizer video started 1");

                                                if (started) {
                                                    return;
                                                }
                                                started = true;

                                                ExecutorHolder.getInstance()
                                                        .getSmallPool()
                                                        .execute(
                                                                new Runnable() {

                                                                    @Override
                                                                    public void run() {

                                                                        LOG.log("sessionizer video started 2");

                                                                        listener.videoStarted();
                                                                    }
                                                                });
                                            }

                                            boolean started;

                                            @Override
                                            public void onAdDismissed() {


                                                LOG.log("sessionizer dismissed");


                                                if (dismissed) {
                                                    return;
                                                }
                                                dismissed = true;
                                                ExecutorHolder.getInstance()
                                                        .getSmallPool()
                                                        .execute(
                                                                new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        listener.adDismissed();
                                                                    }
                                                                });
                                            }

                                            boolean dismissed;

                                            @Override
                                            public void onAdClicked() {
                                                ExecutorHolder.getInstance()
                                                        .getSmallPool()
                                                        .execute(
                                                                new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        listener.adClicked();
                                                                    }
                                                                });
                                            }
                                        });

									}

                                    // This ad receives postitial through forwardActivity() and the
                                    // activity stays open.
                                    ad.forwardActivity(postitial);
								}
							} else if (refreshedAd instanceof AppLovinLoadedAd) {
								AppLovinLoadedAd ad = (AppLovinLoadedAd) refreshedAd;

								if (postitial != null) {

									AppLovinAdWrapper controller = ad.getController();

									if (controller != null) {

										// Playback ended, began and hidden are mapped to
										// videoCompleted, videoStarted and adDismissed; clicks go
										// to adClicked on every call.
										controller.setVideoListener2(new AppLovinEvents.VideoListener() {

											@Override
											public void onPlaybackEnded(
													final boolean skipped) {
												if (completed) {
													return;
												}
												completed = true;
												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {
																	@Override
																	public void run() {
																		listener.videoCompleted(skipped);
																	}
																});
											}

											boolean completed = false;

											@Override
											public void onPlaybackBegan() {

												if (started) {
													return;
												}
												started = true;

												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {
																	@Override
																	public void run() {
																		listener.videoStarted();
																	}
																});

											}

											boolean started;

											@Override
											public void onAdHidden() {

												if (dismissed) {
													return;
												}
												dismissed = true;
												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {
																	@Override
																	public void run() {
																		listener.adDismissed();
																	}
																});
											}

											boolean dismissed;

											@Override
											public void onAdClicked() {
												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {
																	@Override
																	public void run() {
																		listener.adClicked();
																	}
																});

											}

										});

									}

                                    ad.setActivity(postitial);

									// Finished at once, like the other branches that call finish()
									// right after handing over the activity.
									postitial.finish();
								}
							}

							else if (refreshedAd instanceof SessionAd) {
								SessionAd ad = (SessionAd) refreshedAd;

								if (postitial != null) {

									FlurryAdSession session = ad
											.getSessionizer();

									if (session != null) {

										session.setListener(new SessionEvents.SessionListener() {

											boolean completed = false;

											@Override
											public void onVideoCompleted(
													final boolean skipped) {
												if (completed) {
													return;
												}
												completed = true;
												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.videoCompleted(skipped);
																	}
																});
											}

											boolean started;

											@Override
											public void onVideoStarted() {

												if (started) {
													return;
												}
												started = true;

												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.videoStarted();
																	}
																});
											}

											boolean dismissed;

											@Override
											public void onAdDismissed() {
												if (dismissed) {
													return;
												}
												dismissed = true;
												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.adDismissed();
																	}
																});
											}

											@Override
											public void onAdClicked() {

												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.adClicked();
																	}
																});
											}

										});

									}

									ad.dispatchActivity(postitial);

									postitial.finish();
								}

							} else if (refreshedAd instanceof IronSourceAd) {
								IronSourceAd ad = (IronSourceAd) refreshedAd;

								if (postitial != null) {

									IronSourceSession session = ad
											.getSession();

									if (session != null) {

										// The session uses a callback interface: onShown is
										// reported as videoStarted, onCompleted as videoCompleted,
										// onDismissed as adDismissed, and onClicked as adClicked.
										session.setCallback(new IronSourceEvents.SessionCallback() {

											boolean completed = false;

											@Override
											public void onCompleted(
													final boolean skipped) {
												if (completed) {
													return;
												}
												completed = true;
												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.videoCompleted(skipped);
																	}
																});
											}

											boolean started;

											@Override
											public void onShown() {

												if (started) {
													return;
												}
												started = true;

												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.videoStarted();
																	}
																});
											}

											boolean dismissed;

											@Override
											public void onDismissed() {
												if (dismissed) {
													return;
												}
												dismissed = true;
												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.adDismissed();
																	}
																});
											}

											@Override
											public void onClicked() {

												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.adClicked();
																	}
																});
											}

										});

									}

									// The ad receives postitial through notifyActivity() and the
									// activity stays open.
									ad.notifyActivity(postitial);
								}

							} else if (refreshedAd instanceof BannerAd) {
								BannerAd ad = (BannerAd) refreshedAd;

                                if (postitial != null) {

                                    BannerView2 session = ad.getView();

                                    if (session != null) {

                                        // This listener forwards started, completed and dismissed,
                                        // but no click events.
                                        session.setListener(new BannerEvents.BannerListener() {

                                            @Override
                                            public void onVideoCompleted(
                                                    final boolean skipped) {
                                                if (completed) {
                                                    return;
                                                }
                                                completed = true;
                                                ExecutorHolder.getInstance()
                                                        .getSmallPool()
                                                        .execute(
                                                                new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        listener.videoCompleted(skipped);
                                                                    }
                                                                });
                                            }

                                            boolean completed = false;

                                            @Override
                                            public void onVideoStarted() {

                                                if (started) {
                                                    return;
                                                }
                                                started = true;

                                                ExecutorHolder.getInstance()
                                                        .getSmallPool()
                                                        .execute(
                                                                new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        listener.videoStarted();
                                                                    }
                                                                });
                                            }

                                            boolean started;

                                            @Override
                                            public void onAdDismissed() {
                                                if (dismissed) {
                                                    return;
                                                }
                                                dismissed = true;
                                                ExecutorHolder.getInstance()
                                                        .getSmallPool()
                                                        .execute(
                                                                new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        listener.adDismissed();
                                                                    }
                                                                });
                                            }

                                            boolean dismissed;

                                        });

                                    }

                                    ad.show(postitial);

                                    // The activity is finished right after show() returns.
                                    postitial.finish();
                                }

							} else if (refreshedAd instanceof ChartboostRefreshableAd) {
								final ChartboostRefreshableAd ad = (ChartboostRefreshableAd) refreshedAd;

								if (postitial != null) {

									ChartboostAdapter session = ad.getSession();

									if (session != null) {

										// onClosed passes its argument on as the videoCompleted
										// value, onShown counts as the start and onFinished as the
										// dismissal.
										session.setListener(new ChartboostEvents.Listener() {

											@Override
											public void onClosed(
													final boolean completed) {
												// this.completed is the once-only flag, while the
												// bare completed in the Runnable is the argument
												// passed to onClosed.
												if (this.completed) {
													return;
												}
												this.completed = true;
												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.videoCompleted(completed);
																	}
																});
											}

											boolean completed = false;

											@Override
											public void onShown() {

												if (started) {
													return;
												}
												started = true;

												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.videoStarted();
																	}
																});
											}

											boolean started;

											@Override
											public void onFinished() {
												if (dismissed) {
													return;
												}
												dismissed = true;
												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.adDismissed();
																	}
																});
											}

											boolean dismissed;

											@Override
											public void onClicked() {
												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {
																	@Override
																	public void run() {
																		listener.adClicked();
																	}
																});

											}

										});

									}

									// The ad is shown through its session object, which receives
									// postitial directly.
									ad.getSession().show(postitial);
								}

							} else if (refreshedAd instanceof MoPubRefreshableAd) {
								final MoPubRefreshableAd ad = (MoPubRefreshableAd) refreshedAd;

								if (postitial != null) {

									MoPubAdRequest session = ad.getAdRequest();

									if (session != null) {

										// The completed argument of onVideoCompleted is passed to
										// the listener unchanged; this.completed is the once-only
										// flag.
										session.setListener(new AdSessionManager2.Listener() {

											@Override
											public void onVideoCompleted(
													final boolean completed) {
												if (this.completed) {
													return;
												}
												this.completed = true;
												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.videoCompleted(completed);
																	}
																});
											}

											boolean completed = false;

											@Override
											public void onVideoStarted() {

												if (started) {
													return;
												}
												started = true;

												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.videoStarted();
																	}
																});
											}

											boolean started;

											@Override
											public void onAdDismissed() {
												if (dismissed) {
													return;
												}
												dismissed = true;
												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.adDismissed();
																	}
																});
											}

											boolean dismissed;

											@Override
											public void onAdClicked() {
												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.adClicked();
																	}
																});

											}

										});

									}

									// Handed over through notifyActivity(), after which the
									// activity is finished.
									ad.notifyActivity(postitial);

									postitial.finish();
								}

							}

                            else if (refreshedAd instanceof OguryAd) {
								final OguryAd ad = (OguryAd) refreshedAd;

								if (postitial != null) {

									OguryInterstitialSession session = ad.getSession();

									if (session != null) {

										// Result, shown and closed are mapped to videoCompleted,
										// videoStarted and adDismissed; no click event is
										// forwarded here.
										session.setCallback(new OguryEvents.Callback() {

											@Override
											public void onResult(
													final boolean completed) {
												if (this.completed) {
													return;
												}
												this.completed = true;
												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.videoCompleted(completed);
																	}
																});
											}

											boolean completed = false;

											@Override
											public void onShown() {

												if (started) {
													return;
												}
												started = true;

												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.videoStarted();
																	}
																});
											}

											boolean started;

											@Override
											public void onClosed() {
												if (dismissed) {
													return;
												}
												dismissed = true;
												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.adDismissed();
																	}
																});
											}

											boolean dismissed;

										});

									}

                                    ad.show(postitial);

									postitial.finish();
								}

							}  else if (refreshedAd instanceof ZplayAd) {
                                final ZplayAd ad = (ZplayAd) refreshedAd;

                                if (postitial != null) {

                                    ZplaySession session = ad.getSession();

                                    if (session != null) {

                                        // Same four-event pattern as the earlier listeners; the ad
                                        // receives postitial through forwardActivity() and the
                                        // activity stays open.
                                        session.setListener(new ZplayEvents.ZplayListener() {

                                            @Override
                                            public void onVideoCompleted(
                                                    final boolean skipped) {
                                                if (completed) {
                                                    return;
                                                }
                                                completed = true;
                                                ExecutorHolder.getInstance()
                                                        .getSmallPool()
                                                        .execute(
                                                                new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        listener.videoCompleted(skipped);
                                                                    }
                                                                });
                                            }

                                            boolean completed = false;

                                            @Override
                                            public void onVideoStarted() {

                                                if (started) {
                                                    return;
                                                }
                                                started = true;

                                                ExecutorHolder.getInstance()
                                                        .getSmallPool()
                                                        .execute(
                                                                new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        listener.videoStarted();
                                                                    }
                                                                });
                                            }

                                            boolean started;

                                            @Override
                                            public void onAdDismissed() {
                                                if (dismissed) {
                                                    return;
                                                }
                                                dismissed = true;
                                                ExecutorHolder.getInstance()
                                                        .getSmallPool()
                                                        .execute(
                                                                new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        listener.adDismissed();
                                                                    }
                                                                });
                                            }

                                            boolean dismissed;

                                            @Override
                                            public void onAdClicked() {
                                                ExecutorHolder.getInstance()
                                                        .getSmallPool()
                                                        .execute(
                                                                new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        listener.adClicked();
                                                                    }
                                                                });

                                            }

                                        });

                                    }

                                    ad.forwardActivity(postitial);

                                }

                            } else if (refreshedAd instanceof ActivityBoundAd) {
								final ActivityBoundAd ad = (ActivityBoundAd) refreshedAd;

								if (postitial != null) {

									MintegralAdLoader session = ad.getLoader();

									if (session != null) {

										// onAdClosed passes its argument on as the videoCompleted
										// value, onAdShown counts as the start, onAdDismissed as
										// the dismissal, and clicks are forwarded on every call.
										session.setCallback(new MintegralEvents.AdCallback() {

											@Override
											public void onAdClosed(
													final boolean completed) {
												if (this.completed) {
													return;
												}
												this.completed = true;
												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.videoCompleted(completed);
																	}
																});
											}

											boolean completed = false;

											@Override
											public void onAdShown() {

												if (started) {
													return;
												}
												started = true;

												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.videoStarted();
																	}
																});
											}

											boolean started;

                                            @Override
                                            public void onAdDismissed() {
                                                if (dismissed) {
                                                    return;
                                                }
                                                dismissed = true;
                                                ExecutorHolder.getInstance()
                                                        .getSmallPool()
                                                        .execute(
                                                                new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        listener.adDismissed();
                                                                    }
                                                                });
                                            }

                                            boolean dismissed;

                                            @Override
											public void onAdClicked() {
												ExecutorHolder.getInstance()
														.getSmallPool()
														.execute(
																new Runnable() {

																	@Override
																	public void run() {
																		listener.adClicked();
																	}
																});

											}

										});

									}

                                    ad.attachActivity(postitial);
								}

							}

							// Reached only if view insertion and the branch ran without throwing;
							// otherwise currentAd keeps its old value and dispose() reports
							// nothing for this ad.
							currentAd = refreshedAd;

							LOG.log("present ad " + currentAd);

							// The impression goes to the tracker on the UI thread first, then the
							// listener is told on the dispatcher's thread.
							loadedAd.getRefreshedAd().getLoadedParams()
									.getTracker().onImpression(getAdType());

							dispatcher.getHandler().post(new Runnable() {

								@Override
								public void run() {
									if (listener != null) {
										listener.adImpression();
									}
								}
							});

						} catch (Throwable ex) {
							LOG.error("ERROR: " + ex.getMessage(), ex);
						}


				}
			});

		} catch (Throwable ex) {
			// Covers only the setup on the calling thread; the runnables posted above run later
			// and have their own catch blocks.
			LOG.error("ERROR: " + ex.getMessage(), ex);
		}

	}

	/**
	 * Each load outcome reaches the listener on the small pool, and only when a listener was
	 * given.
	 */
	@Override
	public void onAdLoaded() {

		ExecutorHolder.getInstance().getSmallPool()
				.execute(new Runnable() {

					@Override
					public void run() {
						if (listener != null) {
							listener.adLoaded();
						}

					}
				});
	}

	/**
	 * Holds whatever loader object the caller hands to setResponse(); nothing else in this class
	 * reads it.
	 */
	public AdLoader3 response;

	@Override
	public void setResponse(AdLoader3 response) {
		this.response = response;
	}

	@Override
	public AdLoader3 getResponse() {
		return response;
	}

	@Override
	public void onLoadFailed() {

		LOG.log("coulnd't load ad");

		ExecutorHolder.getInstance().getSmallPool()
				.execute(new Runnable() {

					@Override
					public void run() {
						if (listener != null) {
							listener.adFailedToLoad();
						}
					}
				});
	}


    /**
     * Returns a fresh copy on each call, so callers can change the map without affecting this
     * instance; the HashMap constructor throws NullPointerException if params is null.
     */
    @Override
	public Map<String, String> getParams() {
		return new HashMap<String, String>(params);
	}

	@Override
	public GDPR getGdpr() {
		return gdpr;
	}

	@Override
	public GDPRConsent getGdprConsent() {
		return gdprConsent;
	}

	/**
	 * Must be set before present()'s main-thread runnable runs, or every branch that needs the
	 * activity is skipped; close() finishes it and dispose() clears it.
	 */
	public void setPostitial(PostitialActivity postitial) {
		this.postitial = postitial;
	}

	/**
	 * Example: a 1080 by 1920 display gives width less than height, so PORTRAIT; 1920 by 1080
	 * gives LANDSCAPE, and equal sides give ORIENTATION_SQUARE. The result only goes to the
	 * overlay.
	 */
	public void updateOrientation(Activity act) {

		Display display = act.getWindowManager().getDefaultDisplay();
		int orientation;

		if (display.getWidth() == display.getHeight()) {
			orientation = Configuration.ORIENTATION_SQUARE;
		} else if (display.getWidth() < display.getHeight()) {
			orientation = Configuration.ORIENTATION_PORTRAIT;
		} else {
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		}

		overlay.setOrientation(orientation);
	}

	/**
	 * The orientation is measured on the activity being replaced, before the field switches to
	 * act; on the first call activity is null and nothing is measured.
	 */
	public void attachActivity(final Activity act) {

		if (activity != null) {
			updateOrientation(activity);
		}

		activity = act;
	}

	/**
	 * Called from close() or directly by the owner. It dismisses and destroys the overlay, posts
	 * the tracker's dismissal report, queues the executor shutdown, and then clears overlay,
	 * currentAd and postitial.
	 */
	public void dispose() {

		LOG.log("disposing space");

		if (overlay != null) {
			overlay.dismiss();
			overlay.destroy();
		}

		// The local copy is needed because currentAd is set to null at the end of this method,
		// before the posted runnable runs.
		final LoadedAd2 refreshedAd = currentAd;

		if (refreshedAd != null) {
			dispatcher.getHandler().post(new Runnable() {

				@Override
				public void run() {

					LOG.log("calling onDismissed");

					refreshedAd
							.getLoadedParams()
							.getTracker()
							.onAdDismissed(
									PlacementType.INTERSTITIAL);
				}
			});

		}

		// Shut down after the overlay's teardown, which dismiss and destroy post to the main
		// thread and which still hands its hidden callback to this executor.
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				executor.shutdown();
			}
		});

		// Once overlay is null, isNotReady() returns true and a second dispose() skips the overlay
		// teardown.
		overlay = null;
		currentAd = null;
		postitial = null;
	}

	/**
	 * Does all overlay teardown and the shutdown on the UI thread, but unlike dispose() it neither
	 * reports a dismissal nor clears any fields.
	 */
	public void disposeAsync() {

		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				overlay.dismiss();
				overlay.destroy();
				executor.shutdown();
			}
		});
	}

	/**
	 * True once close() has run, after dispose(), or whenever the overlay is not on screen, for
	 * example before present() has shown it.
	 */
	public boolean isNotReady() {
		return closed || overlay == null || !overlay.isShowing();
	}

	public Activity getActivity() {
		return activity;
	}

	public PostitialActivity getPostitial() {
		return postitial;
	}
}
