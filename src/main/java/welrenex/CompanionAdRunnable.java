/*
 * Shows the companion ad once playback has been tracked as complete, and makes it the only content
 * of the load layout. It reads all its state through the chain progressCheck, startRunnable,
 * viewRunnable, loadRunnable, renderer, so every object in that chain must already exist when this
 * runs. When the renderer parameter COMPANION_AD_IMAGE is "true", CompanionImageLoader fetches the
 * image on the download queue and later posts the view back. Otherwise a WebView loads the
 * resource URL right here and is placed in the start layout.
 */
package welrenex;

import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

class CompanionAdRunnable implements Runnable 
{
	final ProgressCheckRunnable progressCheck;

	CompanionAdRunnable(ProgressCheckRunnable progressCheck)
	{
		this.progressCheck = progressCheck;
	}

	@Override
	public void run() 
	{
		// A run that arrives before the tracker reports completion does nothing and is not
		// rescheduled. The companion therefore appears only after a completed playback.
		if(!progressCheck.startRunnable.viewRunnable.loadRunnable.renderer.videoStateTracker.isComplete())
		{
			VastAdRenderer.log.info("Done but not completed");
			return;
		}
		final CompanionAd companionAd = progressCheck.startRunnable.viewRunnable.loadRunnable.renderer.vastConfig.getCompanionAd();
		// A config without a companion ad leaves the layout as it is.
		if (companionAd != null) 
		{
			String vastCompanionAdUrl = companionAd.getResourceUrl();
			VastAdRenderer.log.info("vastCompanionAdUrl = " + vastCompanionAdUrl);
			// Both listeners are built up front, but each path uses only one of them: the image
			// path takes the click listener and the WebView path takes the touch listener.
			View.OnClickListener clickListener = new CompanionClickListener(this, companionAd);
			View.OnTouchListener touchListener = new CompanionTouchListener(this, companionAd);
			VastAdRenderer.log.info("vastCompanionAd COMPANION_AD_IMAGE = " + progressCheck.startRunnable.viewRunnable.loadRunnable.renderer.getParams().get("COMPANION_AD_IMAGE"));
			// The cast expects a String in the params map. Any value other than a case-insensitive
			// "true", including a missing key, chooses the WebView.
			if ("true".equalsIgnoreCase((String) progressCheck.startRunnable.viewRunnable.loadRunnable.renderer.getParams().get("COMPANION_AD_IMAGE"))) {
				progressCheck.startRunnable.viewRunnable.loadRunnable.renderer.downloadQueue.execute(new CompanionImageLoader(this, vastCompanionAdUrl, clickListener, companionAd));
			} else {
				WebView webview = new WebView(progressCheck.startRunnable.viewRunnable.loadRunnable.renderer.context);
				webview.loadUrl(vastCompanionAdUrl);
				webview.setWebViewClient(new WebViewClient());
				VastAdRenderer.log.info("vastCompanionAdUrl using webview = " + vastCompanionAdUrl);
				webview.setBackgroundColor(Color.BLACK);
				webview.setOnTouchListener(touchListener);
				int width = companionAd.getWidth();
				int height = companionAd.getHeight();
				// The companion's width and height are treated as dp and converted to pixels for
				// the current resources.
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DisplayUtils.toPixels(progressCheck.startRunnable.viewRunnable.loadRunnable.renderer.context.getResources(), width), DisplayUtils.toPixels(progressCheck.startRunnable.viewRunnable.loadRunnable.renderer.context.getResources(), height));
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				// Clearing the load layout and then re-adding the start layout leaves the
				// companion as the only content. The start layout's saved params are reapplied
				// once it is attached again.
				progressCheck.startRunnable.viewRunnable.loadRunnable.layout.removeAllViews();
				progressCheck.startRunnable.layout.addView(webview, layoutParams);
				progressCheck.startRunnable.viewRunnable.loadRunnable.layout.addView(progressCheck.startRunnable.layout);
				progressCheck.startRunnable.viewRunnable.loadRunnable.layout.updateViewLayout(progressCheck.startRunnable.layout, progressCheck.startRunnable.layoutParams);
				webview.bringToFront();
			}
		}
	}

}
