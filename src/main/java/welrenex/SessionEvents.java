package welrenex;

/**
 * The names under which the presenters listen to a Flurry session ({@link FlurryAdSession}); both are
 * {@link AdSessionManager.SessionListener}, the listener the session calls.
 */
public final class SessionEvents {

	private SessionEvents() {
	}

	/** The session listener under its own names (InterstitialAdHandler). */
	public interface Listener extends AdSessionManager.SessionListener {
	}

	/**
	 * The session listener under the presenter names (Interstitial2): the result goes to onVideoCompleted, displayed
	 * to onVideoStarted, closed to onAdDismissed, clicked to onAdClicked.
	 */
	public interface SessionListener extends AdSessionManager.SessionListener {

		/**
		 * Implementers supply these four. The defaults below route the session's callbacks to
		 * them.
		 */
		void onVideoCompleted(boolean skipped);

		void onVideoStarted();

		void onAdDismissed();

		void onAdClicked();

		@Override
		default void onResult(boolean videoCompleted) {
			// The session's videoCompleted flag is passed as it is, not inverted.
			onVideoCompleted(videoCompleted);
		}

		@Override
		default void onDisplayed() {
			onVideoStarted();
		}

		@Override
		default void onClosed() {
			// Closing counts as dismissal here.
			onAdDismissed();
		}

		@Override
		default void onClicked() {
			onAdClicked();
		}
	}
}
