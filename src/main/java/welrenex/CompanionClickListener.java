/*
 * Handles a click on the image companion. It covers the load layout with a black view and a
 * loading overlay, pings the companion's tracking URLs, and schedules opening a click-through
 * page. The companion's own click URL wins over the VAST click-through URL. If neither exists,
 * only the overlay and the pings happen. The activity is started 100 ms later by
 * CompanionClickLaunchRunnable.
 */
package welrenex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

class CompanionClickListener implements View.OnClickListener 
{
	
	final CompanionAdRunnable companionAdRunnable;
	final CompanionAd companionAd;

	CompanionClickListener(CompanionAdRunnable companionAdRunnable, CompanionAd companionAd)
	{
		this.companionAdRunnable = companionAdRunnable;
		this.companionAd = companionAd;
	}

	@Override
	public void onClick(View view) 
	{
		VastAdRenderer.log.info("derpderp clicked vast");
		RelativeLayout loadingOverlayRelativeLayout = (RelativeLayout) new LoadingOverlayInflater(companionAdRunnable.progressCheck.startRunnable.viewRunnable.loadRunnable.renderer.context).createView();
		RelativeLayout relativeLayout = new RelativeLayout(companionAdRunnable.progressCheck.startRunnable.viewRunnable.loadRunnable.renderer.context);
		relativeLayout.setBackgroundColor(Color.BLACK);
		// The black view is added before the overlay, so the overlay draws above it. Both stay in
		// the layout after the click.
		companionAdRunnable.progressCheck.startRunnable.viewRunnable.loadRunnable.layout.addView(relativeLayout);
		companionAdRunnable.progressCheck.startRunnable.viewRunnable.loadRunnable.layout.addView(loadingOverlayRelativeLayout);
		// The renderer's tracking helper macro-expands the tracking URLs before they go to
		// UrlPinger together with a connectivity checker.
		UrlPinger.pingWhenReady(new ConnectivityChecker(companionAdRunnable.progressCheck.startRunnable.viewRunnable.loadRunnable.renderer.context), companionAdRunnable.progressCheck.startRunnable.viewRunnable.loadRunnable.renderer.trackingHelper.expandAll(companionAd.getTrackingUrls()));
		
		Intent intent = null;
		if (companionAd.getClickUrl() != null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(companionAd.getClickUrl()));
		} else if (companionAdRunnable.progressCheck.startRunnable.viewRunnable.loadRunnable.renderer.vastConfig.getClickThroughUrl() != null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(companionAdRunnable.progressCheck.startRunnable.viewRunnable.loadRunnable.renderer.vastConfig.getClickThroughUrl()));
		}
		if (intent != null) {
			// A non-Activity context can only start an activity in a new task, so NEW_TASK is
			// required there. The other two flags keep the opened page out of recents and off the
			// back stack.
			if (!(companionAdRunnable.progressCheck.startRunnable.viewRunnable.loadRunnable.renderer.context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			}
			Handler handler2 = new SafeHandler();
			// The launch runs 100 ms after the click rather than inside the click handler.
			handler2.postDelayed(new CompanionClickLaunchRunnable(this, intent), 100);
		}
	}
}
