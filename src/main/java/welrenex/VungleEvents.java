package welrenex;

/**
 * The name under which Interstitial2 listens to a Vungle session ({@link VungleSession}).
 */
public final class VungleEvents {

	private VungleEvents() {
	}

	/**
	 * The session's listener under the presenter names: ended goes to onVideoCompleted, started to onVideoStarted,
	 * closed to onAdDismissed and rewarded to onAdClicked (InterstitialAdHandler also reports a reward as a click).
	 */
	public interface Listener extends VungleSessionController.SessionListener {

		void onVideoCompleted(boolean skipped);

		void onVideoStarted();

		void onAdDismissed();

		void onAdClicked();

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

		@Override
		default void onAdRewarded() {
			// A reward reaches the presenter as a click.
			onAdClicked();
		}
	}
}
