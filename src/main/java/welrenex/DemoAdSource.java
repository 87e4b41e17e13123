/*
 * Produces offline demo ads that alternate per request between a full-screen image and a video,
 * cycling through three bundled assets of each kind. Views are built or updated on the main looper
 * through posted tasks. Each ad is wrapped in a LoadedAd3 whose callbacks do nothing, except the
 * video's impression callback, which mutes and resumes the player. Clicking either ad hides the
 * close button, shows a spinner and opens a landing page in the browser. Any failure while
 * building yields a NoAd.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.welrenex.android.configuration.AdSpec;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class DemoAdSource implements AdFactory {

	private static final Logger LOG = LoggerFactory.getLogger(DemoAdSource.class);
	private final AdConfig3 adManager;
	private final DataSource requestContext;
	private final Context context;
	private final ExecutorService executor;
	/**
	 * Static and only ever incremented, so the image/video alternation and the asset choice
	 * continue across all instances.
	 */
	private static int adCount;

	public DemoAdSource(final Context context, final AdConfig3 adManager, final DataSource requestContext,
			final ExecutorService executor) {
		this.executor = executor;
		this.requestContext = requestContext;
		this.context = context;
		this.adManager = adManager;
	}

	@Override
	public Ad createAd(final AdSpec spec, final Map<String, String> adParams) {

		adCount++;

		LOG.log("adCount " + adCount);
		
		try {
			
			// odd requests get an image ad, even requests a video ad
			if ((adCount % 2) != 0) {
				ImageView imageView = new ImageView(context);
				final RelativeLayout container = new RelativeLayout(context);
				imageView.setOnClickListener(new View.OnClickListener() {

					// Ignores repeat clicks so each ad launches the browser at most once.
					boolean clicked;

					public void onClick(View v) {
						if (clicked) {
							return;
						}
						clicked = true;
						// The close button is searched for from the root view, outside this
						// container, by its shared id.
						View root = container.getRootView();
						if (root instanceof ViewGroup) {
							View button = ((ViewGroup) root).findViewById(ViewIds.CLOSE_BUTTON);
							if (button != null) {
								button.setVisibility(View.GONE);
							}
						}
						container.removeAllViews();
						RelativeLayout.LayoutParams progressparams = new RelativeLayout.LayoutParams(
								DisplayUtils.dpToPx(context.getResources(), 150), DisplayUtils.dpToPx(context.getResources(), 150));
						progressparams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
						container.addView(new ProgressBar(context), progressparams);

						String url = "https://cdn-cf.demo-ads.example/demoland.html";

						Intent i = new Intent(Intent.ACTION_VIEW);
						// Needed because the context may not be an activity, and starting an
						// activity from a non-activity context requires a new task.
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.setData(Uri.parse("https://cdn-cf.demo-ads.example/demoland.html"));
						context.startActivity(i);
					}

				});
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				RelativeLayout.LayoutParams currentparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				currentparams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
				container.addView(imageView, currentparams);
				container.setBackgroundColor(Color.BLACK);
				// Picks one of three images from the request count: adCount 1 gives ad6, 3 gives
				// ad5, 5 gives ad4, and 7 starts over at ad6.
				int count = ((adCount / 2) % 3);
				String adName = null;
				if (count == 0) {
					adName = "ad6";
				}else if (count == 1) {
					adName = "ad5";
				}else {
					adName = "ad4";
				}
				LOG.log("imageview adName " + adName);
				// The image is fetched here, in step with the call. It is assigned to the view
				// only in a task posted to the main looper, where view changes must happen.
				final DrawableHolder holder = (DrawableHolder) DemoImageLoader.loadImage(adManager, adName, false);
				SafeHandler handler = new SafeHandler(Looper.getMainLooper());
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						imageView.setImageDrawable(holder.getDrawable());
					}
				});
				return new LoadedAd3(System.currentTimeMillis(), new Callback2<Void, PlacementType>() {

					@Override
					public Void call(PlacementType go) {
						return null;
					}
				}, new ViewAdView(adManager, container), adParams, new AdEventListener2() {

					@Override
					public void onShown() {

					}

					@Override
					public void onClosed() {

					}
				}, new Callback2<Void, Activity>() {

					@Override
					public Void call(Activity param) {
						return null;
					}
					
				});
				
			}
			final RelativeLayout layout = new RelativeLayout(context);
			RelativeLayout.LayoutParams currentparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			layout.setBackgroundColor(Color.BLACK);

			// The same rotation applies to the even counts: adCount 2 gives ad2.mp4, 4 gives
			// ad1.mp4, and 6 gives ad3.mp4.
			int adNumberSeed = (adCount / 2) % 3;

			LOG.log("video adNumber " + adNumberSeed);
			final String adName;
			if (adNumberSeed == 0) {
				adName = "ad3.mp4";
			} else if (adNumberSeed == 1) {
				adName = "ad2.mp4";
			} else {
				adName = "ad1.mp4";
			}

			File root = CachePaths.resolveDir("postitial-configuration/postitial-assets", adManager);

			File video = new File(root, adName);
			// The assets folder is filled from the config's assets address on first use.
			ContextHolder.fetchAsset(video);
			;
			
			// Carries the player from the main-thread task that creates it to the impression
			// callback below.
			final AdResultHolder<VideoPlayerView> resultHolder = new AdResultHolder<VideoPlayerView>();
			SafeHandler handler = new SafeHandler(Looper.getMainLooper());
			handler.post(new Runnable() {

				@Override
				public void run() {

					// The player is a view, so it is created inside the task posted to the main
					// thread.
					VideoPlayerView playerView = new VideoPlayerView(context, adManager, Uri.fromFile(video), new Callback2<Void, Void>() {

						@Override
						public Void call(Void param) {
							return null;
						}
					}, layout, new SafeHandler(Looper.getMainLooper()), executor,
							new Callback2<Void, Void>() {

								// Same single-use guard, close-button hiding, spinner and browser
								// launch as the image ad's click handler.
								boolean clicked;

								@Override
								public Void call(final Void v) {

									if (clicked) {
										return null;
									}
									clicked = true;
									View root =layout.getRootView();
									if (root instanceof ViewGroup) {
										View button = ((ViewGroup) root).findViewById(ViewIds.CLOSE_BUTTON);
										if (button != null) {
											button.setVisibility(View.GONE);
										}
									}
									layout.removeAllViews();
									RelativeLayout.LayoutParams progressparams = new RelativeLayout.LayoutParams(
											DisplayUtils.dpToPx(context.getResources(), 150),
											DisplayUtils.dpToPx(context.getResources(), 150));
									progressparams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
									layout.addView(new ProgressBar(context), progressparams);

									String url = "https://cdn-cf.demo-ads.example/demoland.html";

									Intent i = new Intent(Intent.ACTION_VIEW);
									i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									i.setData(Uri.parse("https://cdn-cf.demo-ads.example/demoland.html"));
									context.startActivity(i);

									return null;
								}
							}, 0,true);
					try {
						resultHolder.setResult(playerView);
					} catch (AdException e) {
						LOG.error("ERROR");
					}
				}
			});
			

			return new LoadedAd3(System.currentTimeMillis(), new Callback2<Void, PlacementType>() {

				@Override
				public Void call(PlacementType go) {
					// On impression the stored player starts muted; an AdException here is logged
					// and the impression still completes.
					try {
						VideoPlayerView playerView = resultHolder.getResult();
						playerView.mute();
						playerView.resume();
					} catch (AdException e) {
						LOG.error("ERROR", e);

					}
					return null;
				}
			}, new ViewAdView(adManager, layout), adParams, new AdEventListener2() {

				@Override
				public void onShown() {

				}

				@Override
				public void onClosed() {

				}
			}, new Callback2<Void, Activity>() {

				@Override
				public Void call(Activity param) {
					return null;
				}
				
			});
		} catch (Throwable t) {
			LOG.error("failed to load admob ad " + t.getLocalizedMessage());
			LOG.error("ERROR: " + t.getMessage(), t);
			return new NoAd() {

			};
		}
	}
}
