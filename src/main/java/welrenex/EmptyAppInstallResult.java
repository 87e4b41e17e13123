/*
 * NoAd result that keeps a reference to the app-install listener it came from.
 */
package welrenex;

class EmptyAppInstallResult implements NoAd {

	final AdMobNativeLoadListener listener;
	
	EmptyAppInstallResult(AdMobNativeLoadListener x) {
		listener = x;
	}
}
