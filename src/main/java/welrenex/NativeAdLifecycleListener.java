/*
 * Listens for a native ad's close and then posts a ViewCleanupTask to the device info handler;
 * being shown does nothing.
 */
package welrenex;

import android.widget.RelativeLayout;

class NativeAdLifecycleListener implements AdEventListener2 {

    final RelativeLayout layout;
    final AdMobNativeLoadListener owner;

    NativeAdLifecycleListener(AdMobNativeLoadListener owner, RelativeLayout layout){
        this.owner = owner;
        this.layout = layout;
    }

    @Override
    public void onShown() {

    }

    @Override
    public void onClosed() {
       owner.adLoader.deviceInfo.getHandler().post(new ViewCleanupTask(this));
    }

}
