/*
 * Hides a close button found under an anchor's root view, then shows it again once a set number of
 * seconds has passed, checking on the main thread. hideNonVastCloseButton first uses
 * hasCloseButtonDescendant to confirm that some child group of the root holds a view with
 * ViewIds.closeButton. If that check throws, the error is logged and the method goes on anyway.
 * One stopwatch, started at call time, is shared by the delayed hide task and the reveal loop, so
 * the wait counts from the call and includes the one-second posting delay.
 */
package welrenex;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

public class NonVastCloseButton {


    private static final Logger logger = LoggerFactory.getLogger(NonVastCloseButton.class);

    /**
     * HIDE_VIDEO_CLOSE_NONVAST must parse as a number. A missing or non-numeric value makes
     * Double.valueOf throw, which is caught and logged below, so nothing is hidden. A value of
     * zero or less leaves the button alone.
     */
    public static void hideNonVastCloseButton(final View anchor, Map<String, String> map) {

        try {
            ViewGroup rootView = (ViewGroup) anchor.getRootView();
            // Returning here means no handler tasks are scheduled at all.
            if (!hasCloseButtonDescendant(rootView)) {
                return;
            }
        } catch (Exception e) {
            logger.info("close button FAILED EXCEPTION: " + e);
        }

        // Started before the one-second delay, so that delay counts toward secondsToHide.
        final Stopwatch2 sw = new Stopwatch2();
        sw.start();

        try {
            final double secondsToHide = Double.valueOf(map.get("HIDE_VIDEO_CLOSE_NONVAST"));

            if (secondsToHide > 0) {
                final Handler handler = new SafeHandler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            // The button is looked up again after the delay. If it is gone, the
                            // null result fails on setVisibility and the catch below logs it.
                            final View closeButton = anchor.getRootView().findViewById(ViewIds.closeButton);
                            closeButton.setVisibility(View.INVISIBLE);

                            Runnable runnable = new Runnable() {
                                public void run() {
                                    try {
                                        // Elapsed time is divided by 1000 before the comparison
                                        // with seconds. Until it exceeds secondsToHide, the same
                                        // runnable reposts itself every 100 ms; showing the button
                                        // ends the loop.
                                        if ((sw.getElapsed() / 1000) > secondsToHide) {
                                            closeButton.setVisibility(View.VISIBLE);
                                        } else {
                                            handler.postDelayed(this, 100);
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
        } catch (Exception erwawe) {
            logger.error("Close Button Outer Failed: ERROR: ", erwawe);
        }

    }

    /**
     * Only child ViewGroups are searched, each through its whole subtree. A matching view that is
     * a direct non-group child, or the passed group itself, is not counted.
     */
    public static boolean hasCloseButtonDescendant(android
                                                           .view.ViewGroup viewGroup) {
        final int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final android.view.View child = viewGroup.getChildAt(i);
            if (child instanceof android
                    .view.ViewGroup) {
                if (hasCloseButton((android
                        .view.ViewGroup) child)) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean hasCloseButton(android.view
                                                  .ViewGroup viewGroup) {
        android.view.View view = viewGroup.findViewById(ViewIds.closeButton);
        return view != null;
    }
}
