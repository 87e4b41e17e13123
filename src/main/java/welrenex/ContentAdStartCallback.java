/*
 * Starts content-ad placements: on start it logs and, unless ignoreLayout is set, posts a
 * ContentAdAddViewTask to the main looper so the view is bound and inserted on the UI thread.
 */
package welrenex;

import android.os.Looper;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.formats.NativeContentAd;

class ContentAdStartCallback implements Callback2<Void, PlacementType> {

	final NativeContentAd contentAd;
	final RelativeLayout layout;
	final ContentAdListener listener;
	
	ContentAdStartCallback(ContentAdListener outer, NativeContentAd ad, RelativeLayout layer) {
		
		listener = outer;
		this.contentAd = ad;
		this.layout = layer;
		
	}
	
	@Override
	public Void call(PlacementType arg) 
	{
		AdMobAdLoader.log.info("native onStart");
		
		if (listener.ignoreLayout) {
						
		} else {
			
			new SafeHandler(Looper.getMainLooper()).post(new ContentAdAddViewTask(this));
		}
		
		return null;
	}
}
