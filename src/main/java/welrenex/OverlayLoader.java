package welrenex;

import android.content.Context;
import android.view.ViewGroup;

import java.util.concurrent.ExecutorService;

/**
 * The {@link OverlayBuilder} a postitial lays its ad out in, under the names Interstitial2 uses:
 * getView builds the overlay, and cancel stops the loader from starting further close-image
 * loads once the ad is on screen (a load already running completes).
 */
public class OverlayLoader extends OverlayBuilder {

	/**
	 * Volatile, so a cancel made on another thread is seen by later load attempts.
	 */
	private volatile boolean cancelled;

	public OverlayLoader(Context context, ExecutorService executorService) {
		super(context, executorService);
	}

	public ViewGroup getView() {
		return buildView();
	}

	public void cancel() {
		cancelled = true;
	}

	@Override
	public void loadCloseButtonImage() {
		// A load that already passed this check still runs to completion.
		if (!cancelled) {
			super.loadCloseButtonImage();
		}
	}
}
