/*
 * Content-ad lifecycle listener that ignores shows and, on close, posts a ContentAdDestroyTask to
 * the device scheduler so teardown runs there.
 */
package welrenex;

import android.widget.RelativeLayout;

class ContentAdLifecycleListener implements AdEventListener2 {

	final ContentAdListener listener;
	final RelativeLayout layout;
	
	ContentAdLifecycleListener(ContentAdListener outer, RelativeLayout arg) {
		listener = outer;
		layout = arg;
		
	}
	
	@Override
	public void onShown() {
										
	}
										
	@Override
	public void onClosed() {
		
		listener.outer.deviceInfo.getScheduler().post(new ContentAdDestroyTask(this));
		
	}
}
