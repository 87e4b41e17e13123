/*
 * Carries view layout params as a Payload; ViewGroupAdContainer.link unwraps it and adds the view
 * without explicit params when they are null.
 */
package welrenex;

import android.view.ViewGroup;

public class LayoutParamsHolder implements Payload {

	private final ViewGroup.LayoutParams layoutParams;
	
	public LayoutParamsHolder(ViewGroup.LayoutParams params) {
		this.layoutParams = params;
	}
	
	public ViewGroup.LayoutParams getLayoutParams() {
		return layoutParams;
	}

}
