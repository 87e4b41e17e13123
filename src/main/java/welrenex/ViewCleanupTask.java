/*
 * Tears down a closed native ad on the thread of the handler it is posted to. It empties the
 * layout, frees the media view's drawing cache if the view is found, and destroys the stored
 * app-install ad.
 */
package welrenex;

import com.google.android.gms.ads.formats.MediaView;
import com.welrenex.android_lib.R;

class ViewCleanupTask implements Runnable {

    final NativeAdLifecycleListener owner;

    ViewCleanupTask(NativeAdLifecycleListener owner){
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.layout.removeAllViews();
        if(owner.owner.adView != null){
            MediaView video = (MediaView) owner.owner.adView.findViewById(R.id.appinstall_media);
            if(video != null){
                video.destroyDrawingCache();
            }
        }

        if(owner.owner.installAd != null){
            owner.owner.installAd.destroy();
        }
    }
}
