package welrenex;

/**
 * The names under which the presenters listen to the player of a {@link VideoAd}
 * ({@link VideoAd#getPlayer()}).
 */
public final class VideoPlayerEvents {

	/**
	 * This class is not to be instantiated; it only holds names.
	 */
	private VideoPlayerEvents() {
	}

	/**
	 * Hears the player's video start and end (skipped or not), the ad's dismissal and clicks
	 * (InterstitialAdHandler's names).
	 */
	public interface Listener {

		void onVideoCompleted(boolean skipped);

		void onVideoStarted();

		void onDismissed();

		void onClicked();
	}

	/**
	 * The same listener under Interstitial2's names: dismissed goes to onAdDismissed, clicked to
	 * onAdClicked.
	 */
	public interface VideoPlayerListener extends Listener {

		void onAdDismissed();

		void onAdClicked();

		/**
		 * These defaults route Listener's calls, so an implementer writes only onAdDismissed and
		 * onAdClicked besides the video calls.
		 */
		@Override
		default void onDismissed() {
			onAdDismissed();
		}

		@Override
		default void onClicked() {
			onAdClicked();
		}
	}
}
