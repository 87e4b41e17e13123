/*
 * Handles touches on the WebView companion the same way CompanionClickListener handles clicks on
 * the image companion, but it reacts only when a finger lifts. On that event it covers the layout
 * with a black view and a loading overlay, and pings the companion's tracking URLs. It then picks
 * the companion click URL, or else the VAST click-through URL, and schedules the activity launch
 * 100 ms later.
 */
package welrenex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

class CompanionTouchListener implements View.OnTouchListener 
{
	
	final CompanionAdRunnable companionAdRunnable;
	final CompanionAd companionAd;

	CompanionTouchListener(CompanionAdRunnable companionAdRunnable, CompanionAd companionAd)
	{
		this.companionAdRunnable = companionAdRunnable;
		this.companionAd = companionAd;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) 
	{
		
		// Down and move events fall through and return false, so the WebView's own touch handling
		// still runs for them.
		if (event.getAction() == MotionEvent.ACTION_UP) 
		{
			VastAdRenderer.log.info("derpderp clicked vast");
			RelativeLayout loadingOverlayRelativeLayout = (RelativeLayout) new LoadingOverlayInflater(companionAdRunnable.progressCheck.startRunnable.viewRunnable.loadRunnable.renderer.context).createView();
			RelativeLayout relativeLayout = new RelativeLayout(companionAdRunnable.progressCheck.startRunnable.viewRunnable.loadRunnable.renderer.context);
			relativeLayout.setBackgroundColor(Color.BLACK);
			companionAdRunnable.progressCheck.startRunnable.viewRunnable.loadRunnable.layout.addView(relativeLayout);
			companionAdRunnable.progressCheck.startRunnable.viewRunnable.loadRunnable.layout.addView(loadingOverlayRelativeLayout);
			UrlPinger.pingWhenReady(new ConnectivityChecker(companionAdRunnable.progressCheck.startRunnable.viewRunnable.loadRunnable.renderer.context), companionAdRunnable.progressCheck.startRunnable.viewRunnable.loadRunnable.renderer.trackingHelper.expandAll(companionAd.getTrackingUrls()));
			
			// When neither URL exists, the overlay and the pings still happen, but the method
			// returns false.
			Intent intent = null;
			if (companionAd.getClickUrl() != null) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(companionAd.getClickUrl()));
			} else if (companionAdRunnable.progressCheck.startRunnable.viewRunnable.loadRunnable.renderer.vastConfig.getClickThroughUrl() != null) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(companionAdRunnable.progressCheck.startRunnable.viewRunnable.loadRunnable.renderer.vastConfig.getClickThroughUrl()));
			}
			if (intent != null) {
				// Without an Activity context the launch needs a new task. The added flags also
				// keep the opened page out of recents and history.
				if (!(companionAdRunnable.progressCheck.startRunnable.viewRunnable.loadRunnable.renderer.context instanceof Activity)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    	intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				}
				Handler handler2 = new SafeHandler();
				handler2.postDelayed(new CompanionTouchLaunchRunnable(this, intent), 100);
				// Returning true consumes the up event, so the WebView does not also handle it.
				return true;
			}
		}
		return false;
	}
}
