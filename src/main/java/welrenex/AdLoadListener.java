package welrenex;

/**
 * Receives the lifecycle events of one loaded ad, from load or failure through to dismissal.
 */
public interface AdLoadListener {
	void onAdLoaded(Promise impressionPromise, AdEventListener2 adEventListener2, MacroExpander macroExpander);

	void onLoadFailed(RenderException e);

	void onShown();

	void onClicked();

	void onVisibilityChanged(boolean visible);

	void onDismissed();
}
