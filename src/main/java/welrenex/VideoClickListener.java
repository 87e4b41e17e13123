/*
 * Handles the first click on the video thumbnail. It reports the ad hidden and shown, pings the
 * click tracking URLs, stops the player and opens the click URL in a new task. Later clicks do
 * nothing.
 */
package welrenex;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class VideoClickListener implements View.OnClickListener 
{
	
	final VideoViewRunnable viewRunnable;
	/**
	 * Set after the pings and the stop, so a second click never fires tracking again or relaunches
	 * the page.
	 */
	boolean clicked;

	VideoClickListener(VideoViewRunnable viewRunnable)
	{
		this.viewRunnable = viewRunnable;
	}

	@Override
	public void onClick(View view) 
	{
		if (!clicked) 
		{
			// With FIRE_COMPLETES_ON_CLICK set to "true", the complete URLs are also pinged,
			// because the player is stopped before it can finish.
			if("true".equalsIgnoreCase((String) viewRunnable.loadRunnable.renderer.getParams().get("FIRE_COMPLETES_ON_CLICK")))
			{
				UrlPinger.pingWhenReady(new ConnectivityChecker(viewRunnable.loadRunnable.renderer.context), viewRunnable.loadRunnable.renderer.trackingHelper.expandAll(viewRunnable.loadRunnable.renderer.trackingEvents.getCompleteUrls()));
			}
			viewRunnable.loadRunnable.listener.onVisibilityChanged(false);
			viewRunnable.loadRunnable.renderer.adListener.onShown();
			UrlPinger.pingWhenReady(new ConnectivityChecker(viewRunnable.loadRunnable.renderer.context), viewRunnable.loadRunnable.renderer.trackingHelper.expandAll(viewRunnable.loadRunnable.renderer.trackingEvents.getClickUrls()));
			UrlPinger.pingWhenReady(new ConnectivityChecker(viewRunnable.loadRunnable.renderer.context), viewRunnable.loadRunnable.renderer.trackingHelper.expandAll(viewRunnable.loadRunnable.renderer.vastConfig.getClickTrackingUrls()));
			if (viewRunnable.player != null) {
				viewRunnable.player.stop();
			}
			clicked = true;
			Intent i = new Intent(android.content.Intent.ACTION_VIEW);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// clickUrl comes from VideoLoadRunnable, which prefers the VAST click-through URL over
			// the companion's click URL.
			i.setData(Uri.parse(viewRunnable.clickUrl));
			viewRunnable.loadRunnable.renderer.context.startActivity(i);
		}
	}
}
