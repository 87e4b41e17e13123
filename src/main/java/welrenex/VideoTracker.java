/*
 * Sends tracking pings for a VideoView2: the impression whenever asked, the 25, 50 and 75 percent
 * marks once each, and completion once. startProgressTracking polls position and duration every 50
 * ms on a main-thread handler until completion. The quartile and completion flags ensure each mark
 * is sent a single time.
 */
package welrenex;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.Executor;

public class VideoTracker {

	private static final Logger log = LoggerFactory.getLogger(VideoTracker.class);

	public final VideoView2 player;
	private final VideoAdConfig config;
	private final Executor executor;
	private final MacroExpander macroResolver;

	private Context context;

	private boolean firstQuartileSent = false;
	private boolean midpointSent = false;
	private boolean thirdQuartileSent = false;
	private boolean completed= false;

	private Handler handler = new MainThreadHandler();

	public VideoTracker(VideoView2 player, VideoAdConfig conf, Context context, Executor ex, MacroExpander expander) {
		this.macroResolver = expander;
		this.executor = new SerialExecutor(ex);
		this.player = player;
		this.config = conf;
		this.context = context;
	}

	public void fireComplete() {

		// The flag lets completion fire only once, whether it is reached by polling or by a direct
		// call.
		if (!completed) {
			completed = true;
			UrlPinger.pingWhenReady(new ConnectivityChecker(context), macroResolver.expandAll(config.getEndUrls()));
				log.info("TrackingURL" + "complete");
		}

	}

	public void startProgressTracking() {
		handler.post(new Runnable() {

			public void run() {
				int duration = player.getDuration();
				int position = player.getCurrentPosition();

				// Position 15000 of duration 60000 gives 25.0, which sends the first-quartile
				// pings. In double arithmetic a zero duration gives NaN, which passes no mark, or
				// infinity, which passes all of them.
				double percent = ((double) position / (double) duration) * 100.0;
				// The checks are separate ifs rather than else-ifs, so one tick can fire several
				// marks. A seek from 10% to 80% sends the 25, 50 and 75 pings together.
				if (percent >= 25.0 && !firstQuartileSent) {
					firstQuartileSent = true;
					UrlPinger.pingWhenReady(new ConnectivityChecker(context), macroResolver.expandAll(config.getProgress25Urls()));
						log.info("TrackingURL" + "25");
				}

				if (percent >= 50.0 && !midpointSent) {
					midpointSent = true;
					UrlPinger.pingWhenReady(new ConnectivityChecker(context), macroResolver.expandAll(config.getProgress50Urls()));
					log.info("TrackingURL" + "50");
				}

				if (percent >= 75.0 && !thirdQuartileSent) {
					thirdQuartileSent = true;
					UrlPinger.pingWhenReady(new ConnectivityChecker(context), macroResolver.expandAll(config.getProgress75Urls()));
						log.info("TrackingURL" + "75");
				}

				// Anything within the last 250 ms counts as complete, because the position may not
				// reach the duration exactly. For a 60000 ms video that means a position past
				// 59750.
				if (position > (duration - 250)) {
					fireComplete();
				}

				// Polling stops only after completion. If playback never nears the end, the
				// runnable keeps reposting every 50 ms.
				if (!completed) {
					handler.postDelayed(this, 50);
				}
			}
		});

	}

	public boolean isComplete() {
		return completed;
	}

	/**
	 * Impressions have no once-only flag, so each call pings again.
	 */
	public void fireImpression() {
		UrlPinger.pingWhenReady(new ConnectivityChecker(context), macroResolver.expandAll(config.getImpressionUrls()));
			log.info("TrackingURL" + "imp");
	}

}
