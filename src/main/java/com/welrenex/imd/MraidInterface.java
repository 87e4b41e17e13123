/*
 * Exposes methods to page JavaScript that drive an MRAID-style ad: downloading and playing a
 * video, replaying it, showing the ad without video, and closing. Bridge calls arrive off the main
 * thread, so view work is posted to a main-looper handler, while the download runs on an executor
 * built over the supplied ExecutorService. loadVideo must run before startVideo has a player to
 * resume. The outer container's single child is switched between videoContainer and adContainer as
 * playback starts and ends. Failures, video errors and dismissal flow back through the
 * AdLoadListener.
 */
package com.welrenex.imd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import welrenex.AdConfig3;
import welrenex.AdEventListener2;
import welrenex.AdLoadListener;
import welrenex.AdRenderListener;
import welrenex.Callback2;
import welrenex.ExecutorAdapter;
import welrenex.LoadingOverlayInflater;
import welrenex.Logger;
import welrenex.LoggerFactory;
import welrenex.MacroExpander;
import welrenex.MainThreadHandler;
import welrenex.RenderException;
import welrenex.SerialExecutor;
import welrenex.StreamUtil;
import welrenex.ViewAdView;
import welrenex.VideoPlayerView;
import welrenex.WebViewAdRenderer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public class MraidInterface {

	private static final Logger logger = LoggerFactory.getLogger(MraidInterface.class);

	private final Context context;
	private final AdLoadListener controller;
	private final RelativeLayout container;
	private final RelativeLayout videoContainer;
	private final RelativeLayout adContainer;
	/**
	 * Null until the main-thread step of loadVideo creates it, and set back to null when the
	 * download fails with an I/O-type error.
	 */
	private VideoPlayerView videoPlayer;
	private final AdRenderListener clickHandler;
	private final AdConfig3 adConfig;
	private final Map<String,String> extras;
	private final Executor executor;
	private final Callback2<Void, VideoPlayerView> videoCallback;
	private final ExecutorService executorService;
	private final MacroExpander options;

	public MraidInterface(Context context, AdConfig3 adConfig,
			AdLoadListener controller, Map<String, String> extras, AdRenderListener clickHandler, Callback2<Void, VideoPlayerView> videoCallback, RelativeLayout adContainer, ExecutorService executorService, MacroExpander options) {
		this.options = options;
		this.adConfig = adConfig;
		this.executorService = executorService;
		// Downloads go through this wrapper, while the player built in loadVideo receives the
		// unwrapped service.
		this.executor = new SerialExecutor(new ExecutorAdapter(executorService));
		this.context = context;
		this.controller = controller;
		this.extras = extras;
		this.clickHandler=clickHandler;
		this.videoCallback = videoCallback;
		// Created here rather than passed in; it is the view shown on the video path, holding
		// either videoContainer or adContainer.
		this.container = new RelativeLayout(context);
		this.videoContainer = new RelativeLayout(context);
		this.adContainer = adContainer;
	}

	@JavascriptInterface
	public void startVideo() {
		logger.debug("starting video");
		Handler handler = new MainThreadHandler(Looper.getMainLooper());
		// Posted to the main thread because bridge calls run on their own thread; with no player
		// yet the call does nothing, and the listener hears onVideoStarted only after a resume.
		handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					if(videoPlayer != null) {
						videoPlayer.resume();
						controller.onVideoStarted();
					}
				} catch (Throwable e) {
					logger.error("ERROR:", e);
				}
			}

		});
	}

	@JavascriptInterface
	public void close() {
		logger.debug("close called");
		controller.onClose();
	}

	@JavascriptInterface
	public void hide() {
		logger.debug("hide called");
		// Handled the same as close, so both end in onClose on the listener.
		controller.onClose();
	}

	@JavascriptInterface
	public void replayVideo() {
		logger.debug("replaying video");
		Handler handler = new MainThreadHandler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					// The video container is put back as the only child, since the completion
					// callback in loadVideo swapped in adContainer.
					container.removeAllViews();
					container.addView(videoContainer);

					videoPlayer.setVisible(true);
					videoPlayer.pause();

					videoPlayer.resume();
				} catch (Throwable e) {
					logger.error("ERROR:", e);
				}
			}

		});
	}
	
	@JavascriptInterface
	public void noVideoFound() {
		logger.debug("no video found, calling regular oncomplete");
		Handler handler = new MainThreadHandler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					// Without a video, adContainer itself is shown rather than the outer
					// container; on show it and its first child are stretched to fill their
					// parents, and on dismissal its views are removed.
					controller.show(new ViewAdView(adConfig, adContainer), new AdEventListener2() {

						@Override
						public void onShown() {
							WebViewAdRenderer.fillParent(adContainer);
							if (adContainer.getChildCount() > 0) {
								WebViewAdRenderer.fillParent(adContainer.getChildAt(0));
							}
						}

						@Override
						public void onDismissed() {
							if (adContainer.getChildCount()>0){
								adContainer.removeAllViews();
							}
						}
					}, options);
				} catch (Throwable e) {
					logger.error("ERROR:", e);
				}
			}

		});
	}

	@JavascriptInterface
	public void loadVideo(final String asset, final String clickUrl) {
		logger.debug("loading video: " + asset + " with clickUrl=" + clickUrl);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Cache the video on external storage when allowed, otherwise in the app cache
					File dir = null;
					// hasPermission checks only that the manifest requests the permission, so
					// external storage is chosen below API 23 when it is declared; from API 23 on,
					// the app cache directory is always used.
					if(hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") && Build.VERSION.SDK_INT < 23) {
						dir = new File(Environment.getExternalStorageDirectory().getPath() + "/postitial/ads/mopub");
					} else {
						dir = new File(context.getCacheDir().getPath() + "/postitial/ads/mopub");
					}
					dir.mkdirs();
					// The file name is fixed per package, so each load overwrites the last video;
					// the .mp4 suffix is kept only when the URL ends with it in any case, e.g.
					// "clip.MP4" keeps it and "clip.webm" gets no extension.
					File file = new File(dir, context.getPackageName()+"-video-cache-file"+ (asset.toLowerCase().endsWith(".mp4")?".mp4":""));
					FileOutputStream out = new FileOutputStream(file);
					// The whole download finishes on the executor thread before anything is posted
					// to build the player.
					StreamUtil.download(out, asset);
					Handler handler = new MainThreadHandler(Looper.getMainLooper());
					handler.post(new Runnable() {

						@Override
						public void run() {
							videoContainer.setBackgroundColor(Color.BLACK);
							// The first callback marks video active. The third pauses the player
							// it receives, swaps adContainer into the outer container, clears the
							// active flag and passes the player to videoCallback. The fourth
							// reports a RenderException.
							videoPlayer = new VideoPlayerView(context, adConfig, Uri.fromFile(file),  new Callback2<Void, Void>() {

								@Override
								public Void apply(Void value) {
									controller.setVideoActive(true);
									return null;
								}

							} ,videoContainer,
									handler, executorService, null, new Callback2<Void,VideoPlayerView>() {

								@Override
								public Void apply(VideoPlayerView value) {
									return null;
								}

							}, new Callback2<Void, VideoPlayerView>() {
								@Override
								public Void apply(final VideoPlayerView value) {
									value.pause();
									container.removeAllViews();
									container.addView(adContainer);
									controller.setVideoActive(false);
									videoCallback.apply(value);
									return null;
								}
							},
							new Callback2<Void, Void>() {
								@Override
								public Void apply(Void value) {
									logger.error("ERROR IN VIDEO");
									controller.onError(new RenderException("ERROR IN VIDEO"));
									return null;
								}
							},
							0, false);
							videoPlayer.setTouchCallback(new Callback2<Void, Void>() {
								@Override
								public Void apply(Void value) {
									try {
										// A missing or empty click URL makes taps do nothing,
										// leaving playback and the active flag unchanged.
										if (clickUrl == null || clickUrl.equals("")) {
											return null;
										}
										controller.setVideoActive(false);
										logger.debug("Video clicked");
										clickHandler.onClick();
										if(videoPlayer.getVideoView().isPlaying()) {
											videoPlayer.getVideoView().pauseVideo();
										}
										// A black layer and a loading overlay are stacked over the
										// paused video while the link opens.
										LoadingOverlayInflater loInflater = new LoadingOverlayInflater(context);
										RelativeLayout loadingOverlay = (RelativeLayout) loInflater.createView();
										RelativeLayout blackover = new RelativeLayout(context);
										blackover.setBackgroundColor(Color.BLACK);
										videoContainer.addView(blackover);
										videoContainer.addView(loadingOverlay);

										final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
										// Starting an activity from a non-Activity context
										// requires FLAG_ACTIVITY_NEW_TASK; the other two flags
										// keep the opened page out of recents and history.
										if (!(context instanceof Activity)) {
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
											intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
										}
										Handler handler = new MainThreadHandler();
										// The view intent is launched 100 milliseconds after the
										// overlays are added.
										handler.postDelayed(new Runnable() {
											public void run() {
												context.startActivity(intent);
											}
										}, 100);
									} catch (Throwable t) {
										logger.error("ERROR", t);
									}

									return null;
								}
							});

							// The player starts muted and paused and plays only once startVideo or
							// replayVideo resumes it; the outer container then holds just the
							// video.
							videoPlayer.mute();
							videoPlayer.pause();
							container.removeAllViews();
							container.addView(videoContainer);
							// On dismissal the player's volume is reset and playback paused before
							// adContainer is cleared.
							controller.show(new ViewAdView(adConfig, container), new AdEventListener2() {

								@Override
								public void onShown() {
									WebViewAdRenderer.fillParent(adContainer);
									if (adContainer.getChildCount() > 0) {
										WebViewAdRenderer.fillParent(adContainer.getChildAt(0));
									}
								}

								@Override
								public void onDismissed() {
									if(videoPlayer != null) {
										videoPlayer.resetVolume();
										videoPlayer.pause();
									}
									if (adContainer.getChildCount()>0){
										adContainer.removeAllViews();
									}
								}
							}, options);
						}


					});
				} catch (FileNotFoundException e) {
					// Only failures on the executor thread, before the post, reach these handlers;
					// errors in the posted player setup are not caught here. Each I/O-type failure
					// gets its own message and drops any existing player, while the catch-all
					// leaves videoPlayer unchanged.
					logger.error("ERROR:", e);
					controller.onError(new RenderException("FILE NOT FOUND", e));
					videoPlayer = null;
				} catch (MalformedURLException e) {
					logger.error("ERROR:", e);
					controller.onError(new RenderException("MalformedURLException", e));
					videoPlayer = null;
				} catch (SocketException e) {
					logger.error("ERROR:", e);
					controller.onError(new RenderException("SocketException", e));
					videoPlayer = null;
				} catch (IOException e) {
					logger.error("ERROR:", e);
					controller.onError(new RenderException("IOException", e));
					videoPlayer = null;
				} catch (Throwable e) {
					logger.error("ERROR:", e);
					controller.onError(new RenderException("ERROR", e));
				}
			}

		});

	}

	/**
	 * Searches the manifest's requested permissions for an exact name match; a null list, a failed
	 * package lookup or any thrown error all give false. A declared permission may still be
	 * ungranted at runtime.
	 */
	public boolean hasPermission(Context context, String permission) {
		logger.debug("hasPermission called");
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (pi.requestedPermissions == null) {
				return false;
			} else {
				for (String permiss : pi.requestedPermissions) {
					if (permiss.equals(permission)) {
						return true;
					}
				}
			}
			return false;
		} catch (Throwable tr) {
			logger.error("ERROR", tr);
		}
		return false;

	}
}
