package welrenex;

import android.content.res.Resources;

/**
 * Converts density-independent pixels to screen pixels: 300 dp at a density of 2.0 gives 600.
 */
public class DisplayUtils {

	protected DisplayUtils() {
	}

	/**
	 * dp times the display density, rounded to the nearest pixel.
	 */
	public static int toPixels(final Resources resources, final int dp) {
		// Math.round on the float product: 3 dp at density 1.5 is 4.5, giving 5.
		return Math.round(dp * resources.getDisplayMetrics().density);
	}

	/**
	 * The same conversion as {@link #toPixels(Resources, int)}.
	 */
	public static int dpToPx(final Resources resources, final int dp) {
		return toPixels(resources, dp);
	}
}
