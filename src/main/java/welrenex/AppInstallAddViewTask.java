/*
 * Runs on the main looper: records the loader's shared app-install view on the listener, binds the
 * loaded ad into it, and adds it to the placement layout.
 */
package welrenex;

class AppInstallAddViewTask implements Runnable {

	final AppInstallStartCallback startCallback;
	
	AppInstallAddViewTask(AppInstallStartCallback arg) {
		this.startCallback = arg;
	}
	
	@Override
	public void run() {
		
		startCallback.listener.adView = startCallback.listener.adLoader.installAdView;

		startCallback.listener.adLoader.bindAppInstallAd(startCallback.installAd, startCallback.listener.adLoader.installAdView);

		startCallback.layout.addView(startCallback.listener.adView);
	}

}
