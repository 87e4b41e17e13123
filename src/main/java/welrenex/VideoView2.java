package welrenex;

import android.content.Context;
import android.widget.VideoView;

/**
 * The VideoView the video ads play in, with the stop and pause names the renderers call.
 */
public class VideoView2 extends VideoView {

	public VideoView2(Context context) {
		super(context);
	}

	/** Stops playback and releases the player. */
	public void stop() {
		// After this the view must be given its video again before it can play.
		stopPlayback();
	}

	public void pauseVideo() {
		pause();
	}
}
