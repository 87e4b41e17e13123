/*
 * Polls playback every 100 ms. It first waits for the player to start, then keeps checking the
 * tracker until it reports completion or the player stops. Finally it schedules the companion ad
 * 500 ms later. If it waits longer than 30 seconds for playback to start, it reports a load
 * failure instead.
 */
package welrenex;

class ProgressCheckRunnable implements Runnable
{
	
	final VideoStartRunnable startRunnable;
	/**
	 * When true, the wait for playback to start is skipped and the tracker check runs at once.
	 */
	boolean stopped;

	ProgressCheckRunnable(VideoStartRunnable startRunnable)
	{
		this.startRunnable = startRunnable;
	}

	@Override
	public void run() 
	{
		VastAdRenderer.log.info("progressCheck fired AUDIO");

		// keep polling until playback starts, giving up after 30 seconds
		if (!stopped && !startRunnable.viewRunnable.player.isPlaying() && startRunnable.stopwatch.elapsedMillis() < 30000)
		{
			startRunnable.viewRunnable.handler.postDelayed(this, 100);
			return;
		} else if (startRunnable.stopwatch.elapsedMillis() > 30000)
		{
			startRunnable.viewRunnable.loadRunnable.listener.onLoadFailed(new RenderException("failed to start"));
			return;
		}
		VastAdRenderer.log.info("progressCheck fired AUDIO. Running videoStuff.check()");

		startRunnable.viewRunnable.loadRunnable.renderer.videoStateTracker.check();
		if (!startRunnable.viewRunnable.loadRunnable.renderer.videoStateTracker.isComplete() && startRunnable.viewRunnable.player.isPlaying())
		{
			// Polls after the start go through the player host's handler rather than the view
			// handler.
			startRunnable.viewRunnable.loadRunnable.renderer.playerHost.getHandler().postDelayed(this, 100);

		} else
		{
			startRunnable.viewRunnable.handler.postDelayed(new CompanionAdRunnable(this), 500);
		}
	}
}
