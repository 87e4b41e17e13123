/*
 * Main-looper task that stores the loader's shared content view on the listener, binds the content
 * ad into it and adds it to the layer.
 */
package welrenex;

class ContentAdAddViewTask implements Runnable {

	final ContentAdStartCallback s;
	
	ContentAdAddViewTask(ContentAdStartCallback s) {
		this.s = s;
	}
	
	@Override
	public void run() {
		s.listener.contentAdView = s.listener.outer.contentAdView;
		
		s.listener.outer.bindContentAd(s.contentAd, s.listener.contentAdView);
		
		s.layout.addView(s.listener.contentAdView);
	}
}
