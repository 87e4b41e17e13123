/*
 * Builds the pre-playback view on the main thread. It adds a black, centred start layout to the
 * load layout; the start layout holds a thumbnail that opens the click URL when tapped. It then
 * replaces the renderer's videoStateTracker with a new VideoPlayer for this player. Last, it
 * enqueues a VideoStartRunnable on the video load queue, passing a running stopwatch that
 * ProgressCheckRunnable uses for its 30-second limit.
 */
package welrenex;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.RelativeLayout;

class VideoViewRunnable implements Runnable
{

	final VideoLoadRunnable loadRunnable;
	final MediaPlayer player;
	
	final String clickUrl;
	final Bitmap thumbnail;
	final Handler handler;

	VideoViewRunnable(VideoLoadRunnable loadRunnable,
			MediaPlayer player, String clickUrl,
			Bitmap thumbnail, Handler handler)
	{
		this.loadRunnable = loadRunnable;
		this.player = player;
		this.clickUrl = clickUrl;
		this.thumbnail = thumbnail;
		this.handler = handler;
	}

	public void run() {

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout layout = new RelativeLayout(
				loadRunnable.renderer.context);
		layout.setLayoutParams(layoutParams);

		ImageView thumbNailView = new ImageView(
				this.loadRunnable.renderer.context);
		thumbNailView.setOnClickListener(new VideoClickListener(this));
		if (thumbnail != null)
			thumbNailView.setImageBitmap(thumbnail);
		RelativeLayout.LayoutParams thumbNailViewLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		thumbNailViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(thumbNailView, thumbNailViewLayoutParams);
		layout.setBackgroundColor(Color.BLACK);
		this.loadRunnable.layout.addView(layout);

		// The tracker is set before the start runnable is queued, so ProgressCheckRunnable and
		// CompanionAdRunnable read this tracker and not an earlier one.
		this.loadRunnable.renderer.videoStateTracker = new VideoPlayer(null,
				player, this.loadRunnable.renderer.vastConfig, this.loadRunnable.renderer.context,
				this.loadRunnable.renderer.downloadQueue,
				this.loadRunnable.renderer.videoEvents, this.loadRunnable.renderer.trackingHelper);

		VastAdRenderer.log.info("player.mute and player.start AUDIO");

		
		// The stopwatch starts before queuing, so any time spent waiting in the queue counts
		// toward the 30-second limit.
		Stopwatch2 stopwatch = new Stopwatch2();
		stopwatch.start();
		this.loadRunnable.renderer.videoLoadQueue.enqueue(new VideoStartRunnable(this, stopwatch, layout, layoutParams));
	}
}
