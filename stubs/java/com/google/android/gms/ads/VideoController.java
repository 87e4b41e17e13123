// Plain stand-in for the Google Mobile Ads SDK, written for this project: only what the project's code uses.
package com.google.android.gms.ads;

/**
 * The video side of a native ad. The stand-in's native ads carry images only, so there is no
 * video content and the lifecycle callbacks are kept but never fire.
 */
public final class VideoController {

    private VideoLifecycleCallbacks callbacks;

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public boolean hasVideoContent() {
        return false;
    }

    /**
     * Width over height of the video; 0 when there is no video.
     */
    public float getAspectRatio() {
        return 0f;
    }

    public abstract static class VideoLifecycleCallbacks {

        public void onVideoEnd() {
        }
    }
}
