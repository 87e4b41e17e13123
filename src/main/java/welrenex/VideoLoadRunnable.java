/*
 * Prepares a MediaPlayer for the renderer's video URL and fetches an optional placeholder image,
 * then hands both to VideoViewRunnable on the main looper. prepare() and the image download both
 * block the calling thread. A failure to open or prepare the stream is reported to the listener as
 * a RenderException. An image that fails to load only leaves the thumbnail null.
 */
package welrenex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

class VideoLoadRunnable implements Runnable
{

	final VastAdRenderer renderer;
	final AdLoadListener listener;
	/**
	 * Container into which the later views are all added: the start layout with its thumbnail, and
	 * then the companion.
	 */
	final RelativeLayout layout;

	VideoLoadRunnable(VastAdRenderer renderer,
			AdLoadListener listener, RelativeLayout layout)
	{
		this.renderer = renderer;
		this.listener = listener;
		this.layout = layout;
	}

	@Override
	public void run()
	{
		MediaPlayer player;
		try
		{

			String streamingUrl = renderer.videoUrl;

			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);

			player.setDataSource(streamingUrl);

			// prepare() blocks until the stream is ready, or throws an IOException.
			player.prepare();

			Bitmap bitmap = null;

			String imageUrl = null;
			// The image source is fallbackVideoUrl if set, otherwise the companion's resource URL.
			// With neither, nothing is downloaded.
			if (renderer.fallbackVideoUrl != null)
			{
				imageUrl = renderer.fallbackVideoUrl;
			} else if (renderer.vastConfig.getCompanionAd() != null &&
					renderer.vastConfig.getCompanionAd().getResourceUrl() != null)
			{
				imageUrl = renderer.vastConfig.getCompanionAd().getResourceUrl();
			}

			if (imageUrl != null)
			{
				final URL url;
				try
				{
					url = new URL(imageUrl);
					byte[] bytes = HttpFetcher.fetchBytes(url, new HashMap<String, String>());
					// Bytes that cannot be decoded give a null bitmap, which VideoViewRunnable
					// treats the same as a missing one.
					bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				}catch (MalformedURLException e)
				{
					VastAdRenderer.log.error("ERROR", e);
				} catch (IOException e)
				{
					VastAdRenderer.log.error("ERROR", e);
				} catch (HttpException e)
				{
					VastAdRenderer.log.error("ERROR", e);
				}
			}
			
			// The handler targets the main looper because VideoViewRunnable creates and adds
			// views.
			Handler handler = new SafeHandler(Looper.getMainLooper());
			
			String urlUrl = null;
			// The click URL is the VAST click-through if set, otherwise the companion's click URL.
			// This is the reverse of the order the companion listeners use.
			if (renderer.vastConfig.getClickThroughUrl() != null) {
				urlUrl = renderer.vastConfig.getClickThroughUrl();
			} else if (renderer.vastConfig.getCompanionAd() != null &&
					renderer.vastConfig.getCompanionAd().getClickUrl() != null) {
				urlUrl = renderer.vastConfig.getCompanionAd().getClickUrl();
			}
			
			handler.post(new VideoViewRunnable(this, player, urlUrl, bitmap, handler));
			
			
		} catch (FileNotFoundException e)
		{
			// The more specific IOException subclasses are caught first, so each failure gets its
			// own message. Every failure returns without posting any view.
			VastAdRenderer.log.error("ERROR:", e);
			listener.onLoadFailed(new RenderException("FILE NOT FOUND", e));
			return;
		} catch (MalformedURLException e)
		{
			VastAdRenderer.log.error("ERROR:", e);
			listener.onLoadFailed(new RenderException("MalformedURLException", e));
			return;
		} catch (IOException e)
		{
			VastAdRenderer.log.error("ERROR:", e);
			listener.onLoadFailed(new RenderException("IOException", e));
			return;
		}

	}

}
