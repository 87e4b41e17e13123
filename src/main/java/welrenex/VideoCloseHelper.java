/*
 * Hides a video's close button and shows it again once playback passes a threshold from
 * HIDE_VIDEO_CLOSE. The threshold is read as a percentage of the duration, or as seconds of
 * position when HIDE_VIDEO_CLOSE_IN_SECONDS is "true". hideCloseButton hides the button at once.
 * scheduleCloseButton hides it after one second, then polls the player on the main thread every
 * 100 ms (every 250 ms while there is no video). Both find the button by ViewIds.closeButton from
 * the layout's root view.
 */
package welrenex;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Map;

public class VideoCloseHelper {

    private static final Logger logger = LoggerFactory.getLogger(VideoCloseHelper.class);

    /**
     * This method has no catch: a missing or non-numeric HIDE_VIDEO_CLOSE, or no button in the
     * view tree, throws to the caller.
     */
    public static void hideCloseButton(final RelativeLayout layout, Map<String, String> map) {

        if (Double.valueOf(map.get("HIDE_VIDEO_CLOSE")) > 0) {

            View closeButton = layout.getRootView().findViewById(ViewIds.closeButton);

            closeButton.setVisibility(View.INVISIBLE);

        }

    }

    public static void scheduleCloseButton(final RelativeLayout layout, final VideoView2 video, Map<String, String> map) {
        try {

            final double threshold = Double.valueOf(map.get("HIDE_VIDEO_CLOSE"));

            final boolean secondsMode = "true".equalsIgnoreCase(map.get("HIDE_VIDEO_CLOSE_IN_SECONDS"));

            // Turns a percentage into a fraction; for example, 25 becomes 0.25, and the button
            // shows once position/duration exceeds a quarter.
            final double fraction = threshold / 100.0d;

            if (threshold > 0) {
                final Handler handler = new SafeHandler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            final View closeButton = layout.getRootView().findViewById(ViewIds.closeButton);
                            closeButton.setVisibility(View.INVISIBLE);
                            Runnable runnable = new Runnable() {
                                public void run() {
                                    try {
                                        if (video != null) {
                                            // A negative duration shows the button at once. A zero
                                            // duration gives Infinity, which also shows it, unless
                                            // position is zero as well. In that case 0/0 is NaN,
                                            // every comparison is false, and polling continues.
                                            double duration = video.getDuration();

                                            double position = video.getCurrentPosition();

                                            double currentVideoProgress = position / duration;

                                            if (secondsMode) {
                                                // Position is divided by 1000 to compare with
                                                // seconds. For example, threshold 5 at position 5200
                                                // gives 5.2 > 5, so the button shows. Progress above
                                                // 0.99 also shows it, so a threshold longer than the
                                                // video still ends near the end.
                                                if ((position / 1000) > threshold || (currentVideoProgress > 0.99d) || duration < 0) {
                                                    closeButton.setVisibility(View.VISIBLE);
                                                } else {
                                                    handler.postDelayed(this, 100);
                                                }
                                            } else {
                                                if (currentVideoProgress > fraction || (currentVideoProgress > 0.99d) || duration < 0) {
                                                    closeButton.setVisibility(View.VISIBLE);
                                                } else {
                                                    handler.postDelayed(this, 100);
                                                }
                                            }
                                        } else {
                                            // video is fixed for this closure, so a null video
                                            // keeps the task reposting every 250 ms without ever
                                            // showing the button.
                                            handler.postDelayed(this, 250);
                                        }
                                    } catch (Exception e) {
                                        logger.error("close button loop failed. ERROR: ", e);
                                    }

                                }

                            };


                            handler.post(runnable);
                        } catch (Exception erwe) {
                            logger.error("Close Button Retreive/Hide Failed: ERROR: ", erwe);
                        }
                    }
                }, 1000);


            }
        } catch (Exception erwe) {
            logger.error("Close Button Retreive/Hide Failed: ERROR: ", erwe);
        }


    }
}
