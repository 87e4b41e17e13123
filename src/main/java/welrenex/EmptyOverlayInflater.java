/*
 * Builds a black full-screen overlay holding a vertical, clickable content LinearLayout and a
 * close button in the top-right corner. The constructor sets showCloseButton to true, so
 * createView always adds that button. Its image is read through DemoImageLoader.closeImage on the
 * wrapped executor and set by a runnable posted to a main-looper handler. The view is therefore
 * returned before the image arrives.
 */
package welrenex;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.concurrent.Executor;

public class EmptyOverlayInflater {

	private static final Logger log = LoggerFactory
			.getLogger(EmptyOverlayInflater.class);
	private final Context context;
	private final AdConfig3 config;

	private final boolean showCloseButton;
	/**
	 * This holds the SerialExecutor wrapper, not the executor passed in, and createView queues its
	 * image load on it.
	 */
	public final Executor executor;

	/**
	 * Width and height of the close button, passed through DisplayUtils.toPixels before use.
	 */
	private int buttonSize = 70;

	public EmptyOverlayInflater(Context context, AdConfig3 configs,
			Executor executor) {

		config = configs;

		this.executor = new SerialExecutor(executor);

		this.context = context;

		showCloseButton = true;
	}

	/**
	 * Each call builds a new view tree, loader and handler. If the close image fails to load with
	 * an AdException, the error is logged and the button stays without an image. Only AdException
	 * is caught, and the cast relies on the loaded source being a DrawableHolder.
	 */
	@SuppressWarnings("deprecation")
	public View createView() {

		final DemoImageLoader loader = new DemoImageLoader(config);

		final MainThreadHandler handler = new MainThreadHandler(Looper
				.getMainLooper());

		RelativeLayout root = new RelativeLayout(context);

		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		root.setLayoutParams(params1);

		root.setBackgroundColor(Color.BLACK);

		// The ViewIds ids let callers find these views with findViewById after inflation.
		root.setId(ViewIds.rootId);

		// The root takes no clicks or focus, while the content child takes both.
		root.setClickable(false);

		root.setFocusable(false);

		root.setFocusableInTouchMode(false);

		LinearLayout content = new LinearLayout(context);

		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		content.setId(ViewIds.contentId);

		// RelativeLayout treats any non-zero rule value as true, and -1 equals
		// RelativeLayout.TRUE.
		params3.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

		content.setClickable(true);

		content.setFocusable(true);

		content.setFocusableInTouchMode(true);

		content.setOrientation(LinearLayout.VERTICAL);

		root.addView(content, params3);

		if (showCloseButton) {

			final ImageButton closeButton = new ImageButton(context);

			closeButton.setId(ViewIds.closeId);

			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
					DisplayUtils.toPixels(context.getResources(), buttonSize),
					DisplayUtils.toPixels(context.getResources(), buttonSize));

			params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);

			params2.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);

			closeButton.setBackgroundColor(Color.TRANSPARENT);

			closeButton.setFocusable(false);

			closeButton.setFocusableInTouchMode(false);

			// Left and bottom padding of 15 push the image toward the top-right corner of the
			// button.
			closeButton.setPadding(
					DisplayUtils.toPixels(context.getResources(), 15), 0, 0,
					DisplayUtils.toPixels(context.getResources(), 15));

			closeButton.setScaleType(ImageView.ScaleType.FIT_XY);

			// the close image is loaded off the main thread and set on it
			executor.execute(new Runnable() {

				public void run() {

					try {

						final ConfigSource source = loader.closeImage.loadAsObject();

						final Drawable drawable = ((DrawableHolder)source).getDrawable();
						
						// The drawable is applied on the main looper because views may only be
						// changed on the UI thread.
						handler.post(new Runnable() {

							@Override
							public void run() {

								closeButton.setImageDrawable(drawable);
							}
						});

					} catch (AdException e) {

						log.error("<EmptyOverlayInflator><1>, couldn't load close", e);
					}
				}
			});

			// The button is added after the content, so RelativeLayout draws it above the content.
			root.addView(closeButton, params2);
		}

		return root;
	}
}
