/*
 * Starts playback by posting a ProgressCheckRunnable to the player host's handler and then asking
 * the renderer to start the player in the load layout. It also carries the start layout, its
 * params and the stopwatch, which the progress check and the companion code read later.
 */
package welrenex;

import android.widget.RelativeLayout;

class VideoStartRunnable implements Runnable
{
	
	final VideoViewRunnable viewRunnable;
	final RelativeLayout layout;
	final RelativeLayout.LayoutParams layoutParams;
	final Stopwatch2 stopwatch;

	VideoStartRunnable(VideoViewRunnable viewRunnable,
			Stopwatch2 stopwatch,
			RelativeLayout layout,
			RelativeLayout.LayoutParams layoutParams)
	{
		this.viewRunnable = viewRunnable;
		this.stopwatch = stopwatch;
		this.layout = layout;
		this.layoutParams = layoutParams;
	}

	@Override
	public void run()
	{
		ProgressCheckRunnable prRunnable = new ProgressCheckRunnable(this);
		viewRunnable.loadRunnable.renderer.playerHost.getHandler().post(prRunnable);

		viewRunnable.loadRunnable.renderer.startPlayback(
				viewRunnable.loadRunnable.renderer.videoStateTracker,
				null, viewRunnable.loadRunnable.listener, viewRunnable.player, viewRunnable.loadRunnable.layout);
	}
}
