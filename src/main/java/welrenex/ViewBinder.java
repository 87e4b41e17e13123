package welrenex;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Fills single views of a native layout for NativeAdRenderer. A view the binder's id did not find
 * (null) is skipped.
 */
public class ViewBinder {
	private static final Logger log = LoggerFactory.getLogger(ViewBinder.class);

	protected ViewBinder() {
	}

	public static void setText(final TextView view, final String text) {
		if (view == null) {
			return;
		}
		view.setText(text);
	}

	/**
	 * Loads the privacy icon into the view when the ad has one, and makes a tap on the view run
	 * the ad's privacy action; without an action the tap opens clickUrl.
	 */
	public static void bindPrivacyIcon(final ImageView view, final String iconUrl, final String clickUrl,
			final Runnable action) {
		if (view == null) {
			return;
		}
		// Without an icon the view keeps its current image but still gets the tap handler.
		if (!StringUtils.isEmpty(iconUrl)) {
			ImageLoader.loadInto(view, iconUrl, null);
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The action takes precedence over clickUrl. With neither one, a tap does nothing.
				if (action != null) {
					action.run();
				} else if (!StringUtils.isEmpty(clickUrl)) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// The view's context may not be an Activity, and starting an activity from
						// such a context needs a new task.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setData(Uri.parse(clickUrl));
						v.getContext().startActivity(intent);
					} catch (Exception e) {
						log.error("ERROR", e);
					}
				}
			}
		});
	}
}
