/*
 * Builds the video ad layout as one RelativeLayout. It holds a full-size content layer with a
 * centred VideoView2, a top-left close button and a seek bar beside it, and a bottom bar. The
 * bottom bar has an info button over a translucent controls panel with rewind, pause and forward
 * buttons, a progress seek bar and a time label. The five button images are read through
 * DemoImageLoader on a SerialExecutor and applied by runnables posted to a MainThreadHandler, so
 * the view is returned before they arrive. Every view gets a ViewIds id so the caller can find it,
 * and this class sets no listeners.
 */
package welrenex;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrenex.engine.CoreValues;

import java.util.concurrent.Executor;

public class VideoAdInflater {
	private static final Logger log = LoggerFactory.getLogger(VideoAdInflater.class);
	private final Context context;
	private final AdConfig3 config;
	/**
	 * Top margin of the close button, converted with DisplayUtils.toPixels and applied only when
	 * SDK_INT is above 10.
	 */
	private int topMargin;
	private SerialExecutor executor;
	
	public VideoAdInflater(AdConfig3 config, Context context, int topMargin,Executor executor) {
		this.context = context;
		this.config = config;
		this.topMargin = topMargin;
		// The given executor is wrapped first in an ExecutorAdapter and then in a SerialExecutor.
		// createView queues its five image loads on it in order: close, info, rewind, pause,
		// forward.
		this.executor = new SerialExecutor(new ExecutorAdapter(executor));
	}

	/**
	 * Each call builds a new tree, a new DemoImageLoader and a new handler. A load that throws
	 * AdException is logged and leaves only that button without an image, and the others still
	 * load. Only AdException is caught, and each cast relies on the source being a DrawableHolder.
	 */
	@SuppressWarnings("deprecation")
	public View createView() {
		final DemoImageLoader demoImages = new DemoImageLoader(config);
		final MainThreadHandler handler = new MainThreadHandler();
		
		RelativeLayout root = new RelativeLayout(context);
		RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The root is MATCH_PARENT wide with a right margin of 5 and wraps its height around its
		// children.
		rootParams.rightMargin = DisplayUtils.toPixels(context.getResources(),5);
		root.setLayoutParams(rootParams);
		root.setId(ViewIds.rootId);
		// Unlike the empty overlay, this root accepts clicks but still takes no focus.
		root.setClickable(true);
		root.setFocusable(false);
		root.setFocusableInTouchMode(false);

		RelativeLayout content = new RelativeLayout(context);
		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		content.setClickable(true);
		content.setFocusable(false);
		content.setFocusableInTouchMode(false);
		
		// The video view is centred at its own size and keeps the screen on while it is attached.
		VideoView2 videoView = new VideoView2(context);
		videoView.setId(ViewIds.videoViewId);
		videoView.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams videoViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		videoViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		videoView.setClickable(true);
		videoView.setFocusable(true);
		videoView.setFocusableInTouchMode(true);
		videoView.setKeepScreenOn(true);
		content.addView(videoView, videoViewParams);
		// The content layer is added first, so RelativeLayout draws each later child above the
		// video.
		root.addView(content, contentParams);

		final ImageButton closeButton = new ImageButton(context);
		closeButton.setId(ViewIds.videoCloseId);
		// Outside demo mode the close button is GONE, so it takes no space and receives no
		// touches.
		if (!CoreValues.isDemoMode()) {
			closeButton.setVisibility(View.GONE);
		}
		RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(
				DisplayUtils.toPixels(context.getResources(), 70),
				DisplayUtils.toPixels(context.getResources(), 70));
		params5.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params5.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		// On SDK 10 and below no margin is set, so the button sits flush with the top of the root.
		if (Build.VERSION.SDK_INT > 10) {
			params5.setMargins(
					0,
					DisplayUtils.toPixels(context.getResources(), topMargin),
					0, 0);
		}
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		closeButton.setFocusable(false);
		closeButton.setFocusableInTouchMode(false);
		// Right and bottom padding of 15 push the image toward the top-left corner of the button.
		closeButton.setPadding(
				0,
				0,
				DisplayUtils.toPixels(context.getResources(), 15),
				DisplayUtils.toPixels(context.getResources(), 15));
		closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
		executor.execute(new Runnable() {
			public void run() {

				try {

					// The close button's image is the one loaded under the name sound_demo.
					final ConfigSource source = demoImages.soundDemoImage.loadAsObject();

					final Drawable drawable = ((DrawableHolder)source).getDrawable();
					handler.post(new Runnable() {

						@Override
						public void run() {

							closeButton.setImageDrawable(drawable);

						}

					});

				} catch (AdException e) {

					// The number tag in each message, from 1 to 5, tells which of the queued loads
					// failed.
					log.error(
							"<VideoAdInflater><1>, couldn't load close", e);

				}

			}
		});
		root.addView(closeButton, params5);

		SeekBar topSeekBar = new SeekBar(context);
		topSeekBar.setId(ViewIds.topSeekId);
		if (!CoreValues.isDemoMode()) {
			topSeekBar.setVisibility(View.GONE);
		}
		// The seek bar is 150 wide, placed right of the close button by its id, and has no
		// vertical rule, so it sits at the top.
		RelativeLayout.LayoutParams topSeekParams = new RelativeLayout.LayoutParams(
				DisplayUtils.toPixels(context
						.getResources(), 150), RelativeLayout.LayoutParams.WRAP_CONTENT);
		topSeekParams.addRule(RelativeLayout.RIGHT_OF, ViewIds.videoCloseId);
		root.addView(topSeekBar, topSeekParams);

		LinearLayout bottomBar = new LinearLayout(context);
		RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The bar stacks vertically at the bottom of the root, with the info button above the
		// controls panel.
		bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomBar.setFocusable(false);
		bottomBar.setFocusableInTouchMode(false);
		bottomBar.setOrientation(LinearLayout.VERTICAL);
		final ImageButton infoButton = new ImageButton(context);
		infoButton.setId(ViewIds.infoId);
		LinearLayout.LayoutParams params11 = new LinearLayout.LayoutParams(
				DisplayUtils.toPixels(context.getResources(), 70),
				DisplayUtils.toPixels(context.getResources(), 70));
		// In a vertical LinearLayout, right gravity puts the info button at the right edge of the
		// bar.
		params11.gravity = Gravity.RIGHT;
		infoButton.setBackgroundColor(Color.TRANSPARENT);
		infoButton.setFocusable(false);
		infoButton.setFocusableInTouchMode(false);
		// Left and top padding of 15 push the info image toward the bottom-right of the button.
		infoButton.setPadding(DisplayUtils.toPixels(context.getResources(), 15),
				DisplayUtils.toPixels(context.getResources(), 15), 0, 0);
		infoButton.setScaleType(ImageView.ScaleType.FIT_XY);
		executor.execute(new Runnable() {
			public void run() {

				try {

					
					final ConfigSource source = demoImages.infoDemoImage.loadAsObject();

					final Drawable drawable = ((DrawableHolder)source).getDrawable();
					handler.post(new Runnable() {

						@Override
						public void run() {

							infoButton.setImageDrawable(drawable);

						}

					});

				} catch (AdException e) {

					log.error(
							"<VideoAdInflater><2>, couldn't load close", e);

				}

			}
		});

		bottomBar.addView(infoButton, params11);
		
		RelativeLayout controlsLayout = new RelativeLayout(context);
		controlsLayout.setId(ViewIds.controlsId);
		// The panel spans the full width at a fixed height of 85, holding the button row at its
		// top and the progress bar below it.
		LinearLayout.LayoutParams controlsParams = new LinearLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				DisplayUtils.toPixels(context.getResources(), 85));
		controlsLayout.setFocusable(false);
		controlsLayout.setFocusableInTouchMode(false);
		// The colour is ARGB, so alpha 0x66, that is 102 of 255, gives about 40% opaque grey
		// behind the controls.
		controlsLayout.setBackgroundColor(0x66666666);
		bottomBar.addView(controlsLayout, controlsParams);
		
		LinearLayout buttonRow = new LinearLayout(context);
		buttonRow.setId(ViewIds.buttonRowId);
		// The row is 200 by 55, centred at the top of the panel. Its default orientation is
		// horizontal.
		RelativeLayout.LayoutParams buttonRowParams = new RelativeLayout.LayoutParams(
				DisplayUtils.toPixels(context.getResources(), 200),
				DisplayUtils.toPixels(context.getResources(), 55));
		buttonRowParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		buttonRowParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		buttonRowParams.setMargins(0, 0, 0, 0);
		buttonRow.setFocusable(false);
		buttonRow.setFocusableInTouchMode(false);
		controlsLayout.addView(buttonRow, buttonRowParams);

		ImageButton rewindButton = new ImageButton(context);
		rewindButton.setId(ViewIds.rewindId);
		LinearLayout.LayoutParams rewindButtonParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		rewindButtonParams.setMargins(
				DisplayUtils.toPixels(context.getResources(), 3), 0,
				DisplayUtils.toPixels(context.getResources(), 3), 0);
		// All three buttons have weight 1 and MATCH_PARENT width, so they get equal widths. With a
		// row of 200 and 3 of margin on each side of each button, each gets about (200 - 18) / 3,
		// roughly 61.
		rewindButtonParams.weight = 1;
		rewindButton.setBackgroundColor(Color.TRANSPARENT);
		rewindButton.setFocusable(false);
		rewindButton.setFocusableInTouchMode(false);
		executor.execute(new Runnable() {
			public void run() {

				try {

					final ConfigSource source = demoImages.rewindDemoImage.loadAsObject();

					final Drawable drawable = ((DrawableHolder)source).getDrawable();
					handler.post(new Runnable() {

						@Override
						public void run() {

							rewindButton.setImageDrawable(drawable);

						}

					});

				} catch (AdException e) {

					log.error(
							"<VideoAdInflater><3>, couldn't load close", e);

				}

			}
		});
		// The three control buttons use CENTER_CROP, while the close and info buttons stretch with
		// FIT_XY. The scale type applies whenever the posted drawable lands.
		rewindButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
		buttonRow.addView(rewindButton, rewindButtonParams);

		ImageButton pauseButton = new ImageButton(context);
		pauseButton.setId(ViewIds.pauseId);
		LinearLayout.LayoutParams pauseButtonParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		pauseButtonParams.setMargins(
				DisplayUtils.toPixels(context.getResources(), 3), 0,
				DisplayUtils.toPixels(context.getResources(), 3), 0);
		pauseButtonParams.weight = 1;
		pauseButton.setBackgroundColor(Color.TRANSPARENT);
		pauseButton.setFocusable(false);
		pauseButton.setFocusableInTouchMode(false);
		executor.execute(new Runnable() {
			public void run() {

				try {

					final ConfigSource source = demoImages.pauseDemoImage.loadAsObject();

					final Drawable drawable = ((DrawableHolder)source).getDrawable();
					handler.post(new Runnable() {

						@Override
						public void run() {

							pauseButton.setImageDrawable(drawable);

						}

					});

				} catch (AdException e) {

					log.error(
							"<VideoAdInflater><4>, couldn't load close", e);

				}

			}
		});
		pauseButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
		buttonRow.addView(pauseButton, pauseButtonParams);

		ImageButton forwardButton = new ImageButton(context);
		forwardButton.setId(ViewIds.forwardId);
		LinearLayout.LayoutParams forwardButtonParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		forwardButtonParams.setMargins(
				DisplayUtils.toPixels(context.getResources(), 3), 0,
				DisplayUtils.toPixels(context.getResources(), 3), 0);
		forwardButtonParams.weight = 1;
		forwardButton.setBackgroundColor(Color.TRANSPARENT);
		forwardButton.setFocusable(false);
		forwardButton.setFocusableInTouchMode(false);
		executor.execute(new Runnable() {
			public void run() {

				try {

					final ConfigSource source = demoImages.forwardDemoImage.loadAsObject();

					final Drawable drawable = ((DrawableHolder)source).getDrawable();
					handler.post(new Runnable() {

						@Override
						public void run() {

							forwardButton.setImageDrawable(drawable);

						}

					});

				} catch (AdException e) {

					log.error(
							"<VideoAdInflater><5>, couldn't load close", e);

				}

			}
		});
		forwardButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
		buttonRow.addView(forwardButton, forwardButtonParams);

		SeekBar progressBar = new SeekBar(context);
		progressBar.setId(ViewIds.progressId);
		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The bar sits below the button row by id, with side margins of 35 that leave room for the
		// time text at the left.
		progressParams.addRule(RelativeLayout.BELOW, ViewIds.buttonRowId);
		progressParams.setMargins(
				DisplayUtils.toPixels(context.getResources(), 35), 0,
				DisplayUtils.toPixels(context.getResources(), 35), 0);
		progressBar.setFocusable(false);
		progressBar.setFocusableInTouchMode(false);
		controlsLayout.addView(progressBar, progressParams);

		TextView timeText = new TextView(context);
		timeText.setId(ViewIds.timeId);
		RelativeLayout.LayoutParams timeParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Aligning bottoms with the progress bar puts the time label on the same line as the bar.
		timeParams.addRule(RelativeLayout.ALIGN_BOTTOM, ViewIds.progressId);
		timeParams.addRule(RelativeLayout.ALIGN_LEFT, ViewIds.progressId);
		timeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		timeParams.setMargins(
				DisplayUtils.toPixels(context.getResources(), 3), 0, 0, 0);
		// The label starts at 0:00. Nothing in this class updates it.
		timeText.setText("0:00");
		timeText.setFocusable(false);
		timeText.setFocusableInTouchMode(false);
		controlsLayout.addView(timeText, timeParams);

		// The bottom bar is added last, so it is drawn above the video and the other children.
		root.addView(bottomBar, bottomParams);
		return root;
	}
}
