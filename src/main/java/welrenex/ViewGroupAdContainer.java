/*
 * Adds an ad's view to a given ViewGroup. link expects the promise to be an AdViewHolder and any
 * payload to be a LayoutParamsHolder, and throws ClassCastException otherwise. With no payload or
 * with null layout params, the view is added without explicit params. getParent wraps the
 * container's root view in a new holder that shares the same environment, and getValue returns the
 * container itself.
 */
package welrenex;

import android.view.View;
import android.view.ViewGroup;

public class ViewGroupAdContainer implements DependentPromise {

	private final static Logger log = LoggerFactory
			.getLogger(ViewGroupAdContainer.class);
	private final ViewGroup container;
	private final AdEnvironment parent;

	public ViewGroupAdContainer(AdEnvironment parent, ViewGroup container) {
		this.parent = parent;
		this.container = container;
	}

	@Override
	public void link(Promise welrenexView, Payload params) {
		log.info("welrenexView " + welrenexView + " params " + params);
		// Android's addView throws IllegalStateException for a view that already has a parent, so
		// each holder's view can be linked only once.
		View v = ((AdViewHolder) welrenexView).getView();
		if (params == null) {
			log.info("was null");
			container.addView(v);
		} else {
			log.info("1");
			ViewGroup.LayoutParams layParams = ((LayoutParamsHolder) params)
					.getLayoutParams();
			log.info("2");
			if (layParams == null) {
				log.info("3");
				container.addView(v);
			} else {
				log.info("4");
				container.addView(v, layParams);
			}
		}
	}

	@Override
	public AdView2 getParent() {
		View parentView = container.getRootView();
		AdViewHolder ret = new AdViewHolder(parent, parentView);
		return ret;
	}

	@Override
	public Object getValue() {
		return container;
	}
}
