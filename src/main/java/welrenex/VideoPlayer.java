package welrenex;

import android.content.Context;
import android.media.MediaPlayer;

import com.iab.omid.library.iqzone.adsession.video.VideoEvents;

import java.util.Collection;
import java.util.concurrent.Executor;

/**
 * Tracks the playback of a VAST ad, playing in a {@link VideoView2} or (for an audio ad) a
 * MediaPlayer: each {@link #check()} reads the position and fires the VAST start, quartile and
 * complete trackers, each once, on the given executor. The renderer polls it while the ad plays.
 */
public class VideoPlayer {

	private static final Logger log = LoggerFactory.getLogger(VideoPlayer.class);

	/** A position this close to the end counts as complete, as the position may never reach it. */
	static final int COMPLETE_MARGIN_MS = 250;

	private final VideoView2 videoView;
	private final MediaPlayer mediaPlayer;
	private final VastConfig config;
	private final Context context;
	private final Executor executor;
	/**
	 * The ad session's OMID video events (null when measurement is off). The OMID stand-in's
	 * VideoEvents has no quartile or complete calls yet, so only the VAST trackers fire here.
	 */
	private final VideoEvents videoEvents;
	private final MacroExpander expander;

	private boolean started;
	private boolean firstQuartileSent;
	private boolean midpointSent;
	private boolean thirdQuartileSent;
	/**
	 * These are volatile so that isCompleted and a listener set on another thread are seen. The
	 * sent flags are touched only inside check.
	 */
	private volatile boolean completed;
	private volatile VideoPlayerEvents.Listener listener;

	public VideoPlayer(VideoView2 videoView, MediaPlayer mediaPlayer, VastConfig config, Context context, Executor executor,
			VideoEvents videoEvents, MacroExpander expander) {
		this.videoView = videoView;
		this.mediaPlayer = mediaPlayer;
		this.config = config;
		this.context = context;
		this.executor = executor;
		this.videoEvents = videoEvents;
		this.expander = expander;
	}

	/**
	 * Reads the position and duration and fires the trackers the position has passed. A jump past
	 * several points fires all of them in one call.
	 */
	public void check() {
		// Complete is final, so later calls do nothing.
		if (completed) {
			return;
		}
		int position;
		int duration;
		try {
			if (videoView != null) {
				position = videoView.getCurrentPosition();
				duration = videoView.getDuration();
			} else if (mediaPlayer != null) {
				position = mediaPlayer.getCurrentPosition();
				duration = mediaPlayer.getDuration();
			} else {
				return;
			}
		} catch (IllegalStateException e) {
			log.info("VideoPlayer: player not ready " + e);
			return;
		}
		// While the duration is unknown nothing fires, not even start.
		if (duration <= 0) {
			return;
		}
		// Start fires at the first position past zero.
		if (!started && position > 0) {
			started = true;
			fire("start");
			if (listener != null) {
				listener.onVideoStarted();
			}
		}
		// For example, 8000 of 30000 ms is 26.7 %, so firstQuartile fires.
		double percent = position * 100.0 / duration;
		if (percent >= 25.0 && !firstQuartileSent) {
			firstQuartileSent = true;
			fire("firstQuartile");
		}
		if (percent >= 50.0 && !midpointSent) {
			midpointSent = true;
			fire("midpoint");
		}
		if (percent >= 75.0 && !thirdQuartileSent) {
			thirdQuartileSent = true;
			fire("thirdQuartile");
		}
		// For example, with a 30000 ms duration a position of 29800 is at least 29750, so the ad
		// is complete.
		if (position >= duration - COMPLETE_MARGIN_MS) {
			completed = true;
			fire("complete");
			if (listener != null) {
				listener.onVideoCompleted(true);
			}
		}
	}

	/**
	 * The presenter that hears the video start and complete.
	 */
	public void setListener(VideoPlayerEvents.Listener listener) {
		this.listener = listener;
	}

	private void fire(final String event) {
		log.info("VideoPlayer: " + event);
		final Collection<String> urls = expander.expandAll(config.getTrackingUrls(event));
		// Without trackers no task is handed to the executor.
		if (urls.isEmpty()) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Pinging runs on the executor, not on the thread that calls check.
				UrlPinger.pingWhenReady(new ConnectivityChecker(context), urls);
			}
		});
	}

	public boolean isCompleted() {
		return completed;
	}

	public boolean isComplete() {
		return isCompleted();
	}
}
