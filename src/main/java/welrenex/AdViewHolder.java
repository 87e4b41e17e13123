/*
 * Wraps an Android view with its ad environment so it can be passed as an ad view; getParent wraps
 * the view's root view in a new holder that shares the same environment.
 */
package welrenex;

import android.view.View;

public class AdViewHolder implements AdView2 {

	private final AdEnvironment parent;
	private final View view;

	public AdViewHolder(AdEnvironment parent,View view2) {

		this.parent = parent;
		view = view2;
	}

	@Override
	public AdView2 getParent() {
		View parentView = view.getRootView();
		AdViewHolder ret = new AdViewHolder(parent, parentView);
		return ret;
	}

	public View getView() {
		return view;
	}

	@Override
	public Object getValue() {
		return getView();
	}
}
