/*
 * Builds the companion ImageView from the downloaded bitmap on the view handler's thread and swaps
 * it in as the only content of the load layout. Renderer params pick the size from one of three
 * sources. With COMPANION_AD_SCALE set to "true" the image gets full width. Otherwise, when
 * COMPANION_AD_SIZE_WIDTH is present, the raw values of COMPANION_AD_SIZE_WIDTH and
 * COMPANION_AD_SIZE_HEIGHT are used. Failing that, the companion's own size is converted by the
 * renderer. Clicks go to the listener that the loader was given.
 */
package welrenex;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

class CompanionImageViewRunnable implements Runnable 
{
	
	final CompanionImageLoader imageLoader;
	final Bitmap bitmap;

	CompanionImageViewRunnable(CompanionImageLoader imageLoader, Bitmap bitmap)
	{
		this.imageLoader = imageLoader;
		this.bitmap = bitmap;
	}

	@Override
	public void run() 
	{
		VastAdRenderer.log.info("vastCompanionAd COMPANION_AD_IMAGE = true 2");
		ImageView imageView = new ImageView(imageLoader.companionAdRunnable.progressCheck.startRunnable.viewRunnable.loadRunnable.renderer.context);
		imageView.setImageBitmap(bitmap);
		imageView.setBackgroundColor(Color.BLACK);
		// Adjusting bounds together with FIT_CENTER keeps the bitmap's aspect ratio within
		// whatever size is chosen below.
		imageView.setAdjustViewBounds(true);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setOnClickListener(imageLoader.clickListener);
		Integer width = imageLoader.companionAd.getWidth();
		Integer height = imageLoader.companionAd.getHeight();
		ViewGroup.LayoutParams layoutParams = null;
		if ("true".equalsIgnoreCase((String) imageLoader.companionAdRunnable.progressCheck.startRunnable.viewRunnable.loadRunnable.renderer.getParams().get("COMPANION_AD_SCALE"))) {
			// Scaling fills the parent's width and lets the height follow the image.
			layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		} else {
			if (null != imageLoader.companionAdRunnable.progressCheck.startRunnable.viewRunnable.loadRunnable.renderer.getParams().get("COMPANION_AD_SIZE_WIDTH")) 
			{
				try {
					// The fixed size is taken as pixels with no dp conversion, so "320" and "50"
					// give a 320 by 50 box. A width with no height, or a value that is not a
					// number, throws here and falls back to the companion's size.
					int w = Integer.parseInt((String) imageLoader.companionAdRunnable.progressCheck.startRunnable.viewRunnable.loadRunnable.renderer.getParams().get("COMPANION_AD_SIZE_WIDTH"));
					int h = Integer.parseInt((String) imageLoader.companionAdRunnable.progressCheck.startRunnable.viewRunnable.loadRunnable.renderer.getParams().get("COMPANION_AD_SIZE_HEIGHT"));
					layoutParams = new ViewGroup.LayoutParams(w, h);
				} catch (Exception e) {
					// The companion's width and height are converted to pixels, for example 300 dp
					// at 2x density gives 600; a missing one is wrap-content.
					layoutParams = new ViewGroup.LayoutParams(imageLoader.companionAdRunnable.progressCheck.startRunnable.viewRunnable.loadRunnable.renderer.companionPixels(width), imageLoader.companionAdRunnable.progressCheck.startRunnable.viewRunnable.loadRunnable.renderer.companionPixels(height));
				}
			} else 
			{
				layoutParams = new ViewGroup.LayoutParams(imageLoader.companionAdRunnable.progressCheck.startRunnable.viewRunnable.loadRunnable.renderer.companionPixels(width), imageLoader.companionAdRunnable.progressCheck.startRunnable.viewRunnable.loadRunnable.renderer.companionPixels(height));
			}
		}
		imageView.setLayoutParams(layoutParams);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Clearing the load layout drops the black placeholder and the start layout added earlier.
		// The start layout is then re-added and its saved params reapplied.
		imageLoader.companionAdRunnable.progressCheck.startRunnable.viewRunnable.loadRunnable.layout.removeAllViews();
		imageLoader.companionAdRunnable.progressCheck.startRunnable.layout.addView(imageView, lp2);
		imageLoader.companionAdRunnable.progressCheck.startRunnable.viewRunnable.loadRunnable.layout.addView(imageLoader.companionAdRunnable.progressCheck.startRunnable.layout);
		imageLoader.companionAdRunnable.progressCheck.startRunnable.viewRunnable.loadRunnable.layout.updateViewLayout(imageLoader.companionAdRunnable.progressCheck.startRunnable.layout, imageLoader.companionAdRunnable.progressCheck.startRunnable.layoutParams);
		// Bringing the image to the front keeps it above its siblings in the start layout, such as
		// the thumbnail view.
		imageView.bringToFront();
	}

}
