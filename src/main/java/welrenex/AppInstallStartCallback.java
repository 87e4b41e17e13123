/*
 * Starts app-install placements. It posts an AppInstallAddViewTask to the main looper so binding
 * and view insertion happen on the UI thread. When the listener's nativeMode is set, nothing is
 * added to the layout.
 */
package welrenex;

import android.os.Looper;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.formats.NativeAppInstallAd;

class AppInstallStartCallback implements Callback2<Void, PlacementType> {

	final NativeAppInstallAd installAd;
	final AdMobNativeLoadListener listener;
	final RelativeLayout layout;
	
	AppInstallStartCallback(AdMobNativeLoadListener listener, NativeAppInstallAd ad, RelativeLayout layer) {
		
		this.listener = listener;
		
		this.installAd = ad;
		
		layout = layer;
	}

	@Override
	public Void call(PlacementType arg) 
	{
		if (listener.nativeMode) {

		} else {
			new SafeHandler(Looper.getMainLooper()).post(new AppInstallAddViewTask(this));
		}

		return null;
	}
	
}
