package welrenex;

import android.content.Context;
import android.widget.RelativeLayout;

import java.util.concurrent.Executor;

/**
 * The {@link BlankingView} under the names the selection dialog uses: a touch mode of its own
 * and left/top for the window's offsets.
 */
public class OverlayView extends BlankingView {

	/**
	 * Each value wraps a BlankingMode, which is what the base class takes. Only one mode is
	 * offered.
	 */
	public enum OverlayTouchMode {
		TOUCHABLE_NOT_TRANSPARENT(BlankingMode.TOUCHABLE_NOT_TRANSPARENT);

		final BlankingMode mode;

		OverlayTouchMode(BlankingMode mode) {
			this.mode = mode;
		}
	}

	public OverlayView(Context context, RelativeLayout content, OverlayTouchMode mode,
			boolean focusable, Executor executor, Callback<Void, Void> onClose) {
		super(context, content, mode.mode, focusable, executor, onClose);
	}

	/** Same as {@link #setOffsetX(int)}. */
	public void setLeft(int left) {
		// The value is passed to the base class unchanged.
		setOffsetX(left);
	}

	/** Same as {@link #setOffsetY(int)}. */
	public void setTop(int top) {
		setOffsetY(top);
	}
}
