package welrenex;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

/**
 * Screen geometry for MRAID resize: the largest rect an ad may take (the screen) and the ad's
 * default rect (the full-screen ad's bounds, also the screen), in pixels.
 */
public class ScreenMetrics {

	private final float density;
	private final Rect maxSizeRect;
	private final Rect defaultAdRect;

	public ScreenMetrics(Context context, float density) {
		this.density = density;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The size is read once here, so a later rotation is not reflected.
		this.maxSizeRect = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
		this.defaultAdRect = new Rect(maxSizeRect);
	}

	/** Converts density-independent pixels to pixels, rounding to the nearest pixel. */
	public int dpToPx(int dp, Context context) {
		// For example, 10 dp at density 1.5 gives 15 px, and 3 dp gives 5 (4.5 rounded up).
		return Math.round(dp * density);
	}

	public Rect getDefaultAdRect() {
		// A copy is returned, so callers may change it freely.
		return new Rect(defaultAdRect);
	}

	public Rect getMaxSizeRect() {
		return new Rect(maxSizeRect);
	}
}
