/*
 * Builds a black full-size RelativeLayout with a default ProgressBar centred in it, shown while
 * content is loading. Nothing is loaded asynchronously, so the returned view is complete.
 */
package welrenex;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class LoadingOverlayInflater {

	private final Context context;

	public LoadingOverlayInflater(Context context) {
		
		this.context = context;
	}

	/**
	 * A new view tree is built on every call. The root and bar carry ViewIds ids so callers can
	 * look them up.
	 */
	@SuppressWarnings("deprecation")
	public View createView() {

		RelativeLayout root = new RelativeLayout(context);
		
		root.setId(ViewIds.rootId); 
		
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		
		root.setLayoutParams(params1);
		
		root.setBackgroundColor(Color.BLACK);
		
		ProgressBar bar = new ProgressBar(context);
		
		bar.setId(ViewIds.loadingId);
		
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// The single-argument addRule sets CENTER_IN_PARENT to true, and WRAP_CONTENT keeps the
		// bar at its own size.
		params2.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		// The bar takes no clicks or focus, so touches pass to whatever handles them on the root.
		bar.setClickable(false);
		
		bar.setFocusable(false);
		
		bar.setFocusableInTouchMode(false);
		
		root.addView(bar, params2);
		
		return root;
	}
}
