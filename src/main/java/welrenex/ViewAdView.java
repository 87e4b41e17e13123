package welrenex;

import android.view.View;

/**
 * The view of a loaded network or own-path ad: an AdViewHolder over the ad's root View.
 */
public class ViewAdView extends AdViewHolder implements AdView {

	/**
	 * The config is the engine's environment: ContextHolder implements both names.
	 */
	public ViewAdView(AdConfig3 config, View view) {
		// A config that is not also an AdEnvironment throws a ClassCastException here.
		super((AdEnvironment) config, view);
	}
}
