/*
 * Plays a video ad inside a container view and fires tracking pings along the way. The constructor
 * reads the media URL from a VideoAdConfig built from the props. setListener hands the empty
 * container to the listener at once, caches the video on a background executor, then builds the
 * player and its tap handling on the main thread. It then queues a start task on taskQueue, which
 * load() starts; that task fires impression and start pings, plays the video muted and polls
 * playback every 100 ms. After completion it pings the complete URLs and replaces the player with
 * a companion image shown in an ImageView or a WebView. Fields such as videoView, progressMonitor,
 * videoFile and tracker are filled in during setListener and read by the callbacks it creates.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public class VideoAdEngine extends BaseRenderRequest {

	private static final Logger log = LoggerFactory.getLogger(VideoAdEngine.class);

	private final Context context;
	private final ExecutorService executorService;
	private final AdEnvironment engineContext;
	private final AdRenderListener adParams;
	/**
	 * Receives the playback start task built in setListener; load() calls start() on it.
	 */
	private final DeferredExecutor taskQueue;
	/**
	 * Runs the video download and the companion bitmap download off the main thread, over the same
	 * workerPool.
	 */
	private final Executor executor;
	private final ExecutorService workerPool;
	/**
	 * Set by the first tap on the video; later taps still run the steps above the check in the
	 * touch callback but skip the click pings, the pause and the browser launch.
	 */
	private boolean clickHandled = false;
	private String adUrl;
	/**
	 * Null until cacheVideo returns on the executor thread; deleted when the ad closes and again
	 * on finalization.
	 */
	private File videoFile;
	/**
	 * Null until the main thread looks it up after building the player, so the TimeProvider
	 * reports 0 before then.
	 */
	private VideoView2 videoView;
	private RelativeLayout container;
	private VideoTracker progressMonitor;
	private TrackingUrls trackingEvents;
	final VideoAdConfig vastConfig;
	/**
	 * Created in setListener; every tracking URL list goes through its expandAll before being
	 * pinged, and cleanup calls its markStart.
	 */
	private MacroExpander tracker;

	public VideoAdEngine(Context context, AdEnvironment engineContext, Map<String, String> props, AdRenderListener adParams,
			ExecutorService workerPool) throws RenderException {
		super(props);
		this.taskQueue = new DeferredExecutor(workerPool);
		this.engineContext = engineContext;
		this.workerPool = workerPool;
		this.executor = new SerialExecutor(new ExecutorAdapter(workerPool));
		this.executorService = workerPool;
		this.context = context;
		this.adParams = adParams;
		this.trackingEvents = new TrackingUrls(props);

		vastConfig = new VideoAdConfig(props);
		if (vastConfig == null) {
			log.info("Couldn't extract configuration");
			throw new RenderException("ERROR parsing video ad");
		}

		// A missing or blank media URL fails construction with RenderException, so setListener can
		// rely on adUrl being set.
		String url = vastConfig.getMediaFileUrl();
		if (url == null || url.trim().isEmpty()) {
			log.info("custom video url was null");
			throw new RenderException("Failed to get ad URL");
		}

		log.info("extracted URL" + url);
		adUrl = url;

	}

	@Override
	protected void finalize() throws Throwable {
		// Removes the cached file even if onClosed never ran.
		FileUtils.delete(videoFile);
		super.finalize();
	}

	@Override
	public void setListener(final AdLoadListener listener) {
		// Every view the ad shows is added to or removed from this container.
		container = new RelativeLayout(context);
		// Macros are given the current playback position, or 0 before videoView has been found.
		tracker = new MacroExpander(getParams(), new TimeProvider() {

			public Long getTime() {
				if (videoView == null) {
					return 0L;
				}
				return (long) videoView.getCurrentPosition();
			}

			@Override
			public Object getValue() {
				return getTime();
			}
		});

		AdEventListener2 source = new AdEventListener2() {

			@Override
			public void onShown() {
				WebViewAdRenderer.fillParent(container);
			}

			@Override
			public void onClosed() {
				// Found through the container rather than the field, so nothing is paused if the
				// player was never built or the container was cleared for the companion.
				VideoView2 videoView = (VideoView2) container.findViewById(ViewIds.VIDEO_VIEW_ID);
				if (videoView != null) {
					videoView.pause();
				}
				FileUtils.delete(videoFile);
				SafeHandler closeBot = new SafeHandler(Looper.getMainLooper());
				// After 500 ms on the main looper, the expanded close URLs are pinged and the
				// listener is told visibility is true.
				closeBot.postDelayed(new Runnable() {
					@Override
					public void run() {
						UrlPinger.pingWhenReady(new ConnectivityChecker(context), tracker.expandAll(trackingEvents.getCloseUrls()));
						listener.onVisibilityChanged(true);
					}
				}, 500);
			}
		};
		// Called before the video is downloaded; the container stays empty until the main-thread
		// post below adds the player.
		listener.onAdLoaded(new ViewAdView(engineContext, container), source, tracker);

		executor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					// MAX_VIDS defaults to "5" when absent and is passed to cacheVideo as
					// maxVidsinCache.
					String vids = getParams().get("MAX_VIDS");
					if (vids == null) {
						vids = "5";
					}
					int maxVidsinCache = Integer.valueOf(vids);

					// IO failures here reach the catch clauses at the end and are reported through
					// onLoadFailed.
					videoFile = FileUtils.cacheVideo(context, adUrl, maxVidsinCache);

					Handler handler = new SafeHandler(Looper.getMainLooper());
					final String clickDestination = vastConfig.getClickDestinationUrl();
					// Views are built in a post to a main-looper handler, since this runnable runs
					// on the executor.
					handler.post(new Runnable() {
						@Override
						public void run() {
							// This centred wrap-content layout is reused when the companion
							// replaces the player.
							final RelativeLayout.LayoutParams videoLayout = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							videoLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
							final RelativeLayout videoParent = new RelativeLayout(context);
							videoParent.setLayoutParams(videoLayout);

							// The player gets the container; the first callback does nothing, and
							// the completion callback calls fireComplete only once progressMonitor
							// has been created below.
							final VideoPlayerView player = new VideoPlayerView(context, engineContext, Uri.fromFile(videoFile), new Callback2<Void, Void>() {

								@Override
								public Void call(Void param) {
									return null;
								}
							}, container, handler, executorService, null, null, new Callback2<Void, VideoPlayerView>() {

								@Override
								public Void call(VideoPlayerView param) {
									if (progressMonitor != null) {
										progressMonitor.fireComplete();
									}
									return null;
								}
							}, null, 0, false);
							player.setTouchCallback(new Callback2<Void, Void>() {

								@Override
								public Void call(Void param) {
									// Without a click destination a tap does nothing, not even
									// pings.
									if (clickDestination == null) {
										return null;
									}
									log.info("Video clicked");
									// When FIRE_COMPLETES_ON_CLICK is "true", complete URLs are
									// pinged on every tap, because this comes before the
									// clickHandled guard.
									if ("true".equalsIgnoreCase(getParams().get("FIRE_COMPLETES_ON_CLICK"))) {
										UrlPinger.pingWhenReady(new ConnectivityChecker(context), tracker.expandAll(trackingEvents
												.getCompleteUrls()));
									}

									listener.onVisibilityChanged(false);
									if (clickHandled) {
										return null;
									}
									clickHandled = true;
									log.info("Video click HANDLED");
									UrlPinger.pingWhenReady(new ConnectivityChecker(context), tracker.expandAll(trackingEvents.getClickUrls()));
									UrlPinger.pingWhenReady(new ConnectivityChecker(context), tracker.expandAll(vastConfig.getClickUrls()));
									if (player.getVideoView().isPlaying()) {
										player.getVideoView().pause();
									}
									// OVERLAY
									LoadingOverlayInflater overlayInflater = new LoadingOverlayInflater(context);
									RelativeLayout childLayout = (RelativeLayout) overlayInflater.createView();
									// The black layer and then the loading overlay are added last,
									// so they draw over the video.
									RelativeLayout blackLayer = new RelativeLayout(context);
									blackLayer.setBackgroundColor(Color.BLACK);
									container.addView(blackLayer);
									container.addView(childLayout);

									final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickDestination));
									// startActivity from a non-Activity context needs
									// FLAG_ACTIVITY_NEW_TASK; the other two flags keep the opened
									// page out of recents and history.
									if (!(context instanceof Activity)) {
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
										intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
									}
									final Handler delayedBot = new MainThreadHandler();
									// The browser opens 100 ms later on the main thread, after the
									// overlay has been added.
									delayedBot.postDelayed(new Runnable() {

										@Override
										public void run() {
											context.startActivity(intent);
										}
									}, 100);
									return null;
								}
							});
							// This relies on the player having placed its video view, with
							// VIDEO_VIEW_ID, inside the container during construction.
							videoView = (VideoView2) container.findViewById(ViewIds.VIDEO_VIEW_ID);
							progressMonitor = new VideoTracker(videoView, vastConfig, context, workerPool, tracker);
							// Runs only once taskQueue is started by load().
							taskQueue.execute(new Runnable() {
								@Override
								public void run() {
									// cleanup fires the impression, marks the tracker start and
									// schedules the close button before the start URLs are pinged.
									cleanup();
									UrlPinger.pingWhenReady(new ConnectivityChecker(context), tracker.expandAll(trackingEvents.getStartUrls()));
									listener.onClicked();
									log.info("player.mute and player.start");
									// The player is muted before resume, so playback begins
									// without sound.
									player.mute();
									player.resume();
									final Stopwatch2 watch = new Stopwatch2();
									watch.start();
									// Polls until playback starts, then tracks progress until the video completes
									Runnable checkPlayback = new Runnable() {
										private boolean shown = false;

										@Override
										public void run() {
											log.info("URLVideoRenderEngine X Video shown before playing checks");
											// Until playback is seen, this re-posts itself on
											// handler every 100 ms; after that, shown stays true.
											if (shown || videoView.isPlaying()) {
												shown = true;
												log.info("URLVideoRenderEngine X Video shown after playing checks");
												progressMonitor.startProgressTracking();
												// Playing and not complete re-posts in 100 ms;
												// complete runs the completion path once; paused
												// while incomplete matches neither branch, so
												// polling ends.
												if (!progressMonitor.isComplete() && videoView.isPlaying()) {
													progressMonitor.player.postDelayed(this, 100L);
												} else if (progressMonitor.isComplete()) {
													UrlPinger.pingWhenReady(new ConnectivityChecker(context), tracker.expandAll(trackingEvents
															.getCompleteUrls()));
													listener.onVisibilityChanged(false);
													// Shows the companion ad after the video has finished
													handler.postDelayed(new Runnable() {

														@Override
														public void run() {
															// The companion is shown 500 ms after completion;
															// with no image URL nothing changes and the player
															// stays in the container.
															final String vidImgURL = vastConfig.getImgUrl();
															if (vidImgURL != null && !vidImgURL.trim().isEmpty()) {
																log.info("vastCompanionAd COMPANION_AD_IMAGE = " + getParams().get("COMPANION_AD_IMAGE"));
																// When COMPANION_AD_IMAGE is "true" the image is
																// decoded into an ImageView; otherwise a WebView
																// loads it.
																if ("true".equalsIgnoreCase(getParams().get("COMPANION_AD_IMAGE"))) {
																	// The download runs on the executor because network
																	// access on the main thread is not allowed on
																	// Android.
																	executor.execute(new Runnable() {

																		public void run() {
																			try {
																				// Unlike the video tap handler, this has no
																				// clickHandled guard, so each tap adds an overlay,
																				// pings and opens the destination.
																				final View.OnClickListener vastAdClick = new View.OnClickListener() {
																					public void onClick(View arg0) {
																						log.info("derpderp clicked vast");
																						LoadingOverlayInflater overlayInflater = new LoadingOverlayInflater(context);
																						RelativeLayout childLayout = (RelativeLayout) overlayInflater.createView();
																						RelativeLayout blackLayer = new RelativeLayout(context);
																						blackLayer.setBackgroundColor(Color.BLACK);
																						container.addView(blackLayer);
																						container.addView(childLayout);

																						UrlPinger.pingWhenReady(new ConnectivityChecker(context), tracker.expandAll(trackingEvents.getClickUrls()));
																						UrlPinger.pingWhenReady(new ConnectivityChecker(context), tracker.expandAll(vastConfig.getClickUrls()));

																						final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(vastConfig.getClickDestinationUrl()));
																						if (!(context instanceof Activity)) {
																							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
																							intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
																							intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
																						}
																						SafeHandler delayedBot = new SafeHandler();
																						delayedBot.postDelayed(new Runnable() {

																							public void run() {
																								context.startActivity(intent);
																							}

																						}, 100);
																					}
																				};
																				// A network or URL failure here is caught below and
																				// only printed, so no companion appears and the
																				// player stays.
																				Bitmap bitmap = BitmapFactory.decodeStream(
																						new URL(vidImgURL).openConnection().getInputStream());
																				final Bitmap bitmap3 = bitmap;
																				handler.post(new Runnable() {

																					public void run() {
																						log.info("vastCompanionAd COMPANION_AD_IMAGE = true 2");
																						final ImageView imgView = new ImageView(context);
																						imgView.setImageBitmap(bitmap3);
																						imgView.setBackgroundColor(Color.BLACK);
																						imgView.setAdjustViewBounds(true);
																						imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
																						// close on tap
																						imgView.setOnClickListener(vastAdClick);

																						ViewGroup.LayoutParams imgLayout;
																						if (null != getParams().get("COMPANION_AD_SIZE_WIDTH")) {
																							try {
																								int sizeW = Integer.parseInt(getParams().get("COMPANION_AD_SIZE_WIDTH"));
																								// Both size params must parse as integers; a missing
																								// height makes parseInt throw, which falls back to
																								// full width and wrapped height.
																								int sizeH = Integer.parseInt(getParams().get("COMPANION_AD_SIZE_HEIGHT"));
																								imgLayout = new ViewGroup.LayoutParams(sizeW, sizeH);
																							} catch (Exception e) {
																								imgLayout = new ViewGroup.LayoutParams(
																										ViewGroup.LayoutParams.FILL_PARENT,
																										ViewGroup.LayoutParams.WRAP_CONTENT);
																							}
																						} else {
																							imgLayout = new ViewGroup.LayoutParams(
																									ViewGroup.LayoutParams.FILL_PARENT,
																									ViewGroup.LayoutParams.WRAP_CONTENT);
																						}

																						imgView.setLayoutParams(imgLayout);

																						final RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
																						// Removes the player and any click overlays before
																						// the companion is added.
																						container.removeAllViews();

																						videoParent.addView(imgView, imageParams);
																						container.addView(videoParent);
																						// Re-applies the centred wrap-content layout to
																						// videoParent inside the container.
																						container.updateViewLayout(videoParent, videoLayout);
																						imgView.bringToFront();
																					}
																				});

																			} catch (Exception e) {
																				e.printStackTrace();
																			}
																		}
																	});

																} else {

																	log.info("vidImgURL = " + vidImgURL);

																	final WebView webView = new WebView(context);

																	// The URL is HTML-escaped before it goes into the
																	// src attribute, so quotes or angle brackets in it
																	// cannot break the markup.
																	String html = "<html><head><style type='text/css'>body{margin:auto auto;text-align:center;} img{width:100%25;} </style></head><body><img src='" + TextUtils.htmlEncode(vidImgURL) + "'/></body></html>";

																	webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
																	webView.setWebViewClient(new WebViewClient());
																	webView.setBackgroundColor(Color.BLACK);
																	log.info("vidImgURL = " + vidImgURL);
																	webView.setOnTouchListener(new View.OnTouchListener() {
																		public boolean onTouch(View v, MotionEvent event) {
																			// Only ACTION_UP triggers the click and consumes the
																			// event; other actions return false.
																			if (event.getAction() == MotionEvent.ACTION_UP) {
																				log.info("derpderp clicked vid");

																				UrlPinger.pingWhenReady(new ConnectivityChecker(context), tracker.expandAll(trackingEvents.getClickUrls()));
																				UrlPinger.pingWhenReady(new ConnectivityChecker(context), tracker.expandAll(vastConfig.getClickUrls()));

																				final RelativeLayout childLayout = (RelativeLayout) new LoadingOverlayInflater(context).createView();
																				final RelativeLayout blackLayer = new RelativeLayout(context);
																				blackLayer.setBackgroundColor(Color.BLACK);
																				container.addView(blackLayer);
																				container.addView(childLayout);

																				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(vastConfig.getClickDestinationUrl()));
																				if (!(context instanceof Activity)) {
																					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
																					intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
																					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
																				}

																				final Handler loadBot = new MainThreadHandler();
																				loadBot.postDelayed(new Runnable() {
																					public void run() {
																						context.startActivity(intent);
																					}
																				}, 100);

																				return true;
																			}
																			return false;
																		}
																	});

																	final RelativeLayout.LayoutParams webViewParams =
																			new RelativeLayout.LayoutParams(
																					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

																	webViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
																	// As in the image branch, the container is cleared
																	// before the WebView is shown.
																	container.removeAllViews();
																	videoParent.addView(webView, webViewParams);
																	container.addView(videoParent);
																	container.updateViewLayout(videoParent, videoLayout);

																	webView.bringToFront();
																}
															}
														}
													}, 500);
												}
											} else {
												// Playback has not started yet, so check again in
												// 100 ms.
												handler.postDelayed(this, 100L);
											}
										}
									};
									// The first check is posted on progressMonitor.player; later
									// ones alternate between it and handler depending on state.
									progressMonitor.player.post(checkPlayback);
								}
							});
						}
					});
				} catch (FileNotFoundException ex) {
					// FileNotFoundException and MalformedURLException are subclasses of
					// IOException, so Java requires them to be caught before it.
					log.error("ERROR:", ex);
					listener.onLoadFailed(new RenderException("FILE NOT FOUND", ex));
				} catch (MalformedURLException e) {
					log.error("ERROR:", e);
					listener.onLoadFailed(new RenderException("MalformedURLException", e));

				} catch (IOException e) {
					log.error("ERROR:", e);
					listener.onLoadFailed(new RenderException("IOException", e));
				}
			}
		});
	}

	/**
	 * Called at the start of the queued playback task, after progressMonitor and videoView have
	 * been set.
	 */
	private void cleanup() {

		if (progressMonitor != null) {
			progressMonitor.fireImpression();
		}

		// Marked before the impression URLs are expanded, so those and all later pings see the
		// start.
		tracker.markStart();
		UrlPinger.pingWhenReady(new ConnectivityChecker(context), tracker.expandAll(trackingEvents.getImpressionUrls()));

		// Needs the container and videoView already filled in by the main-thread post.
		VideoCloseHelper.scheduleCloseButton(container, videoView, getParams());
	}

	@Override
	public void load() {
		// Releases the playback start task that setListener queued on taskQueue.
		taskQueue.start();
	}
}
