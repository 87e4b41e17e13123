package welrenex;

/**
 * The names under which the presenters listen to a Zplay session ({@link ZplaySession}); both are
 * {@link ZplaySessionController.ZplayListener}, the listener the session calls.
 */
public final class ZplayEvents {

	private ZplayEvents() {
	}

	/** The session's listener under its own names (InterstitialAdHandler). */
	public interface Listener extends ZplaySessionController.ZplayListener {
	}

	/**
	 * The session's listener under the presenter names (Interstitial2): ended goes to onVideoCompleted, started to
	 * onVideoStarted, closed to onAdDismissed, clicked to onAdClicked.
	 */
	public interface ZplayListener extends ZplaySessionController.ZplayListener {

		void onVideoCompleted(boolean skipped);

		void onVideoStarted();

		void onAdDismissed();

		@Override
		default void onAdEnded(boolean isCanceled) {
			// The session's isCanceled value is passed on as the skipped argument.
			onVideoCompleted(isCanceled);
		}

		@Override
		default void onAdStarted() {
			onVideoStarted();
		}

		@Override
		default void onAdClosed() {
			onAdDismissed();
		}
	}
}
