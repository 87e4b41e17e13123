/*
 * Teardown for a closed content ad: it empties the layer, drops the view's drawing cache and
 * destroys the native ad, skipping each null.
 */
package welrenex;

class ContentAdDestroyTask implements Runnable {

	final ContentAdLifecycleListener lifecycle;
	
	ContentAdDestroyTask(ContentAdLifecycleListener a) {
		this.lifecycle = a;
	}
	@Override
	public void run() {
		
		lifecycle.layout.removeAllViews();
	
		if (lifecycle.listener.contentAdView != null) {
			lifecycle.listener.contentAdView.destroyDrawingCache();
		}	
		if (lifecycle.listener.contentAd != null) {
			lifecycle.listener.contentAd.destroy();
		}
		
	}

}
