/*
 * Downloads the companion image on the renderer's download queue and decodes it into a Bitmap. It
 * then posts CompanionImageViewRunnable to the view handler, which builds the view on that
 * handler's thread.
 */
package welrenex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import java.net.URL;

class CompanionImageLoader implements Runnable 
{
	
	final CompanionAdRunnable companionAdRunnable;
	final String imageUrl;
	final View.OnClickListener clickListener;
	final CompanionAd companionAd;

	CompanionImageLoader(CompanionAdRunnable companionAdRunnable, String imageUrl, 
			View.OnClickListener clickListener, CompanionAd companionAd)
	{
		this.companionAdRunnable = companionAdRunnable;
		this.imageUrl = imageUrl;
		this.clickListener = clickListener;
		this.companionAd = companionAd;
	}

	@Override
	public void run() 
	{
		try {
			URL url = new URL(imageUrl);
			Bitmap bitmap = BitmapFactory.decodeStream(url.openConnection().getInputStream());
			companionAdRunnable.progressCheck.startRunnable.viewRunnable.handler.post(new CompanionImageViewRunnable(this, bitmap));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
