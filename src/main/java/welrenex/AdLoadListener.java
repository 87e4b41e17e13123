package welrenex;

/**
 * Receives the lifecycle events of one loaded ad, from load or failure through to dismissal.
 * <p>
 * The renderers and the JavaScript bridges name these events in two ways; the second names lead to
 * the ones the implementor (AdRefresher) defines: show is onAdLoaded, onError is onLoadFailed,
 * onClose (the creative asks to be closed) is onShown, onVideoStarted is onClicked,
 * setVideoActive is onVisibilityChanged (true: the video was left before its end, false: it
 * played to the end), and onExpanded is onDismissed.
 */
public interface AdLoadListener {
	void onAdLoaded(Promise impressionPromise, AdEventListener2 adEventListener2, MacroExpander macroExpander);

	void onLoadFailed(RenderException e);

	void onShown();

	void onClicked();

	void onVisibilityChanged(boolean visible);

	void onDismissed();

	default void show(Promise impressionPromise, AdEventListener2 adEventListener2, MacroExpander macroExpander) {
		onAdLoaded(impressionPromise, adEventListener2, macroExpander);
	}

	default void onError(RenderException e) { onLoadFailed(e); }

	default void onClose() { onShown(); }

	default void onVideoStarted() { onClicked(); }

	default void setVideoActive(boolean active) { onVisibilityChanged(active); }

	default void onExpanded() { onDismissed(); }
}
